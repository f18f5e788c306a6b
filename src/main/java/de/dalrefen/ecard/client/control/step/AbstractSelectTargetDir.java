/*
 * Backs a wizard step where the user picks where output goes: a target folder type, a target
 * folder and a local-copy folder, all held on a SelectTargetFolderFormular. The setters write each
 * choice both to the form and to stepProperties under fixed keys. When a new form is attached,
 * setProcessFormular reads the saved values back, but only for values the form lacks, and drops a
 * local path that is not an existing directory. isStateComplete then decides whether the step may
 * finish. With a form of another type, the getters fall back to null or sameAsSourceFolder.
 */
package de.dalrefen.ecard.client.control.step;

import de.dalrefen.ecard.client.control.step.StepFactory.StepName;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.formular.steps.SelectTargetFolderFormular;
import de.dalrefen.ecard.client.model.formular.steps.StepFormular;
import de.dalrefen.ecard.client.model.licence.LicenceTyp;

import java.io.File;
import java.util.HashMap;

import javax.swing.JComponent;

public abstract class AbstractSelectTargetDir extends SkippableStep {

  /**
   * Keys under which the choices are kept in stepProperties; setProcessFormular reads the target
   * folder and type back from them.
   */
  private static final String TARGET_FOLDER_KEY = "targetfolder.path";
  private static final String LOCALCOPY_FOLDER_KEY = "localcopyfolder.path";
  private static final String TARGET_FOLDER_TYPE_KEY = "targetfolder.type";

  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  private JComponent lastSelectedJComponent;

  protected AbstractSelectTargetDir() {
    this(StepName.selecttargetfolder);
  }

  protected AbstractSelectTargetDir(StepName stepName) {
    super(stepName);
  }

  /**
   * @return the target folder of the form, or null if the form is no target folder form
   */
  public String getTargetFolder() {
    if(form instanceof SelectTargetFolderFormular) {
      return((SelectTargetFolderFormular)form).getTargetFolder();
    } else {
      return null;
    }
  }
  
  public String getLocalCopyFolder() {
    if(form instanceof SelectTargetFolderFormular) {
      return((SelectTargetFolderFormular)form).getLocalCopyFolder();
    } else {
      return null;
    }
  }

  /**
   * Returns false and stores nothing when the form is of another type. A null folder is saved as
   * an empty string because Properties cannot hold null values.
   */
  public boolean setTargetFolder(String targetFolder) {
    if( form instanceof SelectTargetFolderFormular ) {
      ((SelectTargetFolderFormular)form).setTargetFolder(targetFolder);
      stepProperties.setProperty(TARGET_FOLDER_KEY, (targetFolder != null)?targetFolder: "");
      return true;
    }

    return false;
  }

  /**
   * Same handling as setTargetFolder, under the local-copy key; setProcessFormular never reads
   * this key back.
   */
  public boolean setLocalCopyFolder(String targetFolder) {
    if( form instanceof SelectTargetFolderFormular ) {
      ((SelectTargetFolderFormular)form).setLocalCopyFolder(targetFolder);
      stepProperties.setProperty(LOCALCOPY_FOLDER_KEY, (targetFolder != null)?targetFolder: "");
      return true;
    }

    return false;
  }

  public TargetFolderType getTargetFolderTyp() {
    if( form instanceof SelectTargetFolderFormular ) {
      return((SelectTargetFolderFormular)form).getTargetFolderType();
    }

    return TargetFolderType.sameAsSourceFolder;
  }

  public void setTargetFolderTyp(TargetFolderType targetFolderTyp) {
    if( form instanceof SelectTargetFolderFormular ) {
      ((SelectTargetFolderFormular)form).setTargetFolderType(targetFolderTyp);
    }

    // Unlike the folder setters, this property is written even when the form is of another type. A
    // null type is saved as sameAsSourceFolder's name.
    stepProperties.setProperty(TARGET_FOLDER_TYPE_KEY ,(targetFolderTyp != null)?targetFolderTyp.toString(): TargetFolderType.sameAsSourceFolder.toString());
  }

  @Override
  public boolean setProcessFormular(StepFormular form) {

    // Refuses wrong form types before SkippableStep sees them. If SkippableStep rejects the form,
    // false is returned and the fallbacks below are skipped.
    if(!(form instanceof  SelectTargetFolderFormular) || !super.setProcessFormular(form)) {
      return false;
    } else {
      this.form = form;
      SelectTargetFolderFormular folderFormular = (SelectTargetFolderFormular)this.form;

      TargetFolderType targetFolderType = folderFormular.getTargetFolderType();
      if(targetFolderType == null) {
        // valueOf throws IllegalArgumentException if the saved text names no TargetFolderType
        // constant.
        targetFolderType = TargetFolderType.valueOf(stepProperties.getProperty(TARGET_FOLDER_TYPE_KEY,
                                                                        TargetFolderType.sameAsSourceFolder.toString()));
      }

      String targetFolder = folderFormular.getTargetFolder();
      if( targetFolder == null) {
        targetFolder = stepProperties.getProperty(TARGET_FOLDER_KEY,null);
      }
      // Only plain paths are checked on disk; text containing "://" or "file:" is kept unchecked.
      // Example: a saved path whose directory was since deleted turns into a null folder with type
      // sameAsSourceFolder.
      if( targetFolder != null && targetFolder.indexOf("://") == -1 && targetFolder.indexOf("file:") == -1) {
        File tempFolder = new File(targetFolder);
        if( !tempFolder.exists() || !tempFolder.isDirectory() ) {
          targetFolder = null;
          targetFolderType = TargetFolderType.sameAsSourceFolder;
        }
      }

      // Written back so the form holds values taken from itself, from the saved properties or from
      // the fallbacks.
      folderFormular.setTargetFolderType(targetFolderType);
      folderFormular.setTargetFolder(targetFolder);
      
      return true;
    }
  }

  /**
   * @return default LicenceTypes
   */
  @Override
  public HashMap<String, LicenceTyp> getDefaultLicenceTypes() {
    // The map is keyed by the step's licence key and its sub-keys. The step and its target-folder
    // part are enabled, while the local-copy-folder part gets hide_disable.
    HashMap<String,LicenceTyp> processLicenceTypes = new HashMap<String, LicenceTyp>();
    processLicenceTypes.put(this.getLicenceTypKey(),LicenceTyp.enable);
    processLicenceTypes.put(this.getLicenceTypKey()+"/targetfolder",LicenceTyp.enable);
    processLicenceTypes.put(this.getLicenceTypKey()+"/localcopyfolder",LicenceTyp.hide_disable);
    return processLicenceTypes;
  }

  public JComponent getLastSelectedJComponent() {
    return lastSelectedJComponent;
  }

  public void setLastSelectedJComponent(JComponent lastSelectedJC) {
    this.lastSelectedJComponent = lastSelectedJC;
  }

  @Override
  public boolean isStateComplete() {
    // The step is complete when the type is sameAsSourceFolder, when the folder contains "://" or
    // "file:", or when a non-blank path exists on disk. A null type, or a blank folder such as "
    // " with another type, is incomplete.
    if(!(form instanceof SelectTargetFolderFormular)) {
      return false;
    }
    SelectTargetFolderFormular selectTargetFormular = (SelectTargetFolderFormular)form;
    TargetFolderType targetFolderType = selectTargetFormular.getTargetFolderType();
    if(targetFolderType == null) {
      return false;
    } else if (targetFolderType == TargetFolderType.sameAsSourceFolder) {
      return true;
    }

    String targetFolder = selectTargetFormular.getTargetFolder();
    if(targetFolder == null || targetFolder.trim().isEmpty()) {
      return false;
    } else if (targetFolder.indexOf("://") != -1 || targetFolder.indexOf("file:") != -1) {
      return true;
    }
    return new File(targetFolder).exists();
  }
  
  public String getStepProperty(String key) {
    // Returns null, not a default, when the key is absent.
    return getStepProperties().getProperty(key, null);
  }
}
