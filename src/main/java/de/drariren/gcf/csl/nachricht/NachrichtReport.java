/*
 * Renders a message into a tagged PDF or an HTML file, starting from the XML string that
 * Nachricht.getXML returns. For PDF, an XSLT stylesheet turns that XML into XSL-FO, and Apache FOP
 * renders it straight into the target file. setXMPMetadata then reloads the file with PDFBox, adds
 * language, viewer settings, PDF/A-2a and PDF/UA-1 XMP metadata and info entries, and saves it in
 * place. For HTML, a second stylesheet writes into memory, and the result is filtered and written
 * as UTF-8. Failures are logged and swallowed, so callers get no signal.
 */
package de.drariren.gcf.csl.nachricht;

import de.drariren.gcf.csl.html.HtmlStringFilter;
import de.drariren.gcf.csl.pruefvermerk.JARResourceResolver;
import de.drariren.gcf.csl.pruefvermerk.PruefvermerkReport;
import de.drariren.utils.secutils.SecurityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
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
public class NachrichtReport
{
	/**
	 * Loaded once at class initialisation by this class's qualified name; setXMPMetadata reads its
	 * title and creator keys.
	 */
	private static final ResourceBundle res = ResourceBundle.getBundle(NachrichtReport.class.getName());

	private NachrichtReport()
	{
	}

	public static String getString(String key)
	{
		// A null key yields an empty string, while an unknown key throws MissingResourceException
		// instead of returning a default.
		return key == null ? "" : res.getString(key);
	}

	public static void setPdf(Nachricht nachricht, File file)
	{
		log.info("");
		var xslFile = "/de/drariren/gcf/csl/nachricht/nachricht_pdf.xsl";
		try (var xsltFile = Nachricht.class.getResourceAsStream(xslFile))
		{

			String xml = Nachricht.getXML(nachricht);
			Source xmlSource = new StreamSource(new StringReader(xml));

			var fopBaseConfig = "fop_conf.xml";
			FopFactory fopFactory;
			// The name is relative, so Class.getResourceAsStream looks in the package of
			// PruefvermerkReport, not in the package of this class.
			try (var cfgStream = PruefvermerkReport.class.getResourceAsStream(fopBaseConfig))
			{
				// Relative URIs in the configuration resolve against jarprotocol:/.
				// JARResourceResolver turns them into a classpath lookup after dropping the
				// leading slash.
				FopConfParser fopConfParser = new FopConfParser(cfgStream, new URI("jarprotocol:/"),
																new JARResourceResolver());
				FopFactoryBuilder fopFactoryBuilder = fopConfParser.getFopFactoryBuilder();
				fopFactory = fopFactoryBuilder.build();
			}
			catch (Exception ex)
			{
				// The target file has not been opened yet, so a configuration failure leaves it
				// untouched.
				throw new Exception("Cannot load or parse FOP configuration from '" + fopBaseConfig
									+ "'!", ex);
			}

			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
			foUserAgent.setAccessibility(true);

			// Opening the stream creates or truncates the target. The try block closes the stream
			// and flushes the 32 KB buffer before setXMPMetadata reloads the same file, so this
			// order must be kept.
			try (var out = new BufferedOutputStream(new FileOutputStream(file), 32768))
			{
				Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);

				TransformerFactory factory = TransformerFactory.newInstance();
				SecurityUtils.protectFactoryAgainstXXE(factory);
				Transformer transformer = factory.newTransformer(new StreamSource(xsltFile));

				// FOP receives the transformation output directly as SAX events, with no FO
				// document stored in between.
				Result result = new SAXResult(fop.getDefaultHandler());
				transformer.transform(xmlSource, result);
			}

			// Reached only when rendering succeeded; an earlier exception leaves the raw FOP
			// output on disk, possibly incomplete.
			setXMPMetadata(file, nachricht);
		}
		catch (Exception ex)
		{
			log.error("", ex);
		}
	}

	public static void setHtml(Nachricht nachricht, File htmlFile)
	{
		log.info("");
		try (var xsl = NachrichtReport.class.getResourceAsStream("/de/drariren/gcf/csl/nachricht/nachricht_html.xsl"))
		{
			String xml = Nachricht.getXML(nachricht);
			Source xmlSource = new StreamSource(new StringReader(xml));

			StringWriter htmlOut = new StringWriter();

			TransformerFactory factory = TransformerFactory.newInstance();
			SecurityUtils.protectFactoryAgainstXXE(factory);
			Transformer transformer = factory.newTransformer(new StreamSource(xsl));

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(xmlSource, new StreamResult(htmlOut));
			htmlOut.close();

			// The target is opened only after transformation and filtering, so a failure up to
			// here leaves an existing file unchanged.
			String html = HtmlStringFilter.doFilter(htmlOut.toString());
			try (var bw = Files.newBufferedWriter(htmlFile.toPath(), StandardCharsets.UTF_8))
			{
				bw.write(html);
			}
		}
		catch (Exception ex)
		{
			log.error("", ex);
		}
	}

	private static void setXMPMetadata(File file, Nachricht nachricht)
	{
		try (var doc = PDDocument.load(file))
		{
			XMPMetadata xmp = XMPMetadata.createXMPMetadata();

			PDDocumentCatalog catalog = doc.getDocumentCatalog();
			// setLanguage writes the catalog's Lang entry, and the setString call below overwrites
			// that same entry, so "DE" is the value that remains.
			catalog.setLanguage("German");
			// Replaces any viewer preferences that FOP wrote; DisplayDocTitle makes viewers show
			// the title set below instead of the file name.
			catalog.setViewerPreferences(new PDViewerPreferences(new COSDictionary()));
			catalog.getViewerPreferences().setDisplayDocTitle(true);
			catalog.getCOSObject().setString(COSName.LANG, "DE");

			var pdfaSchema = "pdfaSchema";
			var pdfaProperty = "pdfaProperty";
			var pdfuaid = "pdfuaid";
			var pdfaid = "pdfaid";
			xmp.createAndAddPDFAExtensionSchemaWithDefaultNS();
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfa/ns/schema#", pdfaSchema);
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfa/ns/property#", pdfaProperty);
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfa/ns/id/", pdfaid);
			xmp.getPDFExtensionSchema().addNamespace("http://www.aiim.org/pdfua/ns/id/", pdfuaid);

			// The pdfuaid schema description and its single part property are built on throwaway
			// XMPMetadata instances. They enter the output only through the schemas bag of the
			// extension schema.
			XMPSchema uaSchema = new XMPSchema(XMPMetadata.createXMPMetadata(), pdfaSchema, pdfaSchema, pdfaSchema);
			uaSchema.setTextPropertyValue("schema", "PDF/UA UA ID Schema");
			uaSchema.setTextPropertyValue("namespaceURI", "http://www.aiim.org/pdfua/ns/id/");
			uaSchema.setTextPropertyValue("prefix", pdfuaid);

			XMPSchema uaProp = new XMPSchema(XMPMetadata.createXMPMetadata(), pdfaProperty, pdfaProperty, pdfaProperty);
			uaProp.setTextPropertyValue("name", "part");
			uaProp.setTextPropertyValue("valueType", "Integer");
			uaProp.setTextPropertyValue("category", "internal");
			uaProp.setTextPropertyValue("description", "Part of PDF/UA standard");
			uaSchema.addUnqualifiedSequenceValue("property", uaProp);
			xmp.getPDFExtensionSchema().addBagValue("schemas", uaSchema);

			// Part 2 with conformance A declares the file as PDF/A-2a.
			PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
			id.setPart(2);
			id.setConformance("A");
			// Writes the PDF/UA part number 1 in a pdfuaid schema of its own.
			XMPSchema uaId = xmp.createAndAddDefaultSchema(pdfuaid, "http://www.aiim.org/pdfua/ns/id/");
			uaId.setTextPropertyValue("part", "1");

			// A missing title or creator key throws MissingResourceException; the catch only logs
			// it, and the file keeps FOP's metadata.
			String title = res.getString("title");

			DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
			dc.setTitle(title);
			dc.addCreator(res.getString("creator"));
			dc.addDate(Calendar.getInstance());

			Calendar cal = Calendar.getInstance();

			PDDocumentInformation info = doc.getDocumentInformation();
			info.setCreationDate(cal);
			info.setModificationDate(cal);
			info.setAuthor(res.getString("creator"));
			info.setProducer(res.getString("creator"));
			info.setCreator(res.getString("creator"));
			info.setTitle(title);
			info.setSubject(title);

			info.setCustomMetadataValue("Betreff", nachricht.getBetreff());
			info.setCustomMetadataValue("Text", nachricht.getText());

			XmpSerializer serializer = new XmpSerializer();
			try (var baos = new ByteArrayOutputStream())
			{
				// Passing true wraps the serialised packet in xpacket processing instructions.
				serializer.serialize(xmp, baos, true);
				PDMetadata metadata = new PDMetadata(doc);
				metadata.importXMPMetadata(baos.toByteArray());
				catalog.setMetadata(metadata);
				doc.save(file);
			}
		}
		catch (Exception ex)
		{
			log.error("", ex);
		}
	}
}
