/*
 * Maps a Visitenkarte XML document to and from nineteen string properties with JAXB. An instance
 * is filled either from a BusinessCard, one key per property, or by unmarshalling a DOM root
 * element; getDocument marshals it back into a new DOM document. Setters keep null as given while
 * getters return "" instead. Because JAXB reads through those getters, the marshalled output
 * carries every element, empty ones included. Both conversion methods log failures and return null
 * rather than throwing.
 */
package de.drariren.gcf.csl.metadatacontainer;

import de.drariren.gcf.businesscard.BCKey;
import de.drariren.gcf.businesscard.BusinessCard;
import de.drariren.gcf.csl.xml.XML;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The elements are declared on the getters, which JAXB pairs with the matching setters, so the
 * getters' "" fallback decides what gets marshalled.
 */
@XmlRootElement(name = "Visitenkarte")
public class Visitenkarte
{

  private static final Logger log = LoggerFactory.getLogger(Visitenkarte.class);

  private String organisation;

  private String organisationszusatz;

  private String anrede;

  private String titel;

  private String vorname;

  private String name;

  private String strasse;

  private String hausnummer;

  private String postleitzahl;

  private String ort;

  private String bundesland;

  private String land;

  private String eMail;

  private String mobiltelefon;

  private String telefon;

  private String fax;

  private String nutzerID;

  private String rollenID;

  private String externeID;

  public Visitenkarte()
  {
  }

  /**
   * Copies nineteen BusinessCard entries through the setters, one BCKey per property; whatever
   * bc.get returns, null included, is stored unchanged. A null bc throws NullPointerException on
   * the first line.
   */
  public Visitenkarte(final BusinessCard bc)
  {
    setAnrede(bc.get(BCKey.ADDRESS));
    setTitel(bc.get(BCKey.TITLE));
    setName(bc.get(BCKey.NAME));
    setVorname(bc.get(BCKey.CHRISTIANNAME));
    setOrganisation(bc.get(BCKey.ORGANIZATION));
    setOrganisationszusatz(bc.get(BCKey.ORGANIZATIONUNIT));
    setStrasse(bc.get(BCKey.STREET));
    setHausnummer(bc.get(BCKey.STREETNUMBER));
    setPostleitzahl(bc.get(BCKey.ZIPCODE));
    setOrt(bc.get(BCKey.CITY));
    setBundesland(bc.get(BCKey.FEDERAL_STATE));
    setLand(bc.get(BCKey.COUNTRY));
    setEMail(bc.get(BCKey.EMAIL));
    setMobiltelefon(bc.get(BCKey.CELLPHONE));
    setTelefon(bc.get(BCKey.PHONE));
    setFax(bc.get(BCKey.FAX));
    setNutzerID(bc.get(BCKey.USER_ID));
    setRollenID(bc.get(BCKey.ROLE_ID));
    setExterneID(bc.get(BCKey.EXTERNAL_ID));
  }

  /**
   * Because of the "" fallback, an unset property is marshalled as an empty Organisation element
   * rather than left out; every getter below works the same way.
   */
  @XmlElement(name = "Organisation")
  public String getOrganisation()
  {
    return organisation == null ? "" : organisation;
  }

  /**
   * Stores null as given; only the getter substitutes "". A null value that goes out to XML and
   * back therefore returns as "", while the getter shows "" either way.
   */
  public void setOrganisation(String organisation)
  {
    this.organisation = organisation;
  }

  @XmlElement(name = "Organisationszusatz")
  public String getOrganisationszusatz()
  {
    return organisationszusatz == null ? "" : organisationszusatz;
  }

  public void setOrganisationszusatz(String organisationszusatz)
  {
    this.organisationszusatz = organisationszusatz;
  }

  @XmlElement(name = "Anrede")
  public String getAnrede()
  {
    return anrede == null ? "" : anrede;
  }

  public void setAnrede(String anrede)
  {
    this.anrede = anrede;
  }

  @XmlElement(name = "Titel")
  public String getTitel()
  {
    return titel == null ? "" : titel;
  }

  public void setTitel(String titel)
  {
    this.titel = titel;
  }

  @XmlElement(name = "Vorname")
  public String getVorname()
  {
    return vorname == null ? "" : vorname;
  }

  public void setVorname(String vorname)
  {
    this.vorname = vorname;
  }

  @XmlElement(name = "Name")
  public String getName()
  {
    return name == null ? "" : name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @XmlElement(name = "Strasse")
  public String getStrasse()
  {
    return strasse == null ? "" : strasse;
  }

  public void setStrasse(String strasse)
  {
    this.strasse = strasse;
  }

  @XmlElement(name = "Hausnummer")
  public String getHausnummer()
  {
    return hausnummer == null ? "" : hausnummer;
  }

  public void setHausnummer(String hausnummer)
  {
    this.hausnummer = hausnummer;
  }

  @XmlElement(name = "Postleitzahl")
  public String getPostleitzahl()
  {
    return postleitzahl == null ? "" : postleitzahl;
  }

  public void setPostleitzahl(String postleitzahl)
  {
    this.postleitzahl = postleitzahl;
  }

  @XmlElement(name = "Ort")
  public String getOrt()
  {
    return ort == null ? "" : ort;
  }

  public void setOrt(String ort)
  {
    this.ort = ort;
  }

  @XmlElement(name = "Bundesland")
  public String getBundesland()
  {
    return bundesland == null ? "" : bundesland;
  }

  public void setBundesland(String bundesland)
  {
    this.bundesland = bundesland;
  }

  @XmlElement(name = "Land")
  public String getLand()
  {
    return land == null ? "" : land;
  }

  public void setLand(String land)
  {
    this.land = land;
  }

  /**
   * The element name E-Mail carries a hyphen and differs from the property name eMail, so XML
   * producers must use the hyphenated form.
   */
  @XmlElement(name = "E-Mail")
  public String getEMail()
  {
    return eMail == null ? "" : eMail;
  }

  public void setEMail(String eMail)
  {
    this.eMail = eMail;
  }

  @XmlElement(name = "Mobiltelefon")
  public String getMobiltelefon()
  {
    return mobiltelefon == null ? "" : mobiltelefon;
  }

  public void setMobiltelefon(String mobiltelefon)
  {
    this.mobiltelefon = mobiltelefon;
  }

  @XmlElement(name = "Telefon")
  public String getTelefon()
  {
    return telefon == null ? "" : telefon;
  }

  public void setTelefon(String telefon)
  {
    this.telefon = telefon;
  }

  @XmlElement(name = "Fax")
  public String getFax()
  {
    return fax == null ? "" : fax;
  }

  public void setFax(String fax)
  {
    this.fax = fax;
  }

  /**
   * The element names Nutzer_ID, Rollen_ID and Externe_ID use underscores that the Java property
   * names drop.
   */
  @XmlElement(name = "Nutzer_ID")
  public String getNutzerID()
  {
    return nutzerID == null ? "" : nutzerID;
  }

  public void setNutzerID(String nutzerID)
  {
    this.nutzerID = nutzerID;
  }

  @XmlElement(name = "Rollen_ID")
  public String getRollenID()
  {
    return rollenID == null ? "" : rollenID;
  }

  public void setRollenID(String rollenID)
  {
    this.rollenID = rollenID;
  }

  @XmlElement(name = "Externe_ID")
  public String getExterneID()
  {
    return externeID == null ? "" : externeID;
  }

  public void setExterneID(String externeID)
  {
    this.externeID = externeID;
  }

  /**
   * Marshals this instance into a fresh Document from XML.createDocument, building a new
   * JAXBContext on each call. Because of the getters' fallback, the result holds all nineteen
   * elements under a Visitenkarte root. Any exception is logged and returns null, and
   * MetaDataContainerParameter passes that null straight on from its business-card getters.
   */
  public Document getDocument()
  {
    try
    {
      Document document = XML.createDocument();

      JAXBContext context = JAXBContext.newInstance(Visitenkarte.class);
      Marshaller marshaller = context.createMarshaller();
      marshaller.marshal(this, document);
      return document;
    }
    catch (Exception ex)
    {
      log.error("", ex);
      return null;
    }
  }

  public static Visitenkarte getObjectFromDocument(Document doc)
  {
    try
    {
      JAXBContext jaxbContext = JAXBContext.newInstance(Visitenkarte.class);
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      return (Visitenkarte) unmarshaller.unmarshal(doc.getDocumentElement());
    }
    catch (Exception ex)
    {
      log.error("", ex);
      return null;
    }
  }
}
