/*
 * Binds a Nachricht XML element to five string fields with JAXB, reading and writing the fields
 * directly. The accessors treat null as the empty string in both directions. getObjectFromDocument
 * builds an instance from a DOM document's root element.
 */
package de.drariren.gcf.csl.metadatacontainer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * FIELD access binds the private fields, so unmarshalling bypasses the setters and a missing
 * element leaves its field null, which the getters then report as "". propOrder fixes the element
 * order independently of declaration order: Nachrichtentyp, AbsenderAktenzeichen,
 * EmpfaengerAktenzeichen, Betreff, Freitext.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{ "nachrichtentyp", "absenderAktenzeichen", "empfaengerAktenzeichen", "betreff", "freitext" })
public class Nachricht
{

  private static final Logger log = LoggerFactory.getLogger(Nachricht.class);

  @XmlElement(name = "Nachrichtentyp")
  private String nachrichtentyp;

  @XmlElement(name = "Betreff")
  private String betreff;

  @XmlElement(name = "Freitext")
  private String freitext;

  @XmlElement(name = "AbsenderAktenzeichen")
  private String absenderAktenzeichen;

  @XmlElement(name = "EmpfaengerAktenzeichen")
  private String empfaengerAktenzeichen;

  public Nachricht()
  {
  }

  public String getNachrichtentyp()
  {
    return nachrichtentyp == null ? "" : nachrichtentyp;
  }

  // Null is stored as "", so a field written through its setter is never null; the other setters
  // follow the same rule.
  public void setNachrichtentyp(String nachrichtentyp)
  {
    this.nachrichtentyp = nachrichtentyp == null ? "" : nachrichtentyp;
  }

  public String getBetreff()
  {
    return betreff == null ? "" : betreff;
  }

  public void setBetreff(String betreff)
  {
    this.betreff = betreff == null ? "" : betreff;
  }

  public String getFreiText()
  {
    return freitext == null ? "" : freitext;
  }

  public void setFreiText(String freitext)
  {
    this.freitext = freitext == null ? "" : freitext;
  }

  public String getAbsenderAktenzeichen()
  {
    return absenderAktenzeichen == null ? "" : absenderAktenzeichen;
  }

  public void setAbsenderAktenzeichen(String absenderAktenzeichen)
  {
    this.absenderAktenzeichen = absenderAktenzeichen == null ? "" : absenderAktenzeichen;
  }

  public String getEmpfaengerAktenzeichen()
  {
    return empfaengerAktenzeichen == null ? "" : empfaengerAktenzeichen;
  }

  public void setEmpfaengerAktenzeichen(String empfaengerAktenzeichen)
  {
    this.empfaengerAktenzeichen = empfaengerAktenzeichen == null ? "" : empfaengerAktenzeichen;
  }

  // Builds a JAXBContext on each call and unmarshals the root element against the declared type,
  // so the root element's name is not checked against Nachricht. Any failure, a null doc included,
  // is logged and returns null, so callers must check the result.
  public static Nachricht getObjectFromDocument(Document doc)
  {
    try
    {
      JAXBContext jaxbContext = JAXBContext.newInstance(Nachricht.class);
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      return unmarshaller.unmarshal(doc.getDocumentElement(), Nachricht.class).getValue();
    }
    catch (Exception ex)
    {
      log.error("", ex);
      return null;
    }
  }
}
