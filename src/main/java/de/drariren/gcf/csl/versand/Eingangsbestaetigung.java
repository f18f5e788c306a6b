/*
 * JAXB model of an Eingangsbestaetigung receipt and its XML serialisation. Callers fill in the
 * timestamps, either as preformatted strings or as Dates rendered as "dd.MM.yyyy, HH:mm:ss", plus
 * the transfer route, message, sender, recipient and documents. getXML then returns formatted XML,
 * or setXML writes it to a file with a schema location. Elements follow the propOrder sequence,
 * and the version is an attribute of the root element. The document list rejects exact-name
 * repeats and is re-sorted by case-insensitive file name on every add.
 */
package de.drariren.gcf.csl.versand;

import de.drariren.gcf.csl.pruefvermerk.Visitenkarte;
import de.drariren.gcf.csl.vhn.Uebermittlungsweg;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@XmlRootElement(name = "Eingangsbestaetigung")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "erstellungszeitpunkt", "eingangszeitpunkt", "abholzeitpunkt",
						"uebermittlungsweg", "osciManager", "nachrichtenkennzeichen", "nachricht",
						"absender", "empfaenger", "dokumenten" })
public class Eingangsbestaetigung
{

	@XmlAttribute(name = "eingangsbestaetigungVersion")
	private String version = "1";

	@XmlElement(name = "Erstellungszeitpunkt")
	private String erstellungszeitpunkt;

	@XmlElement(name = "Eingangszeitpunkt")
	private String eingangszeitpunkt;

	@XmlElement(name = "Abholzeitpunkt")
	private String abholzeitpunkt = EingangsbestaetigungReport.getString("abholzeitpunkt");

	// Excluded from field mapping; the annotated getter supplies the Uebermittlungsweg element as
	// a string instead.
	@XmlTransient
	private Uebermittlungsweg uebermittlungsweg;

	@XmlElement(name = "Nachrichtenkennzeichen")
	private String nachrichtenkennzeichen;

	@XmlElement(name = "OsciManager")
	private String osciManager;

	@XmlElement(name = "Nachricht")
	private Nachricht nachricht;

	@XmlElement(name = "Absender")
	private Visitenkarte absender;

	@XmlElement(name = "Empfaenger")
	private Visitenkarte empfaenger;

	@XmlElement(name = "Dokument")
	private List<Dokument> dokumenten = new ArrayList<>();


	public String getErstellungszeitpunkt()
	{
		return erstellungszeitpunkt;
	}


	public void setErstellungszeitpunkt(Date datum)
	{
		// A new formatter is made on each call and uses the JVM default time zone and locale; day
		// and month are two digits, and hours run 00 to 23.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
		this.erstellungszeitpunkt = sdf.format(datum);
	}


	public void setErstellungszeitpunkt(String erstellungszeitpunkt)
	{
		this.erstellungszeitpunkt = erstellungszeitpunkt;
	}


	public String getEingangszeitpunkt()
	{
		return eingangszeitpunkt;
	}


	public void setEingangszeitpunkt(String eingangszeitpunkt)
	{
		this.eingangszeitpunkt = eingangszeitpunkt;
	}


	public void setEingangszeitpunkt(Date datum)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
		this.eingangszeitpunkt = sdf.format(datum);
	}


	public String getAbholzeitpunkt()
	{
		return abholzeitpunkt;
	}


	public void setAbholzeitpunkt(String abholzeitpunkt)
	{
		this.abholzeitpunkt = abholzeitpunkt;
	}


	public void setAbholzeitpunkt(Date datum)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
		this.abholzeitpunkt = sdf.format(datum);
	}


	@XmlElement(name = "Uebermittlungsweg")
	public String getUebermittlungsweg()
	{
		if (uebermittlungsweg != null)
		{
			// An unset route serialises as an empty element rather than being omitted.
			return uebermittlungsweg.getForPdfOrXml();
		}

		return "";
	}


	public void setUebermittlungsweg(Uebermittlungsweg uebermittlungsweg)
	{
		this.uebermittlungsweg = uebermittlungsweg;
	}


	public String getOsciManager()
	{
		return osciManager;
	}


	public void setOsciManager(String osciManager)
	{
		this.osciManager = osciManager;
	}


	public String getNachrichtenkennzeichen()
	{
		return nachrichtenkennzeichen;
	}


	public void setNachrichtenkennzeichen(String nachrichtenkennzeichen)
	{
		this.nachrichtenkennzeichen = nachrichtenkennzeichen;
	}


	public Nachricht getNachricht()
	{
		// A missing message yields a fresh Nachricht that is not stored, so changes made on it are
		// lost.
		return nachricht == null
				? new Nachricht()
				: nachricht;
	}


	public void setNachricht(Nachricht nachricht)
	{
		this.nachricht = nachricht;
	}


	public Visitenkarte getAbsender()
	{
		return absender;
	}


	public void setAbsender(Visitenkarte absender)
	{
		this.absender = absender;
	}


	public Visitenkarte getEmpfaenger()
	{
		return empfaenger;
	}


	public void setEmpfaenger(Visitenkarte empfaenger)
	{
		this.empfaenger = empfaenger;
	}


	public List<Dokument> getDokumenten()
	{
		return dokumenten;
	}


	// The given list is used as it is; later addDokument calls extend and sort it in place.
	public void setDokumenten(List<Dokument> dokumenten)
	{
		this.dokumenten = dokumenten;
	}


	public void addDokument(Dokument dokument)
	{
		// Only a document whose name has no exact match is added; the whole list is then sorted,
		// so the order holds even after setDokumenten supplied an unsorted list.
		if (checkDuplicate(dokument))
		{
			this.dokumenten.add(dokument);
			Collections.sort(dokumenten);
		}
	}


	private boolean checkDuplicate(Dokument dok)
	{
		for (Dokument d : dokumenten)
		{
			// This is an exact, case-sensitive match, unlike Dokument.equals, so "a.pdf" and
			// "A.pdf" are both kept.
			if (d.getDateiName()
				 .equals(dok.getDateiName()))
			{
				return false;
			}
		}
		return true;
	}


	public static String getXML(Object object) throws JAXBException
	{
		log.info("");
		// The context is built on each call from this class only, so the object is expected to be
		// an Eingangsbestaetigung for the marshaller to know its root element.
		JAXBContext context = JAXBContext.newInstance(Eingangsbestaetigung.class);
		Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter writer = new StringWriter();
		m.marshal(object, writer);
		return writer.toString();
	}


	public static void setXML(Object object, File file) throws JAXBException, IOException
	{
		JAXBContext context = JAXBContext.newInstance(Eingangsbestaetigung.class);
		Marshaller m = context.createMarshaller();
		// Names the schema without a namespace; try-with-resources closes the stream even if
		// marshal throws, and an existing file is overwritten.
		m.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "eingangsbestaetigung.xsd");
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			m.marshal(object, fos);
		}
	}

}
