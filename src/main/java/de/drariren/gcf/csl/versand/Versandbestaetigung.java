/*
 * A JAXB-mapped data object that holds one dispatch confirmation and turns it into XML. Timestamps
 * are stored as ready-formatted strings: the Date setters format them, and the String setters
 * store them unchanged. The transmission path is kept as an object and written to XML as text
 * through its getter. Documents added through addDokument are kept unique by file name and sorted.
 * The static getXML returns formatted XML as a string, and setXML writes it to a file.
 */
package de.drariren.gcf.csl.versand;

import de.drariren.gcf.csl.vhn.Uebermittlungsweg;
import de.drariren.gcf.csl.vhn.Visitenkarte;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datenobjekt der Versandbestätigung
 */
@XmlRootElement(name = "Versandbestaetigung")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"erstellungszeitpunkt",
                      "eingangszeitpunkt", "abholzeitpunkt", "uebermittlungsweg",
                      "osciManager", "nachrichtenkennzeichen",
                      "nachrichtentyp", "betreff", "absender", "empfaenger", "dokumenten"})
public class Versandbestaetigung
{

  private static final Logger log = LoggerFactory.getLogger(Versandbestaetigung.class);

  @XmlElement(name = "Erstellungszeitpunkt")
  private String erstellungszeitpunkt;

  @XmlElement(name = "Eingangszeitpunkt")
  private String eingangszeitpunkt;

  // Defaults to the text under the resource bundle key "abholzeitpunkt". If that key is missing,
  // ResourceBundle throws MissingResourceException and every construction of this class fails.
  @XmlElement(name = "Abholzeitpunkt")
  private String abholzeitpunkt = VersandbestaetigungReport.getString("abholzeitpunkt");

  /** wird über den Getter als Text ins XML geschrieben */
  @XmlTransient
  private Uebermittlungsweg uebermittlungsweg;

  @XmlElement(name = "Nachrichtenkennzeichen")
  private String nachrichtenkennzeichen;

  @XmlElement(name = "OsciManager")
  private String osciManager;

  @XmlElement(name = "Nachrichtentyp")
  private String nachrichtentyp;

  @XmlElement(name = "Betreff")
  private String betreff;

  @XmlElement(name = "Absender")
  private Visitenkarte absender;

  @XmlElement(name = "Empfaenger")
  private Visitenkarte empfaenger;

  // addDokument keeps this list sorted by the natural order of Dokument and unique by file name.
  // setDokumenten replaces the list without sorting or checking for duplicates.
  @XmlElement(name = "Dokument")
  private List<Dokument> dokumenten = new ArrayList<>();

  public String getErstellungszeitpunkt()
  {
    return this.erstellungszeitpunkt;
  }


  public void setErstellungszeitpunkt(Date erstellungszeitpunkt)
  {
    // Uses a new SimpleDateFormat on each call, giving day.month.year, comma, then 24-hour time
    // with seconds.
    this.erstellungszeitpunkt = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss").format(erstellungszeitpunkt);
  }

  public void setErstellungszeitpunkt(String erstellungszeitpunkt)
  {
    this.erstellungszeitpunkt = erstellungszeitpunkt;
  }


  public String getEingangszeitpunkt()
  {
    return this.eingangszeitpunkt;
  }


  public void setEingangszeitpunkt(String eingangszeitpunkt)
  {
    this.eingangszeitpunkt = eingangszeitpunkt;
  }

  public void setEingangszeitpunkt(Date eingangszeitpunkt)
  {
    this.eingangszeitpunkt = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss").format(eingangszeitpunkt);
  }


  public String getAbholzeitpunkt()
  {
    return this.abholzeitpunkt;
  }


  public void setAbholzeitpunkt(String abholzeitpunkt)
  {
    this.abholzeitpunkt = abholzeitpunkt;
  }

  public void setAbholzeitpunkt(Date abholzeitpunkt)
  {
    this.abholzeitpunkt = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss").format(abholzeitpunkt);
  }

  // The field itself is @XmlTransient, so JAXB calls this getter instead. A null path yields an
  // empty string, so the element is written but left empty.
  @XmlElement(name = "Uebermittlungsweg")
  public String getUebermittlungsweg()
  {
    if (uebermittlungsweg != null)
    {
      return uebermittlungsweg.getForPdfOrXml();
    }
    else
    {
      return "";
    }
  }

  public void setUebermittlungsweg(Uebermittlungsweg uebermittlungsweg)
  {
    this.uebermittlungsweg = uebermittlungsweg;
  }

  public String getOsciManager()
  {
    return this.osciManager;
  }


  public void setOsciManager(String osciManager)
  {
    this.osciManager = osciManager;
  }


  public String getNachrichtenkennzeichen()
  {
    return this.nachrichtenkennzeichen;
  }


  public void setNachrichtenkennzeichen(String nachrichtenkennzeichen)
  {
    this.nachrichtenkennzeichen = nachrichtenkennzeichen;
  }


  public String getNachrichtentyp()
  {
    return this.nachrichtentyp;
  }


  public void setNachrichtentyp(String nachrichtentyp)
  {
    this.nachrichtentyp = nachrichtentyp;
  }


  public String getBetreff()
  {
    return this.betreff;
  }


  public void setBetreff(String betreff)
  {
    this.betreff = betreff;
  }


  public Visitenkarte getAbsender()
  {
    return this.absender;
  }


  public void setAbsender(Visitenkarte absender)
  {
    this.absender = absender;
  }


  public Visitenkarte getEmpfaenger()
  {
    return this.empfaenger;
  }


  public void setEmpfaenger(Visitenkarte empfaenger)
  {
    this.empfaenger = empfaenger;
  }


  public List<Dokument> getDokumenten()
  {
    return this.dokumenten;
  }


  public void setDokumenten(List<Dokument> dokumenten)
  {
    this.dokumenten = dokumenten;
  }


  // A document whose file name already exists in the list is ignored without any error.
  public void addDokument(Dokument dokument)
  {
    if (checkDuplicate(dokument))
    {
      this.dokumenten.add(dokument);
      // The sort runs after every add, which keeps the list ordered at all times. It relies on
      // Dokument being Comparable.
      Collections.sort(this.dokumenten);
    }
  }

  // Despite its name, this returns true when no listed document has the same file name, meaning
  // the document may be added.
  private boolean checkDuplicate(Dokument dok)
  {
    for (Dokument d : dokumenten)
    {
      if (d.getDateiName().equals(dok.getDateiName()))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Ermittelt eine Versandbestätigung als XML String
   *
   * @return Versandbestätigung als XML String
   * @throws JAXBException
   */
  public static String getXML(Object object)
    throws JAXBException
  {
    log.info("");

    // A new context is built on every call. Passing an object that is not bound in this context
    // makes marshal throw a JAXBException.
    JAXBContext context = JAXBContext.newInstance(Versandbestaetigung.class);
    Marshaller m = context.createMarshaller();
    m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

    StringWriter writer = new StringWriter();
    m.marshal(object, writer);
    return writer.toString();
  }


  public static void setXML(Object object, File file)
    throws JAXBException, IOException
  {
    JAXBContext context = JAXBContext.newInstance(Versandbestaetigung.class);
    Marshaller m = context.createMarshaller();
    // Only file output gets the noNamespaceSchemaLocation attribute; getXML leaves it out.
    m.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "versandbestaetigung.xsd");
    m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

    // Try-with-resources closes the stream even when marshalling throws. FileOutputStream replaces
    // any existing file.
    try (FileOutputStream fos = new FileOutputStream(file))
    {
      m.marshal(object, fos);
    }
  }

}
