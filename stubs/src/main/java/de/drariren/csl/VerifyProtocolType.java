/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): the formats of the
 * validation protocol.
 */
package de.drariren.csl;

public enum VerifyProtocolType {

  html, pdf, xml;

  /**
   * @return the type of that name, or null for null or an unknown name
   */
  public static VerifyProtocolType parseValueOf(String name) {

    for (VerifyProtocolType type : values()) {
      if (type.name().equals(name)) {
        return type;
      }
    }
    return null;
  }
}
