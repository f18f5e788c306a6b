package de.drariren.gcf.csl.vhn;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Fachliche Daten und Hashwert
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{ "absender", "rollenwerte", "sichererUebermittlungsweg", "dokumenten"})
public class Fachlich
{
  /**
   * Visitenkarte des Absenders
   */

  @XmlElement(name = "Absender")
  private Visitenkarte absender;

  /**
   * Liste der Rollenwerte
   */
  @XmlElement(name = "EGVP_Rollenwerte")
  private List<String> rollenwerte = new ArrayList<>();

  /**
   * Kennzeichnet, ob die absendenden Parteien sicher identifiziert wurden.
   */
  @XmlElement(name = "Sicherer_Uebermittlungsweg")
  private String sichererUebermittlungsweg;

  /**
   * Liste bestehend aus Nachrichtendaten
   */
  @XmlElement(name = "Dokument")
  private List<Dokument> dokumenten = new ArrayList<>();

  /**
   * @return the absender
   */
  public Visitenkarte getAbsender()
  {
    // A missing sender yields a new empty Visitenkarte that is not stored. Values set on it are
    // lost, and isComplete still treats the sender as missing.
    return absender == null ? new Visitenkarte() : absender;
  }

  /**
   * @param absender
   *          the absender to set
   */
  public void setAbsender(Visitenkarte absender)
  {
    this.absender = absender;
  }

  /**
   * @return the rollenwerte
   */
  public List<String> getRollenwerte()
  {
    return rollenwerte;
  }

  /**
   * @param rollenwerte
   *          the rollenwerte to set
   */
  public void setRollenwerte(List<String> rollenwerte)
  {
    this.rollenwerte = rollenwerte;
  }

  /**
   * 
   * Über die Methode kann eine zu einem Empfänger gehörende Rollenliste auf das Vhn Objekt geschrieben werden.
   * 
   * @param rollenwerte Komma separierte Rollenliste
   * 
   */
  public void setRollenwerte(String rollenwerte)
  {
    // The list is cleared in place first, so a null argument leaves it empty. A list handed to the
    // other setter is emptied as well.
    this.rollenwerte.clear();

    if ( rollenwerte == null )
    {
      return;
    }

    // Empty tokens are skipped and each token is trimmed. "a,,b " gives [a, b], while "a, ,b"
    // gives [a, "", b].
    StringTokenizer st = new StringTokenizer(rollenwerte, ",", false);
    while ( st.hasMoreTokens() )
    {
      this.rollenwerte.add(st.nextToken().trim());
    }
  }

  /**
   * @param dokument the dokument to set
   */
  public void addDokument(Dokument dokument)
  {
    dokumenten.add(dokument);
  }

  /**
   * @return the dokumenten
   */
  public List<Dokument> getDokumenten()
  {
    return dokumenten;
  }

  /**
   * Konstante, ob es sich um eine sichere Identifizierung handelt.
   * 
   * @return the sichererUebermittlungsweg
   */
  public String getSichererUebermittlungsweg()
  {
    return sichererUebermittlungsweg;
  }

  /**
   * Konstante, ob es sich um eine sichere Identifizierung handelt.
   * 
   * @param sichererUebermittlungsweg the sichererUebermittlungsweg to set
   */
  public void setSichererUebermittlungsweg(String sichererUebermittlungsweg)
  {
    this.sichererUebermittlungsweg = sichererUebermittlungsweg;
  }

  /**
   * Liefert das Dokument zu einem Hashwert.
   * 
   * @param hashwert Hashwert
   * @return the dokument of the hashwert
   */
  public Dokument getDokument(byte[] hashwert)
  {
    for ( Dokument d : dokumenten )
    {
      // Returns the first document whose hash matches, compared in constant time. Entries without
      // a hash are skipped, and null means no match.
      if ( d.getHashwert() != null && MessageDigest.isEqual(d.getHashwert(), hashwert) )
      {
        return d;
      }
    }
    return null;
  }

  /**
   * Prueft, ob die erforderlichen Daten vorhanden sind.
   * 
   * @return 'true', wenn Absender und sichererUebermittlungsweg vorhanden sind, sonst 'false'
   */
  public boolean isComplete()
  {
    // Checks presence only. The role list and the document list may be empty.
    return absender != null && sichererUebermittlungsweg != null;
  }
}
