package de.drariren.gcf.csl.versand;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;

/**
 * Meta-Data der zu versendeten Nachricht
 *
 */

@Slf4j
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "nachrichtentyp", "betreff", "absenderAktenzeichen", "empfaengerAktenzeichen" })
public class Nachricht
{

  /**
   * Typ der Nachricht
   */
  @XmlElement(name = "Nachrichtentyp")
  private String nachrichtentyp;

  /**
   * Betreff der Nachricht
   */
  @XmlElement(name = "Betreff")
  private String betreff;

  /**
   * Aktenzeichen des Absenders
   */
  @XmlElement(name = "AbsenderAktenzeichen")
  private String absenderAktenzeichen;

  /**
   * Aktenzeichen des Empfaengers
   */
  @XmlElement(name = "EmpfaengerAktenzeichen")
  private String empfaengerAktenzeichen;

  /**
   * @return the nachrichtentyp
   */
  public String getNachrichtentyp()
  {
    return nachrichtentyp;
  }

  /**
   * @param nachrichtentyp
   *          the nachrichtentyp to set
   */
  public void setNachrichtentyp(String nachrichtentyp)
  {
    this.nachrichtentyp = nachrichtentyp;
  }

  /**
   * @return the betreff
   */
  public String getBetreff()
  {
    return betreff;
  }

  /**
   * @param betreff
   *          the betreff to set
   */
  public void setBetreff(String betreff)
  {
    this.betreff = betreff;
  }

  /**
   * @return the absenderAktenzeichen
   */
  public String getAbsenderAktenzeichen()
  {
    // Null reads as an empty string, so callers can compare or concatenate the file number without
    // a null check, whether it was never set or absent from the XML.
    return absenderAktenzeichen == null ? "" : absenderAktenzeichen;
  }

  /**
   * @param absenderAktenzeichen
   *          the absenderAktenzeichen to set
   */
  public void setAbsenderAktenzeichen(String absenderAktenzeichen)
  {
    // Null is stored as an empty string. JAXB uses field access here and bypasses this setter, so
    // the field can still be null after unmarshalling, which the getter covers.
    this.absenderAktenzeichen = absenderAktenzeichen == null ? "" : absenderAktenzeichen;
  }

  /**
   * @return the empfaengerAktenzeichen
   */
  public String getEmpfaengerAktenzeichen()
  {
    // Same null-to-empty rule as for the sender file number.
    return empfaengerAktenzeichen == null ? "" : empfaengerAktenzeichen;
  }

  /**
   * @param empfaengerAktenzeichen
   *          the empfaengerAktenzeichen to set
   */
  public void setEmpfaengerAktenzeichen(String empfaengerAktenzeichen)
  {
    this.empfaengerAktenzeichen = empfaengerAktenzeichen == null ? "" : empfaengerAktenzeichen;
  }

  /**
   * Erzeugt aus einem {@link Document} ein {@link Nachricht} Objekt.
   *
   * @param doc {@link Document} XML Dokument
   * @return Ein {@link Nachricht} Objekt oder null, wenn ein Fehler auftritt.
   */
  public static Nachricht getObjectFromDocument(Document doc)
  {
    try
    {
      JAXBContext jaxbContext = JAXBContext.newInstance(Nachricht.class);
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      // Unmarshals starting at the root element of the given document, not at the document node,
      // bound to this class whatever the root element's name.
      return unmarshaller.unmarshal(doc.getDocumentElement(), Nachricht.class).getValue();
    }
    catch ( Exception ex )
    {
      // Every exception is logged and turns into a null return, including a null document, so
      // callers must check for null.
      log.error("", ex);
    }
    return null;
  }

}
