package de.drariren.gcf.csl.vhn;

/**
 * Aufzaehlung der unterstuetzten Hashalgorithmen
 * 
 */
public enum HashAlgorithm
{
  /**
   * SHA256
   */
  SHA256,
  /**
   * SHA384
   */
  SHA384,
  /**
   * SHA512
   */
  SHA512
}
