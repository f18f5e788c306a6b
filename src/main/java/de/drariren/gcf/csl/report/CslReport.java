/*
 * Writes a validation response to a file as an HTML, PDF or XML report and works out one combined
 * major result. Every HTML and PDF method ends in createReport. That method assembles a list of
 * ResultInterpreter checks, lets the output plugin write the file, and then merges the major
 * results the checks stored while the plugin ran. getMajorTotalResult reaches a comparable result
 * without writing anything, by calling the checks directly. The response is fixed at construction
 * and shared by every call.
 */
package de.drariren.gcf.csl.report;

import de.drariren.csl.inspect.fo.InspectionSheetPDF;
import de.drariren.csl.inspect.html.InspectionSheetHTMLAccordeon;
import de.drariren.csl.sig_val_report.SignatureValidationReportOutput;
import de.drariren.csl.uom.output.LayoutException;
import de.drariren.csl.uom.output.OutputPlugin;
import de.drariren.csl.uom.validate.ObjectValidationResult;
import de.drariren.csl.uom.validate.ResultInterpreter;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.gcf.csl.vhn.Uebermittlungsweg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Erzeugt Prüfberichte (HTML, PDF, XML) zu einer {@link ValidateResponse} und ermittelt das Gesamtergebnis.
 */
@Slf4j
public class CslReport
{

  @Getter
  private final ValidateResponse response;

  public CslReport(ValidateResponse response)
  {
    this.response = response;
  }

  public MajorTotalResult getHtmlReport(final File file)
  {
    // With no Uebermittlungsweg, the unsigned-container check is used and no zip check is added.
    return createReport(new InspectionSheetHTMLAccordeon(), file, null, false);
  }

  public MajorTotalResult getPdfReport(final File file)
  {
    // Each PDF method in this class builds its sheet with the German locale.
    return createReport(new InspectionSheetPDF(Locale.GERMANY), file, null, false);
  }

  public MajorTotalResult getHtmlReport(final File file, final Uebermittlungsweg uebermittlungsweg)
  {
    return createReport(new InspectionSheetHTMLAccordeon(), file, uebermittlungsweg, false);
  }

  public MajorTotalResult getHtmlReport(final File file,
                                        final Uebermittlungsweg uebermittlungsweg,
                                        final boolean zipFileHasPasswordEncryptedEntry)
  {
    return createReport(new InspectionSheetHTMLAccordeon(), file, uebermittlungsweg, zipFileHasPasswordEncryptedEntry);
  }

  /**
   * Writes the signature validation report as XML, with no interpreters and no returned result.
   * Any failure, including one when opening the file, is only logged.
   */
  public void getXMLReport(final File xmlFile)
  {
    SignatureValidationReportOutput sheet = new SignatureValidationReportOutput();
    try (FileOutputStream fos = new FileOutputStream(xmlFile))
    {
      sheet.layout(response, fos);
    }
    catch (Exception e)
    {
      log.error("Could not create xml report", e);
    }
  }

  /**
   * Calls the checks directly on the document's validation result and merges their major results
   * with max. The Uebermittlungsweg's own result replaces the unsigned-container check only when
   * both the object and its result are non-null. createReport, by contrast, drops that check as
   * soon as any Uebermittlungsweg is given.
   */
  public MajorTotalResult getMajorTotalResult(final Uebermittlungsweg uebermittlungsweg)
  {
    ObjectValidationResult objectValidationResult = response.getDocumentValidationResult();

    AllSignaturesCheck allSignaturesCheck = new AllSignaturesCheck();
    MajorTotalResult majorTotalResult = allSignaturesCheck.getInterpretedResult(objectValidationResult).getMajor();

    WholeDocumentSignedCheck wholeDocumentSignedCheck = new WholeDocumentSignedCheck();
    majorTotalResult =
                     MajorTotalResult.max(majorTotalResult,
                         wholeDocumentSignedCheck.getInterpretedResult(objectValidationResult).getMajor());

    if (uebermittlungsweg != null && uebermittlungsweg.getMajorTotalResult() != null)
    {
      majorTotalResult = MajorTotalResult.max(majorTotalResult, uebermittlungsweg.getMajorTotalResult());
    }
    else
    {
      majorTotalResult =
                       MajorTotalResult.max(majorTotalResult,
                           new UnsignedContainerCheck().getInterpretedResult(objectValidationResult).getMajor());
    }

    return majorTotalResult;
  }

  private MajorTotalResult createReport(final OutputPlugin plugin,
                                        final File report,
                                        final Uebermittlungsweg uebermittlungsweg,
                                        final boolean zipFileHasPasswordEncryptedEntry)
  {
    List<ResultInterpreter> ip = new ArrayList<>();

    UnsignedContainerCheck unsignedContainerCheck = null;
    // A given Uebermittlungsweg brings a VhnSignatureCheck instead of the container check.
    // unsignedContainerCheck then stays null, so the merge below skips it.
    if (uebermittlungsweg != null)
    {
      ip.add(new VhnSignatureCheck(uebermittlungsweg));
    }
    else
    {
      unsignedContainerCheck = new UnsignedContainerCheck();
      ip.add(unsignedContainerCheck);
    }

    ZipCheck zipCheck = null;
    // The zip check takes part only when the caller reports a password-encrypted entry.
    if (zipFileHasPasswordEncryptedEntry)
    {
      zipCheck = new ZipCheck();
      ip.add(zipCheck);
    }

    // These checks are kept in local variables because their stored results are read after the
    // layout run.
    AllSignaturesCheck allSignaturesCheck = new AllSignaturesCheck();
    ip.add(allSignaturesCheck);

    WholeDocumentSignedCheck wholeDocumentSignedCheck = new WholeDocumentSignedCheck();
    ip.add(wholeDocumentSignedCheck);// Alle Daten signiert?

    plugin.setResultInterpreter(ip);

    Map<String, Object> additionalSettings = new HashMap<>();
    additionalSettings.put("summary_inspection", true);
    additionalSettings.put("dontPrintUnsignedObjects", true);
    plugin.setAdditionalSettings(additionalSettings);

    // A failed layout or file write is only logged, and the method still merges the stored
    // results. AllSignaturesCheck and UnsignedContainerCheck keep their NOT_VALIDATED default
    // unless their getInterpretedResult set a value.
    try (OutputStream out = new FileOutputStream(report))
    {
      plugin.layout(response, out);
    }
    catch (LayoutException e)
    {
      log.error("Could not create layout", e);
    }
    catch (IOException e)
    {
      log.error("Could not create temporary file", e);
    }

    // The merge uses what each check stored while the plugin called it, not a fresh evaluation. As
    // in getMajorTotalResult, the Uebermittlungsweg's result joins only when it is present.
    MajorTotalResult majorTotalResult = allSignaturesCheck.getMajorTotalResult();
    majorTotalResult = MajorTotalResult.max(majorTotalResult, wholeDocumentSignedCheck.getMajorTotalResult());
    if (unsignedContainerCheck != null)
    {
      majorTotalResult = MajorTotalResult.max(majorTotalResult, unsignedContainerCheck.getMajorTotalResult());
    }
    if (uebermittlungsweg != null && uebermittlungsweg.getMajorTotalResult() != null)
    {
      majorTotalResult = MajorTotalResult.max(majorTotalResult, uebermittlungsweg.getMajorTotalResult());
    }
    if (zipCheck != null)
    {
      majorTotalResult = MajorTotalResult.max(majorTotalResult, zipCheck.getMajorTotalResult());
    }

    return majorTotalResult;
  }

  public MajorTotalResult getPdfReport(final File file, final Uebermittlungsweg uebermittlungsweg)
  {
    return createReport(new InspectionSheetPDF(Locale.GERMANY), file, uebermittlungsweg, false);
  }

  public MajorTotalResult getPdfReport(final File file,
                                       final Uebermittlungsweg uebermittlungsweg,
                                       final boolean zipFileHasPasswordEncryptedEntry)
  {
    return createReport(new InspectionSheetPDF(Locale.GERMANY), file, uebermittlungsweg, zipFileHasPasswordEncryptedEntry);
  }

}
