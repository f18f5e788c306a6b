package de.drariren.gcf.csl.vhn;

/**
 * Aufzaehlung der verschiedenen VHN-Typen
 * 
 */
public enum VhnTyp
{
  /**
   * beA
   */
  BEA("beA"),
  /**
   * beBPo
   */
  BEBPO("beBPo"),
  /**
   * beN
   */
  BEN("beN"),
  /**
   * beSt
   */
  BEST("beSt"),
  /**
   * DeMail
   */
  DE_MAIL("DeMail"),
  /**
   * eBO
   */
  EBO("eBO"),
  /**
   * EGVP
   */
  EGVP("EGVP"),
  /**
   * Justiz
   */
  JUSTIZ("Justiz"),
  /**
   * OZG
   */
  OZG("OZG"),
  /**
   * Test
   */
  TEST("Test");

  /**
   * Die id des VHN-Typs
   */
  private final String id;

  /**
   * Enum Constructor
   * 
   * @param id the id to set
   */
  VhnTyp(String id)
  {
    this.id = id;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("javadoc")
  @Override
  public String toString()
  {
    // Returns the display id, for example "beA" for BEA, and this id is what appears in
    // translation keys. valueOf still needs the constant name.
    return id;
  }
}
