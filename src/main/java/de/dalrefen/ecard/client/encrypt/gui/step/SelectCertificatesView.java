/*
 * Lets the user pick recipient certificates for encryption, or a password instead. Files ending in
 * .cer or .crt are parsed here into a provider holding one certificate, and any other file goes to
 * the parent view's loader. Whether more than one recipient may be chosen is decided by a licence
 * lookup on each call of allowSeveralKeys.
 */
package de.dalrefen.ecard.client.encrypt.gui.step;

import de.dalrefen.ecard.client.decrypt.gui.step.SelectKeysView;
import de.dalrefen.ecard.client.encrypt.control.step.SelectEncryptCertificates;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.keyprovider.KeyProvider;
import de.drariren.csl.uom.res.PrivateKeyResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recipients of the encryption: certificates from certificate files (.cer, .crt) or key stores,
 * or a password instead.
 */
public class SelectCertificatesView extends SelectKeysView {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LogManager.getLogger(SelectCertificatesView.class);

	private final transient SelectEncryptCertificates step;

	public SelectCertificatesView(SelectEncryptCertificates step) {
		// The two method references let the parent view read and write the step's password choice.
		super(step, "encrypt", step::usePassword, step::usePassword, true, false);
		this.step = step;
	}

	@Override
	protected boolean allowSeveralKeys() {
		// Looked up on each call rather than cached; the key is the step's licence key followed by
		// the multi-addressee suffix.
		return Document.getInstance().getProductFunctions()
				.getLicence(step.getLicenceTypKey() + "/certificate/encryptmultiaddressee").useInProcess();
	}

	@Override
	protected KeyProvider load(File file) {
		// Lower-casing with Locale.ROOT lets a name like "A.CER" match too, and keeps the check
		// independent of the user's locale.
		String name = file.getName().toLowerCase(Locale.ROOT);
		if (!name.endsWith(".cer") && !name.endsWith(".crt")) {
			return super.load(file);
		}
		try (InputStream in = new FileInputStream(file)) {
			return new CertificateFile((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		} catch (IOException | CertificateException e) {
			LOG.warn("certificate {}: {}", file, e.toString());
			Document.getInstance().showMessageDialog(this, "certificate.open.failure");
			return null;
		}
	}

	/**
	 * A recipient certificate from a certificate file: one alias, no private key.
	 */
	private static final class CertificateFile implements KeyProvider {

		private final X509Certificate certificate;

		private final String alias;

		CertificateFile(X509Certificate certificate) {
			this.certificate = certificate;
			// The subject distinguished name is the only alias, so getCertificate with any other
			// string returns null.
			this.alias = certificate.getSubjectX500Principal().getName();
		}

		@Override
		public List<String> getAliases() {
			return List.of(alias);
		}

		@Override
		public String getSelectedAlias() {
			return alias;
		}

		@Override
		public void setSelectedAlias(String selectedAlias) {
			// only one alias
		}

		@Override
		public String getDefaultAlias() {
			return alias;
		}

		@Override
		public X509Certificate getCertificate(String certificateAlias) {
			return alias.equals(certificateAlias) ? certificate : null;
		}

		@Override
		public X509Certificate getCertificate() {
			return certificate;
		}

		@Override
		public String getDisplayName(String certificateAlias) {
			return certificateAlias;
		}

		@Override
		public PrivateKey getKey() {
			// A certificate file brings no private key, so the key, the key resource and the
			// signature algorithm are all null.
			return null;
		}

		@Override
		public PrivateKeyResource getPrivateKeyResourceImpl() {
			return null;
		}

		@Override
		public String getSignatureAlgorithm() {
			return null;
		}

		@Override
		public String toString() {
			return alias;
		}
	}
}
