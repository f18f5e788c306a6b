/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): writes the validation
 * protocol as one HTML page whose sections fold open and shut (HTML details elements, no script).
 */
package de.drariren.csl.inspect.html;

import de.drariren.csl.uom.output.LayoutException;
import de.drariren.csl.uom.output.OutputPlugin;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

public class InspectionSheetHTMLAccordeon extends OutputPlugin {

  private static final String STYLE = "body{font-family:sans-serif;margin:2em;}"
    + "details{border:1px solid #bbb;border-radius:4px;margin:.5em 0;padding:.3em .8em;}"
    + "summary{font-weight:bold;cursor:pointer;}"
    + "table{border-collapse:collapse;margin:.5em 0;width:100%;}"
    + "td{border-top:1px solid #ddd;padding:.2em .5em;vertical-align:top;}"
    + "td.label{width:30%;color:#444;}"
    + ".TOTAL_PASSED{color:#17692a;}.TOTAL_FAILED{color:#b00020;}.INDETERMINATE{color:#9a6700;}.NOT_VALIDATED{color:#555;}";

  public InspectionSheetHTMLAccordeon() {

    this(Locale.getDefault());
  }

  public InspectionSheetHTMLAccordeon(Locale locale) {

    super(locale);
  }

  @Override
  public void layout(ValidateResponse response, OutputStream out) throws LayoutException, IOException {

    Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    w.write("<!DOCTYPE html>\n<html lang=\"" + locale.getLanguage() + "\">\n<head>\n<meta charset=\"UTF-8\">\n<title>");
    w.write(esc(text("protocol.title")));
    w.write("</title>\n<style>" + STYLE + "</style>\n</head>\n<body>\n<h1>");
    w.write(esc(text("protocol.title")));
    w.write("</h1>\n");
    for (Section section : buildSections(response)) {
      w.write("<details" + (section.level == 1 ? " open" : "") + " style=\"margin-left:" + (section.level - 1) * 1.5 + "em\">\n<summary"
        + cls(section.major) + ">");
      w.write(esc(section.title));
      if (section.major != null) {
        w.write(" \u2013 " + esc(majorText(section.major)));
      }
      w.write("</summary>\n<table>\n");
      for (Row row : section.rows) {
        w.write("<tr><td class=\"label\">" + esc(row.label) + "</td><td" + cls(row.major) + ">" + esc(row.value) + "</td></tr>\n");
      }
      w.write("</table>\n</details>\n");
    }
    w.write("<p>" + esc(text("protocol.created", date(new java.util.Date()))) + "</p>\n</body>\n</html>\n");
    w.flush();
  }

  private static String cls(MajorTotalResult major) {

    return major == null ? "" : " class=\"" + major.name() + "\"";
  }

  private static String esc(String s) {

    return s == null ? "" : StringEscapeUtils.escapeHtml4(s);
  }
}
