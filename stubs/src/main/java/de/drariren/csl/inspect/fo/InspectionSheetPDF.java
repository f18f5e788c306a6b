/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): writes the validation
 * protocol as PDF, built as XSL-FO and rendered with Apache FOP.
 */
package de.drariren.csl.inspect.fo;

import de.drariren.csl.uom.output.LayoutException;
import de.drariren.csl.uom.output.OutputPlugin;
import de.drariren.csl.uom.validate.ValidateResponse;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.File;
import java.util.Date;
import java.util.Locale;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.xmlgraphics.util.MimeConstants;

public class InspectionSheetPDF extends OutputPlugin {

  private static final String FO_NS = "http://www.w3.org/1999/XSL/Format";

  public InspectionSheetPDF(Locale locale) {

    super(locale);
  }

  @Override
  public void layout(ValidateResponse response, OutputStream out) throws LayoutException, IOException {

    String fo = buildFo(response);
    try {
      FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
      FOUserAgent userAgent = fopFactory.newFOUserAgent();
      userAgent.setTitle(text("protocol.title"));
      userAgent.setCreationDate(new Date());
      Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, userAgent, out);
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.transform(new StreamSource(new StringReader(fo)), new SAXResult(fop.getDefaultHandler()));
    } catch (FOPException | TransformerException ex) {
      throw new LayoutException("cannot write the PDF protocol", ex);
    }
  }

  private String buildFo(ValidateResponse response) {

    StringBuilder fo = new StringBuilder();
    fo.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fo:root xmlns:fo=\"").append(FO_NS).append("\" language=\"")
      .append(locale.getLanguage()).append("\">\n")
      .append("<fo:layout-master-set><fo:simple-page-master master-name=\"A4\" page-width=\"210mm\" page-height=\"297mm\" margin=\"15mm\">")
      .append("<fo:region-body margin-bottom=\"10mm\"/><fo:region-after extent=\"8mm\"/></fo:simple-page-master></fo:layout-master-set>\n")
      .append("<fo:page-sequence master-reference=\"A4\"><fo:static-content flow-name=\"xsl-region-after\">")
      .append("<fo:block font-family=\"Helvetica\" font-size=\"8pt\" text-align=\"end\">")
      .append(esc(text("protocol.created", date(new Date())))).append(" \u2013 <fo:page-number/></fo:block></fo:static-content>\n")
      .append("<fo:flow flow-name=\"xsl-region-body\" font-family=\"Helvetica\" font-size=\"9pt\">\n")
      .append("<fo:block font-size=\"16pt\" font-weight=\"bold\" space-after=\"6mm\">").append(esc(text("protocol.title")))
      .append("</fo:block>\n");
    for (Section section : buildSections(response)) {
      String indent = (section.level - 1) * 6 + "mm";
      fo.append("<fo:block start-indent=\"").append(indent).append("\" space-before=\"4mm\" keep-with-next=\"always\" font-weight=\"bold\" font-size=\"")
        .append(section.level == 1 ? "12pt" : "10pt").append('"').append(color(section.major)).append('>').append(esc(section.title));
      if (section.major != null) {
        fo.append(" \u2013 ").append(esc(majorText(section.major)));
      }
      fo.append("</fo:block>\n");
      if (section.rows.isEmpty()) {
        continue;
      }
      fo.append("<fo:table start-indent=\"").append(indent).append("\" table-layout=\"fixed\" space-before=\"1mm\">")
        .append("<fo:table-column column-width=\"proportional-column-width(35)\"/><fo:table-column column-width=\"proportional-column-width(65)\"/><fo:table-body start-indent=\"0mm\">\n");
      for (Row row : section.rows) {
        fo.append("<fo:table-row border-top=\"0.3pt solid #cccccc\"><fo:table-cell padding=\"1mm\"><fo:block color=\"#444444\">")
          .append(esc(row.label)).append("</fo:block></fo:table-cell><fo:table-cell padding=\"1mm\"><fo:block").append(color(row.major))
          .append('>').append(esc(row.value)).append("</fo:block></fo:table-cell></fo:table-row>\n");
      }
      fo.append("</fo:table-body></fo:table>\n");
    }
    fo.append("</fo:flow></fo:page-sequence></fo:root>\n");
    return fo.toString();
  }

  private static String color(MajorTotalResult major) {

    if (major == null) {
      return "";
    }
    switch (major) {
      case TOTAL_PASSED:
        return " color=\"#17692a\"";
      case TOTAL_FAILED:
        return " color=\"#b00020\"";
      case INDETERMINATE:
        return " color=\"#9a6700\"";
      default:
        return " color=\"#555555\"";
    }
  }

  private static String esc(String s) {

    return s == null ? "" : StringEscapeUtils.escapeXml10(s);
  }
}
