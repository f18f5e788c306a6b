/*
 * Interprets an OSCI validation result as the transport-signature outcome held by the given
 * Uebermittlungsweg. For an OSCI document whose container is an OSCIMessage, it returns that
 * object's major result and message key; any other input yields NOT_VALIDATED.
 */
package de.drariren.gcf.csl.report;

import de.drariren.csl.svp.SVPFactory;
import de.drariren.csl.uom.i18n.ChainingResourceBundle;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;
import de.drariren.csl.uom.validate.commons.ValidationResult;
import de.drariren.csl.validate.svp.OSCIContainerData;
import de.drariren.csl.validate.svp.OSCIDocumentValidationResult;
import de.drariren.csl.validate.svp.OSCIMessage;
import de.drariren.gcf.csl.vhn.Uebermittlungsweg;

import java.util.Locale;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VhnSignatureCheck implements ResultInterpreter
{

  /**
   * Set once in the constructor; it supplies both the major result and the single message key that
   * is returned for OSCI messages.
   */
  private final Uebermittlungsweg uebermittlungsweg;

  public VhnSignatureCheck(Uebermittlungsweg uebermittlungsweg)
  {
    this.uebermittlungsweg = uebermittlungsweg;
  }

  @Override
  public String getDescriptionMsgCode()
  {
    return "transportsignature.description";
  }

  @Override
  public ValidationResult getInterpretedResult(final ObjectValidationResult validationResult)
  {
    log.info("");
    if (validationResult instanceof OSCIDocumentValidationResult messageResultDoc)
    {
      OSCIContainerData containerData = messageResultDoc.getOSCIContainerData();
      if (containerData instanceof OSCIMessage)
      {
        // The minor result is null and the array holds one key taken from the Uebermittlungsweg,
        // so the outcome does not depend on the contents of the validated message.
        return SVPFactory.create(uebermittlungsweg.getMajorTotalResult(), null,
                                 new String[] {uebermittlungsweg.getResourceBundleStr()});
      }
    }
    return SVPFactory.create(MajorTotalResult.NOT_VALIDATED, (MinorResult)null);
  }

  @Override
  public ResourceBundle getResourceBundle(Locale locale)
  {
    // The base bundle is found by the Uebermittlungsweg class name in the default locale, because
    // the locale argument is not passed on; the bundle named after this class is then added
    // through addOverlay.
    ResourceBundle rbOther = ResourceBundle.getBundle(Uebermittlungsweg.class.getName());
    ChainingResourceBundle rbChained = new ChainingResourceBundle(rbOther);
    rbChained.addOverlay(VhnSignatureCheck.class.getName());
    return rbChained;
  }

  @Override
  public boolean useResourceBundleForMajorResult()
  {
    return false;
  }

}
