/*
 * A mutable holder for everything needed to build one dispatch confirmation. The caller fills it;
 * VersandbestaetigungReport reads it when it is constructed, and VersandbestaetigungUtil decides
 * from htmlFile and xmlFile which outputs to write. Business cards are stored as Visitenkarte
 * objects but returned as DOM Documents. The certificates are only used for sender or receiver
 * when the matching business card is null.
 */
package de.drariren.gcf.csl.versand;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.gcf.csl.vhn.Uebermittlungsweg;
import de.drariren.gcf.csl.vhn.Visitenkarte;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Objekt zur Übergabe der Parameter für die Versandbestätigung
 */
public class VersandbestaetigungParameter
{

  /** Nachrichtenkennzeichen */
  private String messageID;

  /**
   * Copied unchanged into the confirmation.
   */
  private String osciManager;

  /** Nachrichtentyp */
  private String nachrichtentyp;

  /** Betreff der Nachricht */
  private String betreff;

  /** Dokumenten (File) der Nachricht */
  private List<File> attachments;

  /** HTML Datei, in der die Bestätigung enthalten sein soll (Optional) */
  private File htmlFile;

  /** XML Datei, in der die Bestätigung enthalten sein soll (Optional) */
  private File xmlFile;

  /** Visitenkarte des Absenders */
  private Visitenkarte originator;

  /** Visitenkarte des Empfängers */
  private Visitenkarte receiver;

  /**
   * The report formats this date as a string. If it is null, the confirmation's arrival time stays
   * unset.
   */
  private Date eingangszeitpunkt;

  /**
   * If this is null, the report keeps the default pickup time from the resource bundle.
   */
  private String abholzeitpunkt;

  /**
   * If this is null, the confirmation writes an empty transmission path element.
   */
  private Uebermittlungsweg uebermittlungsweg;
  
  /** Details auf Zertifikatsbasis (ersetzen Visitenkarte) */
  private Certificate originatorCertificate;

  /** Details auf Zertifikatsbasis (ersetzen Visitenkarte) */
  private Certificate receiverCertificate;

  public String getMessageID()
  {
    return messageID;
  }


  public void setMessageID(String messageID)
  {
    this.messageID = messageID;
  }


  public String getOsciManager()
  {
    return osciManager;
  }


  public void setOsciManager(String osciManager)
  {
    this.osciManager = osciManager;
  }


  public String getNachrichtentyp()
  {
    return nachrichtentyp;
  }


  public void setNachrichtentyp(String nachrichtentyp)
  {
    this.nachrichtentyp = nachrichtentyp;
  }


  public String getBetreff()
  {
    return betreff;
  }


  public void setBetreff(String betreff)
  {
    this.betreff = betreff;
  }


  /**
   * The report loops over this list without a null check, so it must not be null when the report
   * is built. An empty list gives a confirmation with no documents.
   */
  public List<File> getAttachments()
  {
    return attachments;
  }


  public void setAttachments(List<File> attachments)
  {
    this.attachments = attachments;
  }


  public File getHtmlFile()
  {
    return htmlFile;
  }


  public void setHtmlFile(File htmlFile)
  {
    this.htmlFile = htmlFile;
  }


  public File getXmlFile()
  {
    return xmlFile;
  }


  public void setXmlFile(File xmlFile)
  {
    this.xmlFile = xmlFile;
  }


  /**
   * The setter takes a Visitenkarte, but this getter returns its DOM Document. A null card returns
   * null, which makes the report use originatorCertificate instead.
   */
  public Document getOriginatorBusinessCard()
  {
    return originator == null ? null : originator.getDocument();
  }


  public void setOriginatorBusinessCard(Visitenkarte bc)
  {
    originator = bc;
  }


  public Document getReceiverBusinessCard()
  {
    return receiver == null ? null : receiver.getDocument();
  }


  public void setReceiverBusinessCard(Visitenkarte bc)
  {
    receiver = bc;
  }


  public Date getEingangszeitpunkt()
  {
    return eingangszeitpunkt;
  }


  public void setEingangszeitpunkt(Date eingangszeitpunkt)
  {
    this.eingangszeitpunkt = eingangszeitpunkt;
  }


  public String getAbholzeitpunkt()
  {
    return abholzeitpunkt;
  }


  public void setAbholzeitpunkt(String abholzeitpunkt)
  {
    this.abholzeitpunkt = abholzeitpunkt;
  }




  public Uebermittlungsweg getUebermittlungsweg()
  {
    return uebermittlungsweg;
  }


  public void setUebermittlungsweg(Uebermittlungsweg uebermittlungsweg)
  {
    this.uebermittlungsweg = uebermittlungsweg;
  }


  /**
   * Only the subject common name of this certificate is used, and only when no originator business
   * card is set.
   */
  public Certificate getOriginatorCertificate()
  {
    return originatorCertificate;
  }


  public void setOriginatorCertificate(Certificate originatorCertificate)
  {
    this.originatorCertificate = originatorCertificate;
  }


  public Certificate getReceiverCertificate()
  {
    return receiverCertificate;
  }

  
  public void setReceiverCertificate(Certificate receiverCertificate)
  {
    this.receiverCertificate = receiverCertificate;
  }

}
