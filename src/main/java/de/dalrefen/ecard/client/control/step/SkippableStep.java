/*
 * Base for steps the user may skip; the skip choice lives on a SkippableStepFormular and in
 * stepProperties. skipStep() reads the flag for this step's name from the form, and
 * skipStep(boolean) writes it to both places. When a new form is attached, setProcessFormular
 * restores the saved choice unless the form already marks the step as skipped. Forms of other
 * types are refused, and with none attached the skip flag reads false.
 */
package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.formular.steps.SkippableStepFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;

public abstract class SkippableStep extends Step{

  /**
   * Null until setProcessFormular accepts a form; subclasses cast it after instanceof checks.
   */
  protected StepFormular form;

  private static final String IS_SAVE_AS_STANDARD_PROPERTY = "isSaveAsStandardProperty";

  protected SkippableStep(StepName stepName) {
    super(stepName);
  }

  /**
   * @return if isSkipped or not
   */
  public boolean skipStep() {
    // Stays Boolean.FALSE when no suitable form is attached, and is unboxed to the primitive
    // return.
    Boolean skipStep = Boolean.FALSE;
    if(form instanceof SkippableStepFormular) {
     skipStep = ((SkippableStepFormular) form).skipStep(getStepName());
    }
    return skipStep;
  }

  // This to String keys hurt a lot ;)
  // note : more OOP possibilities able to remove the String Keys ?
  public void skipStep(boolean isSaveAsStandardPropertySelectKeys) {
    if(form instanceof SkippableStepFormular) {
      ((SkippableStepFormular) form).skipStep(isSaveAsStandardPropertySelectKeys, getStepName());
    }

    // Stored as the text true or false, which setProcessFormular parses back.
    stepProperties.put(IS_SAVE_AS_STANDARD_PROPERTY,(isSaveAsStandardPropertySelectKeys)?"true": "false");
  }

  @Override
  public StepFormular getForm() {
    return form;
  }

  @Override
  public boolean setProcessFormular(StepFormular form) {
    if(!(form instanceof SkippableStepFormular)) {
      return false;
    } else if(!super.setProcessFormular(form)) {
      return false;
    }
    this.form = form;

    // Restores the saved choice only when the form does not already skip this step. A missing
    // property parses to false.
    if(!((SkippableStepFormular)this.form).skipStep(stepName)) {
      String isSaveAsStandardProperty = stepProperties.getProperty(IS_SAVE_AS_STANDARD_PROPERTY,
                                                            "false");
      ((SkippableStepFormular)this.form).skipStep(Boolean.parseBoolean(isSaveAsStandardProperty), getStepName());
    }

    return true;
  }
}
