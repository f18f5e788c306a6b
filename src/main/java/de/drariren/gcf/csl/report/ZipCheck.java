/*
 * Marks OSCI messages as INDETERMINATE with a hint text and leaves every other input
 * NOT_VALIDATED. One resource bundle named after the class provides both the hint and the bundle
 * handed out for any locale, and getMajorTotalResult always reports INDETERMINATE.
 */
package de.drariren.gcf.csl.report;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.ValidationResult;
import de.drariren.csl.validate.svp.OSCIContainerData;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.csl.validate.svp.OSCIMessage;

import java.util.Locale;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ZipCheck implements ResultInterpreter
{

  /**
   * Loaded once, in the default locale, when the class is initialised; if the bundle is missing,
   * this static initialisation fails, so the class cannot be used at all.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(ZipCheck.class.getName());

  @Override
  public String getDescriptionMsgCode()
  {
    return "description";
  }

  @Override
  public ValidationResult getInterpretedResult(final ObjectValidationResult validationResult)
  {
    log.info("");
    if (validationResult instanceof OSCIDocumentValidationResult osci)
    {
      OSCIContainerData containerData = osci.getOSCIContainerData();
      if (containerData instanceof OSCIMessage)
      {
        // The array carries hint text already resolved from the bundle rather than a message key
        // that is looked up later.
        return SVPFactory.create(MajorTotalResult.INDETERMINATE, null,
                                 new String[] {resources.getString("hint")});
      }
    }
    return SVPFactory.create(MajorTotalResult.NOT_VALIDATED, (MinorResult)null);
  }

  @Override
  public ResourceBundle getResourceBundle(Locale locale)
  {
    return resources;
  }

  @Override
  public boolean useResourceBundleForMajorResult()
  {
    return false;
  }

  @Override
  public MajorTotalResult getMajorTotalResult()
  {
    return MajorTotalResult.INDETERMINATE;
  }

}
