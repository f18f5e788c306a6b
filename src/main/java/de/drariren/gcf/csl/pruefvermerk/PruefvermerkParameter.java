/*
 * Lombok-generated data holder that bundles everything needed to build a verification note. It
 * carries the validation outcome and response, the message ID, the sender and addressee
 * certificates, attachments, business cards and the transmission route. It can also hold
 * ready-made PDF and XML note files, which PruefvermerkUtil passes on to the report.
 */
package de.drariren.gcf.csl.pruefvermerk;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.gcf.csl.vhn.Uebermittlungsweg;

import java.io.File;
import java.util.List;

import lombok.Data;

@SuppressWarnings("PMD")
@Data
public class PruefvermerkParameter
{

  private MajorTotalResult state;

  private String messageID;

  private Certificate originator;

  private List<String> additionals;

	private List<File> attachments;

  private Certificate addressee;

  private File pdfPruefvermerk;

  private File xmlPruefvermerk;

  private Visitenkarte originatorBusinessCard;

  private Visitenkarte receiverBusinessCard;

  private Nachricht nachricht;

  private String entranceOnServer;

  private Uebermittlungsweg uebermittlungsweg;

  private ValidateResponse validateResponse;

  /**
   * Boxed Boolean that starts as null, so an unset state can be told apart from an explicit true
   * or false.
   */
  private Boolean nurImVHN = null;

	private String nichtImVHN;

}
