/*
 * Mutable input holder with Lombok-generated accessors for one report run.
 * EingangsbestaetigungReport copies the message and party data from it in its constructor, and
 * EingangsbestaetigungUtil reads the three target files.
 */
package de.drariren.gcf.csl.versand;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.gcf.csl.pruefvermerk.Visitenkarte;
import de.drariren.gcf.csl.vhn.Uebermittlungsweg;

import java.io.File;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class EingangsbestaetigungParameter
{

	private String messageID;
	private String osciManager;
	private Nachricht nachricht;
	private List<File> attachments;

	private File htmlFile;
	private File xmlFile;
	private File pdfFile;

	/**
	 * Takes precedence over originatorCertificate; the certificate's common name is used only when
	 * this is null.
	 */
	private Visitenkarte originatorBusinessCard;

	private Visitenkarte receiverBusinessCard;

	private Date eingangszeitpunkt;

	private String abholzeitpunkt;

	private Uebermittlungsweg uebermittlungsweg;

	private Certificate originatorCertificate;
	private Certificate receiverCertificate;
}
