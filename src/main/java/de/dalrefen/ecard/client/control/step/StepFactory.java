/*
 * Names the wizard steps. Each constant's name builds the message keys for its texts; for example,
 * selectkeys reads step.selectkeys.displayname and step.selectkeys.button.text.
 */
package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.Messages;

public class StepFactory {

  public enum StepName {
    selectfiles,
    options,

    selectkeys,
    selectcertificates,
    selecttargetfolder,
    decrypt,
    encrypt,
    sign,
    verify,
    addTrustedCertificate,
    workingStep;

    public String getDisplayName() {
      return Messages.getString("step." + this.getName() + ".displayname");
    }

    public String getButtonText() {
      return Messages.getString("step." + this.getName() + ".button.text");
    }

    public String getName() {
      return this.toString();
    }
  }
  
}
