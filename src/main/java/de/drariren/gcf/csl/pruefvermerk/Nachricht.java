package de.drariren.gcf.csl.pruefvermerk;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;

@Slf4j
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{
	"absenderAktenzeichen", "empfaengerAktenzeichen"
})
public class Nachricht
{
	@XmlElement(name = "AbsenderAktenzeichen")
	private String absenderAktenzeichen;

	@XmlElement(name = "EmpfaengerAktenzeichen")
	private String empfaengerAktenzeichen;

	/**
	 * @return the absenderAktenzeichen
	 */
	public String getAbsenderAktenzeichen()
	{
		return absenderAktenzeichen == null ? "" : absenderAktenzeichen;
	}

	/**
	 * @param absenderAktenzeichen the absenderAktenzeichen to set
	 */
	public void setAbsenderAktenzeichen(String absenderAktenzeichen)
	{
		// Setters turn null into an empty string, so the getters never return null.
		this.absenderAktenzeichen = absenderAktenzeichen == null ? "" : absenderAktenzeichen;
	}

	public String getEmpfaengerAktenzeichen()
	{
		return empfaengerAktenzeichen == null ? "" : empfaengerAktenzeichen;
	}

	public void setEmpfaengerAktenzeichen(String empfaengerAktenzeichen)
	{
		this.empfaengerAktenzeichen = empfaengerAktenzeichen == null ? "" : empfaengerAktenzeichen;
	}


	// Builds a new JAXBContext on every call. The root element is read as a record whatever its
	// name. Any failure is logged and returns null, so callers must check for null.
	public static Nachricht getObjectFromDocument(Document doc)
	{
		try
		{
			var jaxbContext = JAXBContext.newInstance(Nachricht.class);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			return unmarshaller.unmarshal(doc.getDocumentElement(), Nachricht.class).getValue();
		}
		catch (Exception ex)
		{
			log.error("", ex);
		}
		return null;
	}
}
