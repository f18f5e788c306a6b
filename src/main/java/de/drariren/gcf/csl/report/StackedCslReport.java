/*
 * Holds several CslReport objects and folds the overall major result of each response into one
 * verdict.
 */
package de.drariren.gcf.csl.report;

import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collection of several CSL reports with a combined overall result
 */
public class StackedCslReport
{
  private final List<CslReport> reports = new ArrayList<>();

  public void addReport(CslReport report)
  {
    reports.add(report);
  }

  public List<CslReport> getReports()
  {
    return reports;
  }

  public MajorTotalResult getOverallResult()
  {
    // Example: TOTAL_PASSED, INDETERMINATE and TOTAL_FAILED leave INDETERMINATE and TOTAL_FAILED,
    // so the result is TOTAL_FAILED. Any other leftover, NOT_VALIDATED included, gives
    // INDETERMINATE, and no reports at all gives TOTAL_PASSED.
    List<MajorTotalResult> res = reports.stream()
      .map(r -> r.getResponse().getOverallResult(true).getMajor())
      .filter(rm -> rm != MajorTotalResult.TOTAL_PASSED)
      .collect(Collectors.toList());
    if (res.isEmpty())
    {
      return MajorTotalResult.TOTAL_PASSED;
    }
    if (res.contains(MajorTotalResult.TOTAL_FAILED))
    {
      return MajorTotalResult.TOTAL_FAILED;
    }
    return MajorTotalResult.INDETERMINATE;
  }
}
