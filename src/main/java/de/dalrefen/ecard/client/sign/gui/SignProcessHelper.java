package de.dalrefen.ecard.client.sign.gui;

import de.dalrefen.ecard.client.AbstractProcessHelper;
import de.dalrefen.ecard.client.control.process.ProcessI;
import de.dalrefen.ecard.client.model.BooleanTriState;
import de.dalrefen.ecard.client.model.Document;
import de.dalrefen.ecard.client.model.PDFSignatureType;
import de.dalrefen.ecard.client.model.ProcessSignedFile;
import de.dalrefen.ecard.client.model.SignatureType;
import de.dalrefen.ecard.client.model.TargetFolderType;
import de.dalrefen.ecard.client.model.XMLSignatureType;
import de.dalrefen.ecard.client.model.error.SignerException;
import de.dalrefen.ecard.client.model.formular.process.ProcessFormular;
import de.dalrefen.ecard.client.sign.control.process.impl.SignProcess;
import de.dalrefen.ecard.client.sign.gui.step.SelectFilesView;
import de.dalrefen.ecard.client.sign.model.formular.process.SignProcessFormular;
import de.drariren.csl.cms.sign.doc.impl.CMSDetachedSignedDocumentImpl;
import de.drariren.csl.sign.impl.DetachedSignedDocumentWithContentDocumentImpl;
import de.drariren.csl.uom.impl.FileDocumentImpl;
import de.drariren.csl.uom.util.SimpleDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility Klasse zum Erzeugen der tatsaechliche {@link SignProcessFormular} Instanz. Alle Informationen (Angaben)
 * des Aufrufes werden uebernommen.
 */
public class SignProcessHelper extends AbstractProcessHelper
{

  /**
   * Logger fuer diese Klasse.
   */
  private static final Logger LOG = LogManager.getLogger(SignProcessHelper.class);

  /**
   * Set by the last fillSignFormular call that got a SignProcessFormular. createProcessSignedFile
   * uses it and sees null before such a call.
   */
  private SignProcessFormular signFormular;

  /**
   * Holt ein Formular ueber {@link de.dalrefen.ecard.client.model.Document#getProcessFactory()} und
   * befuellt dieses anschliessend mittels der Eingabedaten. Danach wird das Formular zurueckgeliefert.
   *
   * @param serialnumber Seriennummer des zu verwendenen Zertifikates.
   * @param inputFile Pfad zu den zu signierenden Dateien. (Optional)
   * @param targetFolderType Ziel, wohin signierte Dateien geschrieben werden sollen.
   * @param outputFolder Verzeichnis, wohin signierte Dateien geschrieben werden sollen.
   * @param signatureType Format der zu erstellenden Signatur.
   * @param pdfSignatureType Art der Sichtbarkeit einer PDF-Signatur.
   * @param advancedPDFReason Ggf. Grund fuer PDF-Signatur.
   * @param advancedPDFLocation Ggf. Ort fuer PDF-Signatur.
   * @param xmlSignatureType Art der XML-Signatur (enveloping/detached)
   * @param createTimestamp true wenn timestamp in signierte Datei eingebettet werden soll.
   *        Diese Option ueberschreibt ggf. die entsprechende Einstellung im
   *        Konfigurationsdialog.
   * @param replaceFiles Soll eine bestehende Dateienauswahl ersetzt werden
   */
  public ProcessFormular fillSignFormular(
      String serialnumber, String[] inputFile,
      TargetFolderType targetFolderType, String outputFolder,
      SignatureType signatureType, PDFSignatureType pdfSignatureType,
      String advancedPDFReason, String advancedPDFLocation,
      XMLSignatureType xmlSignatureType, BooleanTriState createTimestamp,
      boolean replaceFiles)
  {
    ProcessFormular processesFormular = null;
    // hole dir das Prozess-Objekt zum Signier-Prozess
    ProcessI process = Document.getInstance().getProcessFactory().getProcess(SignProcess.PROCESS_NAME);
    LOG.info("fill Sign Formular ...");

    // Without a sign process the method returns null and nothing is filled.
    if (process != null)
    {
      processesFormular = Document.getInstance().getProcessFactory().getProcessesFormular(process);
      LOG.info("fillSignFormular : ProcessFormular : {}", processesFormular);
      // Any other formular type is returned as is, without being filled or blocked.
      if (processesFormular instanceof SignProcessFormular)
      {
        LOG.info("fillSignFormular : sign");
        signFormular = (SignProcessFormular) processesFormular;
        
        // blocke Anfragen, waehrend das Formular befuellt wird
        signFormular.addBlockRequest();
        
        List<ProcessSignedFile> inputFileList = new ArrayList<ProcessSignedFile>();
        try
        {
          if (inputFile != null)
          {
            ArrayList<File> files = new ArrayList<File>();
            ArrayList<String> remoteFiles = new ArrayList<String>();
            for (int i = 0; i < inputFile.length; i++)
            {
              LOG.info("Von {} : [{}] = {}", inputFile.length, i, inputFile[i]);
              if (inputFile[i].startsWith("http://") || inputFile[i].startsWith("https://"))
              {
                remoteFiles.add(inputFile[i]);
              }
              else
              {
                files.add(new File(inputFile[i]));
              }
            }
            // Second pass pairs each local file with a sibling named "<absolute path>.p7s".
            // Pairing needs three things: the .p7s must be among the inputs, given in that
            // absolute form because files.contains compares path strings; both files must exist;
            // and the signature must verify as CMS detached over the content. Example: "/d/a.pdf"
            // and "/d/a.pdf.p7s" become one entry for the .p7s with a.pdf as its detached file.
            for (int i = 0; i < inputFile.length; i++)
            {
              if (inputFile[i].startsWith("http://") || inputFile[i].startsWith("https://"))
              {
                continue; // ignore remote files
              }
              
              File content = new File(inputFile[i]);
              if (content.isDirectory())
              {
                continue; // ignore dirs
              }

              File signature = new File(content.getAbsolutePath() + ".p7s");
              if (files.contains(signature) && content.exists() && signature.exists())
              {
                if (checkCMSDetachedMatch(content, signature))
                {
                  // multiple signatures for one document
                  signFormular.setSignatureType(SignatureType.detachedPKCS7);

                  ProcessSignedFile psf = new ProcessSignedFile(signature);
                  psf.setDetachedFile(content);
                  psf.multipleCmsSignatures = true;
                  inputFileList.add(psf);

                  files.remove(content);
                  files.remove(signature);
                }
              }
            }
            // copy only the remaining files
            inputFile = new String[files.size() + remoteFiles.size()];
            // Remaining local files come first, then remote URLs, so the input order between the
            // two kinds is not kept. j runs in step with the loop, so files.get(j) is f.
            int j = 0;
            for (File f : files)
            {
              inputFile[j] = files.get(j).getAbsolutePath();
              j++;
            }
            for (String s : remoteFiles)
            {
              inputFile[j] = s;
              j++;
            }

            getInputfiles(inputFile, inputFileList, true);

            // Any entry added by getInputfiles for a .p7s that was already paired is dropped
            // below. Each paired signature then appears once, as the entry carrying its detached
            // file.
            ArrayList<File> toBeRemoved = new ArrayList<File>();

            for (ProcessSignedFile psf : inputFileList)
            {
              if (psf.multipleCmsSignatures)
              {
                toBeRemoved.add(psf.getFile());
              }
            }
            // Iterates over a copy because removing from inputFileList while looping over it would
            // throw ConcurrentModificationException.
            ProcessSignedFile[] psf = inputFileList.toArray(new ProcessSignedFile[inputFileList.size()]);

            for (int i = 0; i < psf.length; i++)
            {
              if (!psf[i].multipleCmsSignatures && toBeRemoved.contains(psf[i].getFile()))
              {
                inputFileList.remove(psf[i]);
              }
            }
          }
        }
        catch (SignerException e)
        {
          // Filling continues with whatever entries were collected before the exception.
          LOG.error("", e);
        }
        
        // Without replaceFiles the new entries are added to the existing selection.
        if (replaceFiles)
        {
          signFormular.removeAllFiles();
        }

        if (inputFileList != null)
        {
          LOG.info("fuege die FileInputListe dem Formular hinzu");
          for (ProcessSignedFile processFile : inputFileList)
          {
            signFormular.addSelectedFile(processFile);
            LOG.info("add source file {} --> to SignProcessFormular:SelectedFiles", processFile.getFile());
          }
        }
        
        // only values other than the defaults are set on the formular
        if (!targetFolderType.equals(TargetFolderType.useDefault))
        {
          signFormular.setTargetFolderType(TargetFolderType.valueOf(targetFolderType.toString()));
        }
        
        // Only the empty string means "keep default". A null value is not equal to "" and is
        // passed on to the formular; the same holds for reason and location below.
        if (!"".equals(outputFolder))
        {
          signFormular.setTargetFolder(outputFolder);
        }
        
        // signatureType must not be null, as with targetFolderType above; useDefault leaves the
        // formular's value untouched.
        if (!signatureType.equals(SignatureType.useDefault))
        {
          signFormular.setSignatureType(SignatureType.valueOf(signatureType.toString()));
        }
        
        if (pdfSignatureType != PDFSignatureType.useDefault)
        {
          signFormular.setPDFSignatureType(pdfSignatureType);
        }
        
        if (!"".equals(advancedPDFReason))
        {
          signFormular.setPDFSignatureReason(advancedPDFReason);
        }
        
        if (!"".equals(advancedPDFLocation))
        {
          signFormular.setPDFSignatureLocation(advancedPDFLocation);
        }
        
        // createTimestamp must not be null. yes maps to true and every other non-default value to
        // false.
        if (!createTimestamp.equals(BooleanTriState.useDefault))
        {
          signFormular.createTimestamp(BooleanTriState.yes.equals(createTimestamp));
        }
        
        if (xmlSignatureType != XMLSignatureType.useDefault)
        {
          signFormular.setXMLSignatureType(xmlSignatureType);
        }
        // Set unconditionally, so a null or empty serial number replaces any previous one.
        signFormular.setSerialnumber(serialnumber);

        // Released only after every field is set, so requests blocked above see the completed
        // formular.
        signFormular.removeBlockRequest();
      }
    }
    LOG.info("fillSignFormular : {}", processesFormular);
    return processesFormular;
  }

  /**
   * Wird als Schablone fuer eine speziellere Klasse benoetigt.
   *
   * @param file Datei, zu der eine {@link ProcessSignedFile}) erstellt werden soll.
   *
   * @return Dieses Objekt enthaelt alle notwendigen Informationen fuer das Signieren. In der Regel befinden sich zur
   *         zu signierenden Datei sowie ggf. Vorgang spezifische Informationen darin.
   */
  protected ProcessSignedFile createProcessSignedFile(File file)
  {
    return SelectFilesView.createProcessSignedFile(file, signFormular);
  }
  
  /**
   * Prueft, ob die Signatur eine zur Datei passende CMS detached Signatur ist.
   */
  public static boolean checkCMSDetachedMatch(File content, File signature)
  {
    CMSDetachedSignedDocumentImpl detachedSignatureDocument = null;
    try (FileInputStream signatureStream = new FileInputStream(signature))
    {
      detachedSignatureDocument = new CMSDetachedSignedDocumentImpl(
          new SimpleDataHandler(signatureStream, "application/pkcs7-signature"));
      // A match is signalled by this call returning normally. Any exception, including a missing
      // or unreadable file, turns into false.
      DetachedSignedDocumentWithContentDocumentImpl.checkDocumentPair(detachedSignatureDocument,
          new FileDocumentImpl(content, "id"));
      return true;
    }
    catch (Exception e)
    {
      LOG.debug("Files do not match.");
    }
    return false;
  }
}
