/*
 * Contract for a wizard step: a completion check and name, its Swing component, its parent process
 * and change listeners, the start, cancel and finish lifecycle, defaults and application
 * properties, and the form it works on. Implementations such as SkippableStep accept a form
 * through setProcessFormular and return false when it is unsuitable. They also report default
 * licence types keyed by step.
 */
package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;
import de.dalrefen.ecard.client.util.XMLProperties;

import java.util.HashMap;
import java.util.Properties;

import javax.swing.JComponent;

public interface StepI {

  boolean isStateComplete();
  StepName getStepName();

  JComponent getJComponent();
  void setJComponent();

  ProcessI getParent();
  void setParent(ProcessI parent);
  void addStateChangeListener(StepChangedListener l);
  void removeStateChangeListener(StepChangedListener l);

  boolean startState();
  boolean cancelState();
  void finishState();

  Properties getDefaults();
  void setDefaults(XMLProperties defaults);

  Properties getApplicationProperties();
  String getApplicationProperty(String key);
  void setApplicationProperty(String key, String value);
  StepFormular getForm();
  boolean setProcessFormular(StepFormular form);

  String getInCompleteDetails();
  HashMap<String, LicenceTyp> getDefaultLicenceTypes();
  void resetProcess();
}
