package de.drariren.gcf.csl.vhn;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Stellt den Hashwert fuer die zu versendende Nachricht bereit
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{ "hashwert"})
public class Dokument
{

  /**
   * Hashwert der zum Schutz vor Manipulation dient
   */
  @XmlElement(name = "Hashwert")
  private byte[] hashwert;


  /**
   * Der verwende Hashalgorithmus
   */
  @XmlAttribute(name = "Algorithm")
  private String algorithm = HashAlgorithm.SHA256.name();

  /**
   * @return the hashwert
   */
  public byte[] getHashwert()
  {
    // Returns the stored array itself, so changes made by the caller alter this object.
    return hashwert;
  }

  /**
   * @param hashwert
   *          the hashwert to set
   */
  public void setHashwert(byte[] hashwert)
  {
    this.hashwert = hashwert;
  }

  /**
   * The algorithm.
   * 
   * @return the algorithm
   */
  public String getAlgorithm()
  {
    return algorithm;
  }

  /**
   * The algorithm.
   * 
   * @param algorithm the algorithm to set
   */
  public void setAlgorithm(String algorithm)
  {
    // The name is not checked against HashAlgorithm here. Unless it is set, it stays "SHA256", the
    // enum constant's name.
    this.algorithm = algorithm;
  }

}
