package de.drariren.gcf.csl.vhn;

import de.drariren.gcf.businesscard.BCKey;
import de.drariren.gcf.businesscard.BusinessCard;
import de.drariren.gcf.csl.xml.XML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;

/**
 * The Class Visitenkarte.
 */
@Slf4j
@XmlType(
  propOrder =
  {
    "nutzerID",
    "titel",
    "vorname",
    "name",
    "strasse",
    "hausnummer",
    "postleitzahl",
    "ort",
    "bundesland",
    "land",
    "organisation",
    "organisationszusatz",
    "berufstraegereigenschaft",
    "externeID"

  }
)
@XmlRootElement(name = "Visitenkarte")
public class Visitenkarte
{

  /** The nutzer I d. */
  private String nutzerID;

  /** The vorname. */
  private String vorname;

  /** The name. */
  private String name;

  /** The strasse. */
  private String strasse;

  /** The hausnummer. */
  private String hausnummer;

  /** The postleitzahl. */
  private String postleitzahl;

  /** The ort. */
  private String ort;

  /** The bundesland. */
  private String bundesland;

  /** The land. */
  private String land;

  /** The titel. */
  private String titel;

  /** The organisation. */
  private String organisation;

  /** The berufstraegereigenschaft. */
  private String berufstraegereigenschaft;

  /** The externe ID */
  private String externeID;

  // Marshalled as the "Organisationszusatz" element and mapped to BCKey.ORGANIZATIONUNIT. Like
  // every field it may hold null, which the getter turns into "".
  private String organisationszusatz;

  /**
   * Instantiates a new visitenkarte.
   */
  public Visitenkarte()
  {
  }

  /**
   * Instantiates a new visitenkarte.
   *
   * @param bc
   *          the bc
   */
  public Visitenkarte(BusinessCard bc)
  {
    // Each value from the business card is stored as given, including null; null only becomes ""
    // when read through a getter. The order of these calls does not affect the XML order, which
    // propOrder fixes.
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
    setBerufstraegereigenschaft(bc.get(BCKey.PROFESSION_PROPERTY));
    setNutzerID(bc.get(BCKey.USER_ID));
    setExterneID(bc.get(BCKey.EXTERNAL_ID));
  }

  // Builds a new card with all fourteen keys set. Because the getters replace null with "", fields
  // that were never set are written as "" rather than left out. A card passed through the
  // constructor and back can therefore differ from the original.
  public BusinessCard getBusinessCard()
  {
    BusinessCard bc = new BusinessCard();
    bc.set(BCKey.TITLE, getTitel());
    bc.set(BCKey.NAME, getName());
    bc.set(BCKey.CHRISTIANNAME, getVorname());
    bc.set(BCKey.ORGANIZATION, getOrganisation());
    bc.set(BCKey.ORGANIZATIONUNIT, getOrganisationszusatz());
    bc.set(BCKey.PROFESSION_PROPERTY, getBerufstraegereigenschaft());
    bc.set(BCKey.STREET, getStrasse());
    bc.set(BCKey.STREETNUMBER, getHausnummer());
    bc.set(BCKey.ZIPCODE, getPostleitzahl());
    bc.set(BCKey.CITY, getOrt());
    bc.set(BCKey.FEDERAL_STATE, getBundesland());
    bc.set(BCKey.COUNTRY, getLand());
    bc.set(BCKey.USER_ID, getNutzerID());
    bc.set(BCKey.EXTERNAL_ID, getExterneID());
    return bc;
  }

  /**
   * Gets the organisation.
   *
   * @return the organisation
   */
  @XmlElement(name = "Organisation")
  public String getOrganisation()
  {
    // Returning "" instead of null makes JAXB write an empty element instead of omitting it, so
    // every element named in propOrder always appears in marshalled output. All other getters
    // follow the same rule.
    return organisation == null ? "" : organisation;
  }

  /**
   * Sets the organisation.
   *
   * @param organisation
   *          the new organisation
   */
  public void setOrganisation(String organisation)
  {
    this.organisation = organisation;
  }

  /**
   * Gets the berufstraegereigenschaft.
   *
   * @return the berufstraegereigenschaft
   */
  @XmlElement(name = "Berufstraegereigenschaft")
  public String getBerufstraegereigenschaft()
  {
    return berufstraegereigenschaft == null ? "" : berufstraegereigenschaft;
  }

  /**
   * Sets the berufstraegereigenschaft.
   *
   * @param berufstraegereigenschaft
   *          the new berufstraegereigenschaft
   */
  public void setBerufstraegereigenschaft(String berufstraegereigenschaft)
  {
    this.berufstraegereigenschaft = berufstraegereigenschaft;
  }

  /**
   * Gets the titel.
   *
   * @return the titel
   */
  @XmlElement(name = "Titel")
  public String getTitel()
  {
    return titel == null ? "" : titel;
  }

  /**
   * Sets the titel.
   *
   * @param titel
   *          the new titel
   */
  public void setTitel(String titel)
  {
    this.titel = titel;
  }

  /**
   * Gets the vorname.
   *
   * @return the vorname
   */
  @XmlElement(name = "Vorname")
  public String getVorname()
  {
    return vorname == null ? "" : vorname;
  }

  /**
   * Sets the vorname.
   *
   * @param vorname
   *          the new vorname
   */
  public void setVorname(String vorname)
  {
    this.vorname = vorname;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  @XmlElement(name = "Name")
  public String getName()
  {
    return name == null ? "" : name;
  }

  /**
   * Sets the name.
   *
   * @param name
   *          the new name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Gets the strasse.
   *
   * @return the strasse
   */
  @XmlElement(name = "Strasse")
  public String getStrasse()
  {
    return strasse == null ? "" : strasse;
  }

  /**
   * Sets the strasse.
   *
   * @param strasse
   *          the new strasse
   */
  public void setStrasse(String strasse)
  {
    this.strasse = strasse;
  }

  /**
   * Gets the hausnummer.
   *
   * @return the hausnummer
   */
  @XmlElement(name = "Hausnummer")
  public String getHausnummer()
  {
    return hausnummer == null ? "" : hausnummer;
  }

  /**
   * Sets the hausnummer.
   *
   * @param hausnummer
   *          the new hausnummer
   */
  public void setHausnummer(String hausnummer)
  {
    this.hausnummer = hausnummer;
  }

  /**
   * Gets the postleitzahl.
   *
   * @return the postleitzahl
   */
  @XmlElement(name = "Postleitzahl")
  public String getPostleitzahl()
  {
    return postleitzahl == null ? "" : postleitzahl;
  }

  /**
   * Sets the postleitzahl.
   *
   * @param postleitzahl
   *          the new postleitzahl
   */
  public void setPostleitzahl(String postleitzahl)
  {
    this.postleitzahl = postleitzahl;
  }

  /**
   * Gets the ort.
   *
   * @return the ort
   */
  @XmlElement(name = "Ort")
  public String getOrt()
  {
    return ort == null ? "" : ort;
  }

  /**
   * Sets the ort.
   *
   * @param ort
   *          the new ort
   */
  public void setOrt(String ort)
  {
    this.ort = ort;
  }

  /**
   * Gets the bundesland.
   *
   * @return the bundesland
   */
  @XmlElement(name = "Bundesland")
  public String getBundesland()
  {
    return bundesland == null ? "" : bundesland;
  }

  /**
   * Sets the bundesland.
   *
   * @param bundesland
   *          the new bundesland
   */
  public void setBundesland(String bundesland)
  {
    this.bundesland = bundesland;
  }

  /**
   * Gets the land.
   *
   * @return the land
   */
  @XmlElement(name = "Land")
  public String getLand()
  {
    return land == null ? "" : land;
  }

  /**
   * Sets the land.
   *
   * @param land
   *          the new land
   */
  public void setLand(String land)
  {
    this.land = land;
  }

  // Plain setter; null is accepted and read back as "".
  public void setOrganisationszusatz(String organisationszusatz)
  {
    this.organisationszusatz = organisationszusatz;
  }

  @XmlElement(name = "Organisationszusatz")
  public String getOrganisationszusatz()
  {
    return organisationszusatz == null ? "" : organisationszusatz;
  }

  /**
   * Gets the nutzer I d.
   *
   * @return the nutzer I d
   */
  @XmlElement(name = "Nutzer_ID")
  public String getNutzerID()
  {
    return nutzerID == null ? "" : nutzerID;
  }

  /**
   * Sets the nutzer I d.
   *
   * @param nutzerID
   *          the new nutzer I d
   */
  public void setNutzerID(String nutzerID)
  {
    this.nutzerID = nutzerID;
  }

  // The element name uses an underscore, as "Nutzer_ID" does. Unmarshalling only fills this field
  // when the element carries exactly this name.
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
   * Gets the document.
   *
   * @return the document
   */
  public Document getDocument()
  {
    try
    {
      Document document = XML.createDocument();

      // A new context is created on every call. Any failure is logged and turns into a null
      // return, including a null document from XML.createDocument, so callers must check for null.
      JAXBContext context = JAXBContext.newInstance(Visitenkarte.class);
      context.createMarshaller().marshal(this, document);

      return document;
    }
    catch (Exception ex)
    {
      log.error("", ex);
    }
    return null;
  }

  /**
   * Gets the object from document.
   *
   * @param doc
   *          the doc
   * @return the object from document
   */
  public static Visitenkarte getObjectFromDocument(Document doc)
  {
    try
    {
      // The document element must be a "Visitenkarte" root. Any other root, a null document or an
      // unmarshalling error is logged by message only and yields null. Elements missing from the
      // input leave their fields null, which the getters report as "".
      JAXBContext jaxbContext = JAXBContext.newInstance(Visitenkarte.class);
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      return (Visitenkarte)unmarshaller.unmarshal(doc.getDocumentElement());
    }
    catch (Exception ex)
    {
      log.error(ex.getMessage());
    }
    return null;
  }
}
