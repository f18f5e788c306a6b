package de.drariren.gcf.csl.vhn;

import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Representation of the translation. It always saves the translation key that can be used in a Properties-File or in
 * the XML-File get a human-readable representation of it in several ways.
 * 
 */
@Slf4j
public class Uebermittlungsweg
{

  /**
   * The {@link ResourceBundle} containing the translation
   */
  private static final ResourceBundle res = ResourceBundle.getBundle(Uebermittlungsweg.class.getName());

  /**
   * The type of the transport path
   */
  private final UebermittlungswegTyp uebermittlungswegTyp;

  /**
   * The type of VHN that is involved
   */
  private final VhnTyp vhnTyp;

  /**
   * A result
   */
  private final MajorTotalResult majorTotalResult;

  /**
   * Flag
   */
  private final boolean sichererUebermittlungsweg;

  /**
   * 
   * Constructor for this class. The type of the path of transport, as well as the significance of the VHN validation
   * must be known. Separately, a flag is transferred, which signals the security of the transmission.
   * 
   * @param uebermittlungswegTyp Type of the path
   * @param vhnTyp VHN type of the path
   * @param majorTotalResult valiadation status of the VHN
   * @param sichererUebermittlungsweg flag if it is a secure transport (e. g. based on smart card)
   */
  public Uebermittlungsweg(UebermittlungswegTyp uebermittlungswegTyp,
                           VhnTyp vhnTyp,
                           MajorTotalResult majorTotalResult,
                           boolean sichererUebermittlungsweg)
  {
    this.uebermittlungswegTyp = uebermittlungswegTyp;
    this.vhnTyp = vhnTyp;
    this.majorTotalResult = majorTotalResult;
    this.sichererUebermittlungsweg = sichererUebermittlungsweg;
  }

  /**
   * This constructor can be used if no flag for the security of the transmission is given; the transport is then
   * regarded as secure.
   * 
   * @param uebermittlungswegTyp Type of the path
   * @param vhnTyp VHN type of the path
   * @param majorTotalResult valiadation status of the VHN
   */
  public Uebermittlungsweg(UebermittlungswegTyp uebermittlungswegTyp,
                           VhnTyp vhnTyp,
                           MajorTotalResult majorTotalResult)
  {
    this.uebermittlungswegTyp = uebermittlungswegTyp;
    this.vhnTyp = vhnTyp;
    this.majorTotalResult = majorTotalResult;
    // This form always counts as secure, so VHN2 keys end in "_ja".
    this.sichererUebermittlungsweg = true;
  }

  /**
   * Constructor for the cases, in which no secure transport can be ensured. The type of this transport path are sent;
   * the VHN type is not meaningful in this case and is set to 'null'. The result of the VHN validation is set to
   * failed.
   * 
   * @param uebermittlungswegTyp Type of the path
   */
  public Uebermittlungsweg(UebermittlungswegTyp uebermittlungswegTyp)
  {
    this.uebermittlungswegTyp = uebermittlungswegTyp;
    this.vhnTyp = null;
    // A path without a VHN is always red and not secure. For VHN2 this builds the key
    // "VHN2_null_red_nein".
    this.majorTotalResult = MajorTotalResult.TOTAL_FAILED;
    this.sichererUebermittlungsweg = false;
  }

  /**
   * Returns the type of the secure transport path.
   * 
   * @return the uebermittlungswegTyp
   */
  public UebermittlungswegTyp getUebermittlungswegTyp()
  {
    return uebermittlungswegTyp;
  }

  /**
   * Returns the result of validation.
   * 
   * @return the majorTotalResult
   */
  public MajorTotalResult getMajorTotalResult()
  {
    return majorTotalResult;
  }

  /**
   * Returns the type of the VHN's.
   * 
   * @return the vhnTyp
   */
  public VhnTyp getVhnTyp()
  {
    return vhnTyp;
  }

  /**
   * Returns a representation of the particular transport path which can be used in HTML pages. For this purpose the
   * translation key select a translation and is masked accordingly.
   * 
   * @return The translation of the transport or 'null' if the result of the VHN validation is not available
   */
  public String getForHtml()
  {
    // NOT_VALIDATED is handled like null, and both give null instead of a text.
    if ( majorTotalResult == null || majorTotalResult == MajorTotalResult.NOT_VALIDATED )
    {
      log.warn("majorTotalResult is null -> return null");
      return null;
    }
    // Throws MissingResourceException if the bundle has no entry for the key. The text is then
    // escaped for HTML 4.
    String value = res.getString(getResourceBundleStr());
    return StringEscapeUtils.escapeHtml4(value);
  }

  /**
   * Returns a representation of the particular transport path which can be used in XML or PDF pages.
   * 
   * @return The translation of the transport or 'null' if the result of the VHN validation is not available
   */
  public String getForPdfOrXml()
  {
    if ( majorTotalResult == null || majorTotalResult == MajorTotalResult.NOT_VALIDATED )
    {
      log.warn("majorTotalResult is null -> return null");
      return null;
    }
    // Unescaped, and it throws MissingResourceException in the same way if the key is missing.
    return res.getString(getResourceBundleStr());
  }

  /**
   * Generates the translation key depending on the safe transport, the VHN type, and the validation result.
   * 
   * @return the resourceBundleStr
   */
  public String getResourceBundleStr()
  {
    if ( uebermittlungswegTyp == UebermittlungswegTyp.VHN2 )
    {
      // For example, VHN2, BEA, TOTAL_PASSED and secure give "VHN2_beA_green_ja". VhnTyp
      // contributes its id, not the constant name, and null contributes "null".
      String result = uebermittlungswegTyp + "_" + vhnTyp + "_" + getSignal(majorTotalResult) + "_";
      result += (sichererUebermittlungsweg ? "ja" : "nein");
      return result;
    }
    else if ( uebermittlungswegTyp == UebermittlungswegTyp.VHN1 )
    {
      // VHN1 keys carry no secure-path suffix, for example "VHN1_EGVP_red".
      return uebermittlungswegTyp + "_" + vhnTyp + "_" + getSignal(majorTotalResult);
    }
    // Every other path type uses the bare constant name, such as "GEWERBE", whatever the VHN type
    // or result.
    return uebermittlungswegTyp.name();
  }

  /**
   * Mapping of the signal
   * 
   * @param signal Signal for which the identifier is searched for
   * @return Local identifier for the signal
   */
  public static String getSignal(MajorTotalResult signal)
  {
    if ( signal == MajorTotalResult.TOTAL_PASSED )
    {
      return "green";
    }
    if ( signal == MajorTotalResult.TOTAL_FAILED )
    {
      return "red";
    }
    // Any other result, including null and NOT_VALIDATED, maps to yellow.
    return "yellow";
  }

}
