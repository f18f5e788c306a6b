package de.drariren.gcf.csl.pruefvermerk;

import de.drariren.gcf.businesscard.BCKey;
import de.drariren.gcf.businesscard.BusinessCard;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Visitenkarte
 *
 *
 * JAXB-Annotationen für das xml-Marshallen/-Unmarshallen
 */

@XmlRootElement(name = "Visitenkarte")
@XmlType(propOrder =
{
  "nutzerID", "berufstraegereigenschaft", "vorname", "name", "organisation", "organisationszusatz", "strasse",
  "hausnummer", "postleitzahl", "ort", "bundesland", "land", "telefon", "mobiltelefon", "rollenID", "externeID"}
)
public class Visitenkarte
{

  // Fields may hold null; every getter below returns "" instead, so callers and JAXB never see
  // null.
  private String nutzerID;

  private String berufstraegereigenschaft;

  private String vorname;

  private String name;

  private String organisation;

  private String organisationszusatz;

  private String strasse;

  private String hausnummer;

  private String postleitzahl;

  private String ort;

  private String bundesland;

  private String land;

  private String telefon;

  private String mobiltelefon;

  private String rollenID;

  private String externeID;

  public Visitenkarte()
  {
    // default constructor required by JAXB
  }

  // Copies the card field by field; a null bc throws NullPointerException at the first get.
  // ADDRESS, TITLE, EMAIL and FAX are not copied, and propOrder has no element for them. The XML
  // element order comes from propOrder, not from the order of these calls.
  public Visitenkarte(BusinessCard bc)
  {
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
    setMobiltelefon(bc.get(BCKey.CELLPHONE));
    setTelefon(bc.get(BCKey.PHONE));
    setBerufstraegereigenschaft(bc.get(BCKey.PROFESSION_PROPERTY));
    setNutzerID(bc.get(BCKey.USER_ID));
    setRollenID(bc.get(BCKey.ROLE_ID));
    setExterneID(bc.get(BCKey.EXTERNAL_ID));
  }

  /**
   * Method getOrganisation
   *
   * @return the organisation
   */
  @XmlElement(name = "Organisation")
  public String getOrganisation()
  {
    // Returning "" makes JAXB write an empty element instead of leaving it out, so every element
    // in propOrder appears in the output. A value read back from such XML is "" and no longer
    // null.
    return organisation == null ? "" : organisation;
  }

  /**
   * Method setOrganisation
   *
   * @param organisation the organisation to set
   */
  public void setOrganisation(String organisation)
  {
    // Stores the value as given, null included; the getter does the null-to-"" mapping.
    this.organisation = organisation;
  }

  /**
   * Method getOrganisationszusatz
   *
   * @return the organisationszusatz
   */
  @XmlElement(name = "Organisationszusatz")
  public String getOrganisationszusatz()
  {
    return organisationszusatz == null ? "" : organisationszusatz;
  }

  /**
   * Method setOrganisationszusatz
   *
   * @param organisationszusatz the organisationszusatz to set
   */
  public void setOrganisationszusatz(String organisationszusatz)
  {
    this.organisationszusatz = organisationszusatz;
  }

  /**
   * Method getVorname
   *
   * @return the vorname
   */
  @XmlElement(name = "Vorname")
  public String getVorname()
  {
    return vorname == null ? "" : vorname;
  }

  /**
   * Method setVorname
   *
   * @param vorname the vorname to set
   */
  public void setVorname(String vorname)
  {
    this.vorname = vorname;
  }

  /**
   * Method getName
   *
   * @return the name
   */
  @XmlElement(name = "Name")
  public String getName()
  {
    return name == null ? "" : name;
  }

  /**
   * Method setName
   *
   * @param name the name to set
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Method getStrasse
   *
   * @return the strasse
   */
  @XmlElement(name = "Strasse")
  public String getStrasse()
  {
    return strasse == null ? "" : strasse;
  }

  /**
   * Method setStrasse
   *
   * @param strasse the strasse to set
   */
  public void setStrasse(String strasse)
  {
    this.strasse = strasse;
  }

  /**
   * Method getHausnummer
   *
   * @return the hausnummer
   */
  @XmlElement(name = "Hausnummer")
  public String getHausnummer()
  {
    return hausnummer == null ? "" : hausnummer;
  }

  /**
   * Method setHausnummer
   *
   * @param hausnummer the hausnummer to set
   */
  public void setHausnummer(String hausnummer)
  {
    this.hausnummer = hausnummer;
  }

  /**
   * Method getPostleitzahl
   *
   * @return the postleitzahl
   */
  @XmlElement(name = "Postleitzahl")
  public String getPostleitzahl()
  {
    return postleitzahl == null ? "" : postleitzahl;
  }

  /**
   * Method setPostleitzahl
   *
   * @param postleitzahl the postleitzahl to set
   */
  public void setPostleitzahl(String postleitzahl)
  {
    this.postleitzahl = postleitzahl;
  }

  /**
   * Method getOrt
   *
   * @return the ort
   */
  @XmlElement(name = "Ort")
  public String getOrt()
  {
    return ort == null ? "" : ort;
  }

  /**
   * Method setOrt
   *
   * @param ort the ort to set
   */
  public void setOrt(String ort)
  {
    this.ort = ort;
  }

  /**
   * Method getBundesland
   *
   * @return the bundesland
   */
  @XmlElement(name = "Bundesland")
  public String getBundesland()
  {
    return bundesland == null ? "" : bundesland;
  }

  /**
   * Method setBundesland
   *
   * @param bundesland the bundesland to set
   */
  public void setBundesland(String bundesland)
  {
    this.bundesland = bundesland;
  }

  /**
   * Method getLand
   *
   * @return the land
   */
  @XmlElement(name = "Land")
  public String getLand()
  {
    return land == null ? "" : land;
  }

  /**
   * Method setLand
   *
   * @param land the land to set
   */
  public void setLand(String land)
  {
    this.land = land;
  }

  /**
   * Method getMobiltelefon
   *
   * @return the mobiltelefon
   */
  @XmlElement(name = "Mobiltelefon")
  public String getMobiltelefon()
  {
    return mobiltelefon == null ? "" : mobiltelefon;
  }

  /**
   * Method setMobiltelefon
   *
   * @param mobiltelefon the mobiltelefon to set
   */
  public void setMobiltelefon(String mobiltelefon)
  {
    this.mobiltelefon = mobiltelefon;
  }

  /**
   * Method getTelefon
   *
   * @return the telefon
   */
  @XmlElement(name = "Telefon")
  public String getTelefon()
  {
    return telefon == null ? "" : telefon;
  }

  /**
   * Method setTelefon
   *
   * @param telefon the telefon to set
   */
  public void setTelefon(String telefon)
  {
    this.telefon = telefon;
  }

  /**
   * Method getBerufstraegereigenschaft
   *
   * @return the berufstraegereigenschaft
   */
  @XmlElement(name = "Berufstraegereigenschaft")
  public String getBerufstraegereigenschaft()
  {
    return berufstraegereigenschaft == null ? "" : berufstraegereigenschaft;
  }

  /**
   * Method setBerufstraegereigenschaft
   *
   * @param berufstraegereigenschaft the berufstraegereigenschaft to set
   */
  public void setBerufstraegereigenschaft(String berufstraegereigenschaft)
  {
    this.berufstraegereigenschaft = berufstraegereigenschaft;
  }

  /**
   * Method getNutzerID
   *
   * @return the nutzerID
   */
  @XmlElement(name = "Nutzer_ID")
  public String getNutzerID()
  {
    // The element is named "Nutzer_ID", but propOrder lists the Java property name "nutzerID".
    // Renaming a getter must be matched in propOrder, or JAXB rejects the class.
    return nutzerID == null ? "" : nutzerID;
  }

  /**
   * Method setNutzerID
   *
   * @param nutzerID the nutzerID to set
   */
  public void setNutzerID(String nutzerID)
  {
    this.nutzerID = nutzerID;
  }

  /**
   * Method getRollenID
   *
   * @return the rollenID
   */
  @XmlElement(name = "Rollen_ID")
  public String getRollenID()
  {
    return rollenID == null ? "" : rollenID;
  }

  /**
   * Method setRollenID
   *
   * @param rollenID the rollenID to set
   */
  public void setRollenID(String rollenID)
  {
    this.rollenID = rollenID;
  }

  /**
   * @return the externeID
   */
  @XmlElement(name = "Externe_ID")
  public String getExterneID()
  {
    return externeID == null ? "" : externeID;
  }

  /**
   * @param externeID the externeID to set
   */
  public void setExterneID(String externeID)
  {
    this.externeID = externeID;
  }
}
