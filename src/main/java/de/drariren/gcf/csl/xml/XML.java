package de.drariren.gcf.csl.xml;

import de.drariren.utils.secutils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * operations for xml documents
 */
@Slf4j
public final class XML
{

  /**
   * Instantiates a new xML.
   */
  private XML()
  {
  }

  /**
   * Created once on first use and shared by every later builder.
   */
  private static DocumentBuilderFactory dbf;

  /**
   * Creates the DB with ns aware.
   *
   * @return the document builder
   */
  private static synchronized DocumentBuilder getDBWithNSAware()
  {
    // XXE protection is applied before the first builder is created, so every builder made from
    // this factory inherits it. Synchronized, as the factory is shared and not thread-safe.
    if (dbf == null)
    {
      dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      SecurityUtils.protectFactoryAgainstXXE(dbf);
    }
    try
    {
      return dbf.newDocumentBuilder();
    }
    catch (ParserConfigurationException ex)
    {
      log.error("", ex);
    }
    // A configuration failure is only logged; the public methods turn this null into their own
    // null return.
    return null;
  }


  /**
   * Copy xml to target file
   *
   * @param doc
   *          source document which will be copied
   * @param file
   *          destination file. The file will be overwritten
   */
  public static void toStream(Document doc, File file)
  {
    // Null arguments make this a silent no-op; the file is not created or touched.
    if (doc == null || file == null)
    {
      return;
    }
    // Opening the stream creates or truncates the file before the transform runs, so a transform
    // failure can leave it empty or partial. Errors are logged, not thrown.
    try (FileOutputStream fOut = new FileOutputStream(file))
    {
      Transformer copy = getTransformer();

      DOMSource ds = new DOMSource(doc);
      StreamResult rs = new StreamResult(fOut);

      copy.transform(ds, rs);
    }
    catch (TransformerException e)
    {
      log.error("Unable to transform", e);
    }
    catch (IOException e)
    {
      log.error("Unable to write file", e);
    }

  }

  /**
   * Return the contents of this document as a
   * Stream.
   *
   * @param doc
   *          source document which will be copied
   * @return the input stream
   */
  public static InputStream asStream(Document doc) throws TransformerException
  {
    // Unlike toStream, transform errors are thrown to the caller, and a null document fails with a
    // NullPointerException. The whole output is held in memory before the stream is returned.
    Transformer copy = getTransformer();

    // write text to OutputStream
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // convert DOM Document to InputStream
    DOMSource domSource = new DOMSource(doc.getDocumentElement());

    copy.transform(domSource, new StreamResult(baos));

    // and finally
    return new ByteArrayInputStream(baos.toByteArray());
  }

  /**
   * create a new empty document
   *
   * @return a new empty document or null if not able to create a document
   */
  public static Document createDocument()
  {
    DocumentBuilder docbuilder = getDBWithNSAware();
    if (docbuilder == null)
    {
      return null;
    }

    docbuilder.reset();
    return docbuilder.newDocument();
  }

  /**
   * Create a document from a stream.
   *
   * @param xml
   *          the file for the xml stream source
   * @return the document or null if no document builder could be created
   * @throws SAXException
   *           if an error occurs during the xml parsing
   * @throws IOException
   *           if a file access error occurs
   */
  public static Document fromStream(File xml) throws SAXException, IOException
  {
    // Null is returned only when no builder could be created; parse and read errors propagate to
    // the caller.
    DocumentBuilder docbuilder = getDBWithNSAware();
    if (docbuilder == null)
    {
      return null;
    }
    docbuilder.reset();
    return docbuilder.parse(xml);

  }

  /**
   * Create a document from a stream.
   *
   * @param xml
   *          the input stream
   * @return the document or null if no document builder could be created
   * @throws SAXException
   *           if an error occurs during the xml parsing
   * @throws IOException
   *           if a io error occurs
   */
  public static Document fromStream(InputStream xml) throws SAXException, IOException
  {
    DocumentBuilder docbuilder = getDBWithNSAware();
    if (docbuilder == null)
    {
      return null;
    }
    docbuilder.reset();
    return docbuilder.parse(xml);

  }

  /**
   * Gets the transformer.
   *
   * @return the transformer
   * @throws TransformerConfigurationException
   *           the transformer configuration exception
   */
  private static Transformer getTransformer() throws TransformerConfigurationException
  {
    // A new protected factory is built for each call. Output is indented, UTF-8 and always starts
    // with an XML declaration.
    TransformerFactory tf = TransformerFactory.newInstance();
    SecurityUtils.protectFactoryAgainstXXE(tf);
    Transformer copy = tf.newTransformer();
    copy.setOutputProperty(OutputKeys.INDENT, "yes");
    copy.setOutputProperty(OutputKeys.METHOD, "xml");
    copy.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    copy.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    return copy;
  }

}
