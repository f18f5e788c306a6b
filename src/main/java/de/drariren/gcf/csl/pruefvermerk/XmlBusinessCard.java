/*
 * Reads a Visitenkarte XML element into plain fields and copies them into a new BusinessCard.
 * Visitenkarte uses the same root element name for the opposite direction, but this class also
 * carries Anrede, Titel, E-Mail and Fax. JAXB fills the private fields directly through their
 * annotations, so no setters are needed.
 */
package de.drariren.gcf.csl.pruefvermerk;

import de.drariren.gcf.businesscard.BCKey;
import de.drariren.gcf.businesscard.BusinessCard;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root class for a Visitenkarte, convertible to a {@link BusinessCard}
 *
 */
@XmlRootElement(name = "Visitenkarte")
public class XmlBusinessCard
{

  /**
   * A field stays null when its element is missing from the XML. Unlike the Visitenkarte getters,
   * nothing here turns null into an empty string.
   */
  @XmlElement(name = "Organisation")
  private String organisation;

  @XmlElement(name = "Organisationszusatz")
  private String organisationszusatz;

  @XmlElement(name = "Anrede")
  private String anrede;

  @XmlElement(name = "Titel")
  private String titel;

  @XmlElement(name = "Vorname")
  private String vorname;

  @XmlElement(name = "Name")
  private String name;

  @XmlElement(name = "Strasse")
  private String strasse;

  @XmlElement(name = "Hausnummer")
  private String hausnummer;

  @XmlElement(name = "Postleitzahl")
  private String postleitzahl;

  @XmlElement(name = "Ort")
  private String ort;

  @XmlElement(name = "Bundesland")
  private String bundesland;

  @XmlElement(name = "Land")
  private String land;

  @XmlElement(name = "E-Mail")
  private String eMail;

  @XmlElement(name = "Mobiltelefon")
  private String mobiltelefon;

  @XmlElement(name = "Telefon")
  private String telefon;

  @XmlElement(name = "Fax")
  private String fax;

  @XmlElement(name = "Nutzer_ID")
  private String nutzerID;

  @XmlElement(name = "Rollen_ID")
  private String rollenID;

  @XmlElement(name = "Externe_ID")
  private String externeID;

  /**
   * Builds a fresh BusinessCard on every call, so changing a returned card never affects a later
   * one.
   */
  public BusinessCard getBusinessCard()
  {
    BusinessCard bc = new BusinessCard();
    // All 19 fields go through one fixed mapping, nulls included. A new XML element needs both a
    // field and a line here.
    bc.set(BCKey.ADDRESS, this.anrede);
    bc.set(BCKey.TITLE, this.titel);
    bc.set(BCKey.NAME, this.name);
    bc.set(BCKey.CHRISTIANNAME, this.vorname);
    bc.set(BCKey.ORGANIZATION, this.organisation);
    bc.set(BCKey.ORGANIZATIONUNIT, this.organisationszusatz);
    bc.set(BCKey.STREET, this.strasse);
    bc.set(BCKey.STREETNUMBER, this.hausnummer);
    bc.set(BCKey.ZIPCODE, this.postleitzahl);
    bc.set(BCKey.CITY, this.ort);
    bc.set(BCKey.FEDERAL_STATE, this.bundesland);
    bc.set(BCKey.COUNTRY, this.land);
    bc.set(BCKey.EMAIL, this.eMail);
    bc.set(BCKey.CELLPHONE, this.mobiltelefon);
    bc.set(BCKey.PHONE, this.telefon);
    bc.set(BCKey.FAX, this.fax);
    bc.set(BCKey.USER_ID, this.nutzerID);
    bc.set(BCKey.ROLE_ID, this.rollenID);
    bc.set(BCKey.EXTERNAL_ID, this.externeID);

    return bc;
  }
}
