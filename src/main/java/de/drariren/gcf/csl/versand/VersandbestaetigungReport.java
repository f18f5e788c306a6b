/*
 * Builds a dispatch confirmation from a VersandbestaetigungParameter and writes it as XML or HTML.
 * The constructor copies all values into a private Versandbestaetigung. setXmlVersandbestaetigung
 * marshals that object to a file. setHtmlVersandbestaetigung marshals it to a string, applies the
 * XSL from the classpath, filters the result and writes it as UTF-8. Both writers log failures and
 * do not throw them. The static getString looks up texts in the resource bundle named after this
 * class.
 */
package de.drariren.gcf.csl.versand;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.gcf.csl.html.HtmlStringFilter;
import de.drariren.gcf.csl.vhn.Visitenkarte;
import de.drariren.utils.secutils.SecurityUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.ResourceBundle;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class VersandbestaetigungReport
{

  private static final Logger log = LoggerFactory.getLogger(VersandbestaetigungReport.class);

  /**
   * The bundle's base name is this class's fully qualified name. It is loaded once, when the class
   * is initialised.
   */
  private static final ResourceBundle res = ResourceBundle.getBundle(VersandbestaetigungReport.class.getName());

  private final Versandbestaetigung versandbestaetigung = new Versandbestaetigung();

  public VersandbestaetigungReport(VersandbestaetigungParameter controller)
  {
    // The creation time is the moment the report is constructed, not when a file is written.
    versandbestaetigung.setErstellungszeitpunkt(new Date());

    Date date = controller.getEingangszeitpunkt();
    if (date != null)
    {
      versandbestaetigung.setEingangszeitpunkt(date);
    }

    // If no pickup time is given, the default from the bundle set in Versandbestaetigung stays in
    // place.
    final String value = controller.getAbholzeitpunkt();
    if (value != null)
    {
      versandbestaetigung.setAbholzeitpunkt(value);
    }

    versandbestaetigung.setOsciManager(controller.getOsciManager());
    versandbestaetigung.setNachrichtenkennzeichen(controller.getMessageID());
    versandbestaetigung.setUebermittlungsweg(controller.getUebermittlungsweg());

    versandbestaetigung.setNachrichtentyp(controller.getNachrichtentyp());
    versandbestaetigung.setBetreff(controller.getBetreff());

    // For the sender, a business card takes priority. Without one, a card is built from the
    // certificate's subject common name only. If neither is set, the sender stays null.
    Document businessCard = controller.getOriginatorBusinessCard();
    if (businessCard != null) 
    {
      versandbestaetigung.setAbsender(Visitenkarte.getObjectFromDocument(businessCard));
    } 
    else 
    {
      Certificate cert = controller.getOriginatorCertificate();
      if (cert != null)
      {
        Visitenkarte vk = new Visitenkarte();
        vk.setName(cert.getSubjectCommonName());
        versandbestaetigung.setAbsender(vk);
      }
      
    }
    
    // The receiver follows the same order: business card first, then the certificate's common
    // name, otherwise null.
    businessCard = controller.getReceiverBusinessCard();
    if (businessCard != null) 
    {
      versandbestaetigung.setEmpfaenger(Visitenkarte.getObjectFromDocument(businessCard));
    } 
    else 
    {
      Certificate cert = controller.getReceiverCertificate();
      if (cert != null)
      {
        Visitenkarte vk = new Visitenkarte();
        vk.setName(cert.getSubjectCommonName());
        versandbestaetigung.setEmpfaenger(vk);
      }

    }
    
    // Only the file names are used. Files with the same name are reduced to one entry by
    // addDokument.
    for (File f : controller.getAttachments())
    {
      versandbestaetigung.addDokument(new Dokument(f.getName()));
    }
  }

  public void setXmlVersandbestaetigung(File file)
  {
    log.info("");
    try
    {
      Versandbestaetigung.setXML(versandbestaetigung, file);
    }
    catch (Exception e)
    {
      // The exception is only logged, so the caller cannot tell whether the file was written.
      log.error("", e);
    }
  }

  public void setHtmlVersandbestaetigung(File htmlFile)
  {
    log.info("");
    // Einlesen und Setzen des XSL Dokuments
    try (InputStream xslStream = VersandbestaetigungReport.class.getResourceAsStream("/de/drariren/gcf/csl/versand/versandbestaetigung.xsl"))
    {
      // The confirmation is first marshalled to an in-memory XML string, which then serves as the
      // source for the transformation.
      String str = Versandbestaetigung.getXML(versandbestaetigung);
      StreamSource xmlSource = new StreamSource(new StringReader(str));

      StringWriter htmlOut = new StringWriter();
      TransformerFactory tf = TransformerFactory.newInstance();
      // This is applied to the factory before newTransformer, so it covers loading the stylesheet
      // as well as the transformation.
      SecurityUtils.protectFactoryAgainstXXE(tf);

      // Setzen des XSL und der Ausgabe
      Transformer transformer = tf.newTransformer(new StreamSource(xslStream));
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(xmlSource, new StreamResult(htmlOut));

      htmlOut.close();
      // The transformed HTML passes through HtmlStringFilter before it is written.
      String html = HtmlStringFilter.doFilter(htmlOut.toString());

      // The HTML is written in UTF-8, and any existing file is replaced.
      try (BufferedWriter bw = Files.newBufferedWriter(htmlFile.toPath(), StandardCharsets.UTF_8))
      {
        bw.write(html);
      }
    }
    catch (Exception ex)
    {
      log.error("", ex);
    }
  }

  /**
   * A null key returns an empty string. An unknown key makes ResourceBundle throw
   * MissingResourceException.
   */
  public static String getString(String value)
  {
    return value == null ? "" : VersandbestaetigungReport.res.getString(value);
  }
}
