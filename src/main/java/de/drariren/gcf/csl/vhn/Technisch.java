package de.drariren.gcf.csl.vhn;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Technische Daten: Liste von Modulen, welche an der sicheren Identifizierung beteiligt sind.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{ "herstellerList"})
public class Technisch
{
  /**
   * Liste der Module, welche an der sicheren Identifizierung beteilgt waren.
   */
  @XmlElement(name = "HerstellerInformation")
  private List<Hersteller> herstellerList = new ArrayList<>();

  /**
   * Fuegt ein Modul der Liste bei
   * 
   * @param hersteller Modul zum Hinzufuegen
   */
  public void addHersteller(Hersteller hersteller)
  {
    // No null or duplicate check is made, and every entry counts towards isComplete.
    herstellerList.add(hersteller);
  }

  /**
   * Liefert eine Liste mit allen an der sicheren Authentifizierung beteiligten Module.
   * 
   * @return the herstellerList
   */
  public List<Hersteller> getHerstellerList()
  {
    // Returns the live list, so additions through it also count for isComplete.
    return herstellerList;
  }

  /**
   * Prueft, ob mindestens ein Eintrag vorhanden ist.
   * 
   * @return 'true', falls mindestens ein Eintrag vorhanden ist
   */
  public boolean isComplete()
  {
    // One entry is enough, and its contents are not checked.
    return !herstellerList.isEmpty();
  }
}
