package de.drariren.gcf.csl.vhn;

import de.drariren.gcf.csl.xml.XML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ResourceBundle;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;

/**
 * Repraesetiert eine VHN
 * 
 */
@Slf4j
@XmlRootElement(name = "VHN")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{ "fachlich", "technisch"})
public class Vhn
{

  /**
   * The {@link ResourceBundle}
   */
  private static final ResourceBundle res = ResourceBundle.getBundle(Vhn.class.getName());


  /**
   * Versionsangabe
   */
  @XmlAttribute(name = "Version")
  private String version = "2.0";

  /**
   * Enthaelt fachliche Daten und Hashwert der Nachricht
   */
  @XmlElement(name = "Fachlich")
  private Fachlich fachlich;

  /**
   * Enthaelt die technischen fuer die Identifizierung verantwortlichen Hersteller-Daten
   */
  @XmlElement(name = "Technisch")
  private Technisch technisch;

  /**
   * Returns the fachlich
   * 
   * @return the fachlich
   */
  public Fachlich getFachlich()
  {
    return fachlich;
  }

  /**
   * Sets the fachlich
   * 
   * @param fachlich the fachlich to set
   */
  public void setFachlich(Fachlich fachlich)
  {
    this.fachlich = fachlich;
  }

  /**
   * Returns the technisch
   * 
   * @return the technisch
   */
  public Technisch getTechnisch()
  {
    return technisch;
  }

  /**
   * Sets the technisch
   * 
   * @param technisch the technisch to set
   */
  public void setTechnisch(Technisch technisch)
  {
    this.technisch = technisch;
  }

  /**
   * The version
   * 
   * @return the version
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * The version
   * 
   * @param version the version to set
   */
  public void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * Liefert ein XML-Document basierend auf dem Objekt.
   * 
   * @return XML-Document
   */
  public Document getDocument()
  {
    try
    {
      Document document = XML.createDocument();
      JAXBContext context = JAXBContext.newInstance(Vhn.class);
      Marshaller m = context.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      // Marshals into the new DOM document, with VHN as the root element.
      m.marshal(this, document);
      return document;
    }
    catch ( Exception ex )
    {
      // Any failure is logged and gives null.
      log.error("", ex);
    }
    return null;
  }

  /**
   * Uebergibt eine Instanz eines Objektes und erhaelt einen XML-String fuer die Anzeige zurueck.
   * 
   * @param object das zu serialisierende Objekt
   * @return formatierter XML-String
   */
  public static String getXML(final Object object)
  {
    try
    {
      // The context knows Vhn and the types reachable from it. An object of an unrelated type
      // fails and gives null.
      JAXBContext context = JAXBContext.newInstance(Vhn.class);
      Marshaller m = context.createMarshaller();
      m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      StringWriter writer = new StringWriter();
      m.marshal(object, writer);
      return writer.toString();
    }
    catch ( JAXBException ex )
    {
      // Only JAXBException is caught, and it returns null without logging.
      return null;
    }
  }

  /**
   * Uebergibt eine Instanz eines Objektes. Das Objekt wird mittels JAXB serialisiert und in der uebergebenen Datei
   * gespeichert.
   * 
   * @param object
   *          the vhn object
   * @param file
   *          the file to save
   * @throws JAXBException
   * @throws IOException
   */
  public static void setXML(final Object object, final File file) throws JAXBException, IOException
  {
    JAXBContext context = JAXBContext.newInstance(Vhn.class);
    Marshaller m = context.createMarshaller();
    // Adds a noNamespaceSchemaLocation attribute pointing to vhn.xsd on the root element.
    m.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "vhn.xsd");
    m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    // UTF-8 is used both for the bytes and for the XML declaration.
    m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
    try ( FileOutputStream fos = new FileOutputStream(file) )
    {
      m.marshal(object, fos);
    }
  }

  /**
   * Lade die angegebene Datei und gebe eine Objektinstanz zurueck.
   * 
   * @param file
   *          the file to be loaded
   * @return the vhn object or null if an exception occured
   */
  public static Vhn getVhnObject(final File file)
  {
    // A null or missing file gives null without logging, the same result as a parse failure.
    if ( file == null || !file.exists() )
    {
      return null;
    }
    try ( InputStream is = new FileInputStream(file) )
    {
      JAXBContext jaxbContext = JAXBContext.newInstance(Vhn.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      // parse without DTDs and external entities
      XMLInputFactory xif = XMLInputFactory.newFactory();
      // External entities and DTDs are switched off on the StAX reader, so the file can neither
      // load other resources nor expand declared entities.
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      XMLStreamReader reader = xif.createXMLStreamReader(is);
      // The root element must be VHN. Any other root fails, is logged at info level and gives
      // null.
      return (Vhn)jaxbUnmarshaller.unmarshal(reader);
    }
    catch ( Exception ex )
    {
      log.info("", ex);
    }
    return null;
  }

  /**
   * Prueft, ob die VHN komplett ist und durchsucht zuerst {@link Fachlich} und {@link Technisch}.
   * 
   * @return 'true', wenn alle VHN-Daten gesetzt sind
   */
  public boolean isComplete()
  {
    // The null checks come first so the nested calls never see null. True only with a sender, a
    // secure-path value and at least one HerstellerInformation.
    return fachlich != null && technisch != null && fachlich.isComplete() && technisch.isComplete();
  }

  /**
   * Returns an InputStream to the XSL file named under the key 'xsl' in the resource bundle
   * @return the XSL as InputStream
   */
  public static InputStream getBCXSLAsStream()
  {
    // Throws MissingResourceException if the key "xsl" is missing. Gives null if no resource
    // exists at that path, and a path without a leading slash resolves relative to this package.
    return Vhn.class.getResourceAsStream(res.getString("xsl"));
  }

}
