/*
 * Collects the report data into one Eingangsbestaetigung object in the constructor and renders
 * that object on request. It can be written as XML through Eingangsbestaetigung.setXML, or as HTML
 * through an XSLT stylesheet followed by HtmlStringFilter. For PDF, a second stylesheet produces
 * XSL-FO for Apache FOP, and a PDFBox pass then adds XMP and document metadata. Each render call
 * serializes the same object again, so the calls do not depend on each other's order. Failures are
 * logged and swallowed, so callers get no exception and may find a missing or partial file.
 */
package de.drariren.gcf.csl.versand;

import de.dalrefen.ci.asn1.x509.Certificate;
import de.drariren.csl.inspect.fop.JARResourceResolver;
import de.drariren.gcf.csl.html.HtmlStringFilter;
import de.drariren.gcf.csl.pruefvermerk.PruefvermerkReport;
import de.drariren.gcf.csl.pruefvermerk.Visitenkarte;
import de.drariren.utils.secutils.SecurityUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.MimeConstants;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPSchema;
import org.apache.xmpbox.xml.XmpSerializer;

@Slf4j
public class EingangsbestaetigungReport
{

	/**
	 * i18n
	 */
	private static final ResourceBundle res = ResourceBundle.getBundle(EingangsbestaetigungReport.class.getName());

	/**
	 * Jaxb-Objekt mit allen auszuwertenden Daten.
	 */
	private final Eingangsbestaetigung eingangsbestaetigung = new Eingangsbestaetigung();

	/**
	 * The creation time is the moment of construction. The two optional timestamps are passed on
	 * only when non-null.
	 */
	public EingangsbestaetigungReport(EingangsbestaetigungParameter controller)
	{
		eingangsbestaetigung.setErstellungszeitpunkt(new Date());
		Date date = controller.getEingangszeitpunkt();
		if (date != null) {
			eingangsbestaetigung.setEingangszeitpunkt(date);
		}
		String value = controller.getAbholzeitpunkt();
		if (value != null) {
			eingangsbestaetigung.setAbholzeitpunkt(value);
		}
		eingangsbestaetigung.setOsciManager(controller.getOsciManager());
		eingangsbestaetigung.setNachrichtenkennzeichen(controller.getMessageID());
		eingangsbestaetigung.setUebermittlungsweg(controller.getUebermittlungsweg());

		eingangsbestaetigung.setNachricht(controller.getNachricht());

		// The sender is chosen in this order: a business card is used as is; otherwise a new card
		// holding only the certificate subject's common name is built; with neither, no sender is
		// set.
		if (controller.getOriginatorBusinessCard() != null) {
			eingangsbestaetigung.setAbsender(controller.getOriginatorBusinessCard());
		}
		else {
			Certificate cert = controller.getOriginatorCertificate();
			if (cert != null) {
				Visitenkarte vk = new Visitenkarte();
				vk.setName(cert.getSubjectCommonName());
				eingangsbestaetigung.setAbsender(vk);
			}
		}
		// The receiver is chosen by the same rule as the sender.
		if (controller.getReceiverBusinessCard() != null) {
			// Empfänger aus Visitenkarte übernehmen
			eingangsbestaetigung.setEmpfaenger(controller.getReceiverBusinessCard());
		}
		else {
			Certificate cert = controller.getReceiverCertificate();
			if (cert != null) {
				Visitenkarte vk = new Visitenkarte();
				vk.setName(cert.getSubjectCommonName());
				eingangsbestaetigung.setEmpfaenger(vk);
			}
		}

		// Anhänge
		if (controller.getAttachments() != null) {
			// Only the file name, without its directory, goes into the report; the attachment
			// files are not opened here.
			for (File f : controller.getAttachments()) {
				eingangsbestaetigung.addDokument(new Dokument(f.getName()));
			}
		}

	}

	/**
	 * Delegates to Eingangsbestaetigung.setXML; any exception is logged only.
	 */
	public void setXmlEingangsbestaetigung(File file)
	{
		log.info("");
		try {
			Eingangsbestaetigung.setXML(eingangsbestaetigung, file);
		}
		catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Daten in html konvertieren und als html speichern.
	 *
	 * @param htmlFile
	 */
	public void setHtmlEingangsbestaetigung(File htmlFile)
	{
		log.info("");
		// The resource path is absolute, so the class used to load it does not affect the lookup.
		// Try-with-resources closes the stream even when the transform fails.
		try (InputStream xslStream = EingangsbestaetigungReport.class.getResourceAsStream("/de/drariren/gcf/csl/versand/Eingangsbestaetigung.xsl")) {
			String xml = Eingangsbestaetigung.getXML(eingangsbestaetigung);
			StreamSource xmlSource = new StreamSource(new StringReader(xml));

			// XML nach HTML umwandeln
			StringWriter htmlOut = new StringWriter();
			TransformerFactory tf = TransformerFactory.newInstance();

			SecurityUtils.protectFactoryAgainstXXE(tf);

			Transformer transformer = tf.newTransformer(new StreamSource(xslStream));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The result is kept in memory rather than written straight to the file, because it
			// still has to pass through HtmlStringFilter.
			transformer.transform(xmlSource, new StreamResult(htmlOut));
			htmlOut.close();

			// html umcodieren

			String html = HtmlStringFilter.doFilter(htmlOut.toString());
			// Written as UTF-8; Files.newBufferedWriter with no options creates the file or
			// truncates an existing one.
			try (BufferedWriter bw = Files.newBufferedWriter(htmlFile.toPath(), StandardCharsets.UTF_8)) {
				bw.write(html);
			}
		}
		catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * Daten in pdf konvertieren und als pdf speichern.
	 *
	 * @param file
	 */
	public void setPdfEingangsbestaetigung(File file)
	{
		log.info("");
		String source = "/de/drariren/gcf/csl/versand/EingangsbestaetigungPdf.xsl";

		try (InputStream xsltFile = Eingangsbestaetigung.class.getResourceAsStream(source)) {

			String xml = Eingangsbestaetigung.getXML(eingangsbestaetigung);
			StreamSource xmlSource = new StreamSource(new StringReader(xml));

			// Step 1: Construct a FopFactory by specifying a reference to the configuration file
			FopFactory fopFactory;

			final String fopBaseConfig = "fop_conf.xml";
			// The relative name is resolved against PruefvermerkReport's package, not this class's
			// package. The parser resolves references inside the configuration against the
			// jarprotocol base URI through JARResourceResolver. A new FopFactory is built on every
			// call.
			try (InputStream cfgStream = PruefvermerkReport.class.getResourceAsStream(fopBaseConfig)) {
				// Setup FopFactory
				FopConfParser fopConfParser = new FopConfParser(cfgStream, new URI("jarprotocol:/"), new JARResourceResolver());

				FopFactoryBuilder fopFactoryBuilder = fopConfParser.getFopFactoryBuilder();
				fopFactory = fopFactoryBuilder.build();
			}
			catch (Exception ex) {
				// Adds the configuration file name to the error. The outer catch logs it, and
				// because the output stream has not been opened yet, no PDF file is created.
				throw new Exception("Cannot load or parse FOP configuration from '" + fopBaseConfig + "'!", ex);
			}

			// Step 2: Setup output
			// Step 3: Construct fop with desired output format
			// Step 4: Setup JAXP using the XSL stylesheet

			// PDF-konvertierung
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
			// Makes FOP produce a tagged PDF, which matches the PDF/UA and PDF/A level A
			// identifiers that setXMPMetadata declares later.
			foUserAgent.setAccessibility(true);
			// FileOutputStream creates or truncates the target. The 32768-byte buffer is flushed
			// and closed when this block ends, and that must happen before setXMPMetadata reopens
			// the file.
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 32768)) {

				Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);

				TransformerFactory factory = TransformerFactory.newInstance();

				SecurityUtils.protectFactoryAgainstXXE(factory);

				// Unlike the HTML path, the XSLT output is never serialized to text; SAXResult
				// passes each generated FO event straight to FOP's handler, which writes PDF bytes
				// to out.
				Transformer transformer = factory.newTransformer(new StreamSource(xsltFile));

				// Step 5: Make sure the XSL transformation's result is piped through to FOP
				Result result = new SAXResult(fop.getDefaultHandler());

				// Step 6: Start XSLT transformation and FOP processing
				transformer.transform(xmlSource, result);
			}

			// Runs only after the PDF stream above is closed, because it loads the finished file
			// and saves it back in place. If rendering threw, this step is skipped.
			setXMPMetadata(file);
		}
		catch (Exception ex) {
			log.error("", ex);
		}

	}

	/**
	 * Schreibt die Metadaten in eine PDF-Datei.
	 *
	 * @param file
	 */
	private void setXMPMetadata(File file)
	{
		// Reopens the PDF that FOP wrote. It sets catalog language and viewer preferences, fills
		// the document information, builds XMP declaring PDF/A-2 level A and PDF/UA-1, and saves
		// over the same file. Any failure is only logged.
		try (PDDocument doc = PDDocument.load(file)) {

			// Erzeuge eine Instanz der XMPMetadata
			XMPMetadata xmp = XMPMetadata.createXMPMetadata();

			// lang attribut setzen
			PDDocumentCatalog catalog = doc.getDocumentCatalog();
			catalog.setLanguage("German");

			// Setzt die ViewerPreferences
			catalog.setViewerPreferences(new PDViewerPreferences(new COSDictionary()));
			// DisplayDocTitle makes viewers show the title set further down instead of the file
			// name.
			catalog.getViewerPreferences().setDisplayDocTitle(true);
			catalog.getCOSObject().setString(COSName.LANG, "DE");

			String pdfaSchema = "pdfaSchema";
			String pdfaProperty = "pdfaProperty";
			String pdfuaid = "pdfuaid";
			String pdfaid = "pdfaid";

			// Erstelle das PDF/A-Extension-Schema mit den Namespaces für PDF/UA
			xmp.createAndAddPDFAExtensionSchemaWithDefaultNS();
			// pdfuaid is not one of the predefined schemas, so its namespace and its part property
			// are described in the PDF/A extension schema. These four prefixes name the namespaces
			// that this description uses.
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfa/ns/schema#", pdfaSchema);
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfa/ns/property#", pdfaProperty);
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfa/ns/id/", pdfaid);
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfua/ns/id/", pdfuaid);

			// <rdf:li rdf:parseType="Resource">
			// <pdfaSchema:schema>PDF/UA UA ID Schema</pdfaSchema:schema><pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>
			// <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix><pdfaSchema:property>
			XMPSchema uaSchema = new XMPSchema(XMPMetadata.createXMPMetadata(), pdfaSchema, pdfaSchema, pdfaSchema);
			// These values must match the prefix and namespace passed to createAndAddDefaultSchema
			// below; otherwise the declared schema and the schema actually used would differ.
			uaSchema.setTextPropertyValue("schema", "PDF/UA UA ID Schema");
			uaSchema.setTextPropertyValue("namespaceURI", "http://www.aiim.org/pdfua/ns/id/");
			uaSchema.setTextPropertyValue("prefix", pdfuaid);

			// <rdf:Seq>
			// <rdf:li rdf:parseType="Resource">
			// <pdfaProperty:name>part</pdfaProperty:name>
			// <pdfaProperty:valueType>Integer</pdfaProperty:valueType>
			// <pdfaProperty:category>internal</pdfaProperty:category>
			// <pdfaProperty:description>Part of PDF/UA standard</pdfaProperty:description>
			// </rdf:li>
			XMPSchema uaProp = new XMPSchema(XMPMetadata.createXMPMetadata(), pdfaProperty, pdfaProperty, pdfaProperty);
			// Declares part as an internal Integer, so the text value "1" written below must parse
			// as an integer.
			uaProp.setTextPropertyValue("name", "part");
			uaProp.setTextPropertyValue("valueType", "Integer");
			uaProp.setTextPropertyValue("category", "internal");
			uaProp.setTextPropertyValue("description", "Part of PDF/UA standard");

			// The property goes into the schema's property sequence, and the schema then goes into
			// the extension schema's schemas bag.
			uaSchema.addUnqualifiedSequenceValue("property", uaProp);
			xmp.getPDFExtensionSchema().addBagValue("schemas", uaSchema);

			// PDF/A-2
			PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
			// Part 2 together with conformance A identifies the file as PDF/A-2a.
			id.setPart(2);

			// Konformitätsstufe A
			id.setConformance("A");

			// <pdfuaid:part>1 in a schema of its own
			XMPSchema uaId = xmp.createAndAddDefaultSchema(pdfuaid, "http://www.aiim.org/pdfua/ns/id/");
			uaId.setTextPropertyValue("part", "1");

			// <dc:title>, <dc:creator>, <dc:date>
			String title = res.getString("title");
			// A missing bundle key throws MissingResourceException; the catch below logs it, and
			// the file is not saved.
			DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
			dc.setTitle(title);
			dc.addCreator(res.getString("creator"));
			dc.addDate(Calendar.getInstance());

			// <pdf:CreationDate>
			Calendar cal = Calendar.getInstance();
			PDDocumentInformation info = doc.getDocumentInformation();
			// One Calendar is reused, so the creation and modification dates are identical. The
			// dc:date above comes from a separate, slightly earlier Calendar.
			info.setCreationDate(cal);
			info.setModificationDate(cal);

			info.setAuthor("EGVP");

			// <pdf:Producer>abc
			info.setProducer(res.getString("creator"));

			// <xmp:CreatorTool>abc
			info.setCreator("EGVP");

			// Titel und Betreff setzen
			info.setTitle(title);
			info.setSubject(title);

			// Serialisiere die XMPMetadata
			XmpSerializer serializer = new XmpSerializer();
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				// The third argument wraps the serialized XMP in an xpacket.
				serializer.serialize(xmp, baos, true);

				// Speichere Metadata im PDMetadata-Objekt
				PDMetadata metadata = new PDMetadata(doc);
				// The bytes become a metadata stream belonging to doc and are attached to the
				// catalog. The whole document is then written over the file it was loaded from.
				metadata.importXMPMetadata(baos.toByteArray());

				// Setze die Metadata im PDCatalog
				catalog.setMetadata(metadata);
				// Save the PDF changes to file
				doc.save(file);
			}
		}
		catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * A null key yields an empty string; an unknown key makes ResourceBundle.getString throw
	 * MissingResourceException.
	 */
	public static String getString(String value)
	{
		return value == null ? "" : res.getString(value);
	}
}
