/*
 * JAXB-mapped record of one signature as shown in a verification note. It holds the qualification
 * flag, the signer, a profession attribute read from the signer certificate, the serial number,
 * the signing time and a check result. Setters normalise their input: the serial number is split
 * into 24-character groups, the date is kept both as text and as a Date, and the attribute is
 * pulled from the admission extension. String getters return an empty string instead of null.
 * Equality and hashing depend only on the signing Date.
 */
package de.drariren.gcf.csl.pruefvermerk;

import de.dalrefen.ci.asn1.CharString;
import de.dalrefen.ci.asn1.x509.AdmissionSyntax;
import de.dalrefen.ci.asn1.x509.Admissions;
import de.dalrefen.ci.asn1.x509.Certificate;
import de.dalrefen.ci.asn1.x509.Extension;
import de.dalrefen.ci.asn1.x509.Extensions;
import de.dalrefen.ci.asn1.x509.FlatCertificate;
import de.dalrefen.ci.asn1.x509.ProfessionInfo;
import de.dalrefen.ci.asn1.x509.ext.AdmissionExtension;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;

/**
 * propOrder fixes the order of the XML child elements; every name in it must match a mapped field
 * name.
 */
@SuppressWarnings("PMD")
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( propOrder = {
                        "qualifiziertNachERVB",
                        "signiertDurch",
                        "berufsbezogenesAttribut",
                        "seriennummer",
                        "signiertAm",
                        "pruefergebnis"
} )

public class Signatur
{

  @XmlElement( name = "QualifiziertNachERVB" )
  private String qualifiziertNachERVB;

  @XmlElement( name = "SigniertDurch" )
  private String signiertDurch;

  @XmlElement( name = "SigniertAm" )
  private String signiertAm;

  @XmlElement( name = "BerufsbezogenesAttribut" )
  private String berufsbezogenesAttribut;

  @XmlElement( name = "Seriennummer" )
  private String seriennummer;

  @XmlElement( name = "Pruefergebnis" )
  private Pruefergebnis pruefergebnis = new Pruefergebnis();

  // Kept out of the XML; only the formatted text is written. It is also the sole basis for equals
  // and hashCode.
  @XmlTransient
  @Getter
  private Date signiertAmDate;

  public String getSigniertDurch()
  {
    return null == signiertDurch ? "" : signiertDurch;
  }

  public void setSigniertDurch(final String signiertDurch)
  {
    this.signiertDurch = signiertDurch;
  }

  public String getSeriennummer()
  {
    return null == seriennummer ? "" : seriennummer;
  }

  public void setSeriennummer(final String value)
  {
    // Splits after every 24th character, so a 50-character value becomes groups of 24, 24 and 2,
    // joined by single spaces. The value must not be null, because split is called on it directly.
    String[] list = value.split( "(?<=\\G.{24})" );
    StringBuilder strBuilder = new StringBuilder();
    for ( String str : list )
    {
      strBuilder.append( str ).append( " " );
    }
    seriennummer = strBuilder.toString().trim();
  }

  public String getSigniertAm()
  {
    return null == signiertAm ? "" : signiertAm;
  }

  public void setSigniertAm(final Date signiertAm)
  {
    // A null date leaves both the text and the Date unchanged.
    if ( null == signiertAm )
    {
      return;
    }
    this.signiertAmDate = signiertAm;
    // For example, 5 March 2021 14:07:09 becomes "05.03.2021, 14:07:09" in the JVM default time
    // zone.
    this.signiertAm = new SimpleDateFormat( "dd.MM.yyyy, HH:mm:ss" ).format( signiertAm );
  }

  public String getQualifiziertNachERVB()
  {
    return qualifiziertNachERVB;
  }

  public void setQualifiziertNachERVB(final String qualifiziertNachERVB)
  {
    this.qualifiziertNachERVB = qualifiziertNachERVB;
  }

  protected boolean isQualifiziert()
  {
    if ( null == qualifiziertNachERVB )
    {
      return false;
    }
    // Case-insensitive: "JA" or "containersignatur" also count as qualified.
    return "ja".equalsIgnoreCase( qualifiziertNachERVB )
           || "Containersignatur".equalsIgnoreCase( qualifiziertNachERVB );
  }

  public String getBerufsbezogenesAttribut()
  {
    return null == berufsbezogenesAttribut ? "" : berufsbezogenesAttribut;
  }

  public void setBerufsbezogenesAttribut(final FlatCertificate flatCert)
  {
    // The instanceof test also rejects null, leaving the attribute unset.
    if ( !( flatCert instanceof Certificate ) )
    {
      return;
    }
    Extensions extensions = flatCert.getExtensions();
    if ( null == extensions )
    {
      return;
    }
    // Looks up the extension by its OID; any other extension type ends the search.
    Extension extension = extensions.get( "1.3.36.8.3.3" );
    if ( !( extension instanceof AdmissionExtension ) )
    {
      return;
    }
    AdmissionSyntax admissionSyntax = ( (AdmissionExtension)extension ).getSyntax();
    if ( null == admissionSyntax )
    {
      return;
    }
    List<Admissions> admissionsList = admissionSyntax.getAdmissions();
    if ( null == admissionsList )
    {
      return;
    }
    for ( Admissions admissions : admissionsList )
    {
      List<ProfessionInfo> professionInfos = admissions.getProfessionInfos();
      if ( null == professionInfos )
      {
        continue;
      }
      for ( ProfessionInfo professionInfo : professionInfos )
      {
        List<CharString> professionItems = professionInfo.getProfessionItems();
        if ( null == professionItems )
        {
          continue;
        }
        // Only the first item of each profession list is checked. If that item is null, the search
        // moves on to the next ProfessionInfo, and the first non-null item found wins.
        Iterator<CharString> iter = professionItems.iterator();
        if ( iter.hasNext() )
        {
          CharString charString = iter.next();
          if ( null != charString )
          {
            // The value is passed through Dokument.addWhiteSpaces with width 60 before it is
            // stored.
            berufsbezogenesAttribut = Dokument.addWhiteSpaces( charString.getValue(), 60, true );
            return;
          }
        }
      }
    }

  }

  public Pruefergebnis getPruefergebnis()
  {
    // Unqualified signatures yield null here even though the field itself is still set.
    if ( !isQualifiziert() )
    {
      return null;
    }
    return pruefergebnis;
  }

  public void setPruefergebnis(final Pruefergebnis pruefergebnis)
  {
    this.pruefergebnis = pruefergebnis;
  }

  public void setGueltigkeitspruefung(final PruefergebnisCode gueltigkeitspruefung)
  {
    // Writes into the current Pruefergebnis, so setPruefergebnis must not have set it to null.
    pruefergebnis.setGueltigkeitspruefung( gueltigkeitspruefung );
  }

  public void setIntegritaetspruefung(final PruefergebnisCode integritaetspruefung)
  {
    pruefergebnis.setIntegritaetspruefung( integritaetspruefung );
  }

  @Override
  public int hashCode()
  {
    // Uses the lower 32 bits of the epoch milliseconds; every signature without a date hashes to
    // -1.
    return null != signiertAmDate ? (int)signiertAmDate.getTime() : -1;
  }

  @Override
  public boolean equals(final Object o)
  {
    if ( this == o )
    {
      return true;
    }
    // Two distinct signatures without a date are never equal; otherwise equal dates alone make
    // them equal, whatever the signer.
    if ( o instanceof Signatur && null != signiertAmDate )
    {
      Signatur signatur = (Signatur)o;
      return signiertAmDate.equals( signatur.getSigniertAmDate() );
    }
    return false;
  }

}
