/*
 * Presents a certificate as a plain-text stream document named by its subject common name, whose
 * content is the certificate's encoding, so Validator can submit it.
 */
package de.drariren.gcf.csl.validate;

import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.drariren.csl.uom.docs.StreamDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class X509Document extends StreamDocument
{

	private final FlatCertificate cert;

	public X509Document(FlatCertificate cert)
	{
		super(cert.getSubjectCommonName(), cert.getSubjectCommonName(), null, "text/plain");
		this.cert = cert;
	}


	@SuppressWarnings("resource")
	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(cert.getEncoded());
	}

}
