/*
 * Collects a JAXB-bound verification record for a received message (timestamps, sender, recipient,
 * message data, container signature, documents) and writes it as a DOM, a string or a file.
 * Callers fill it through setters and addDokument. setNichtImVHN must run before the documents are
 * added, because the name list is only consulted inside addDokument. Fields marked XmlTransient
 * feed accessors only, and the transmission route reaches the XML through its string getter.
 * Several getters return empty objects or strings instead of null.
 */
package de.drariren.gcf.csl.pruefvermerk;

import de.drariren.gcf.csl.vhn.Uebermittlungsweg;
import de.drariren.gcf.csl.xml.XML;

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
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@XmlRootElement(name = "Pruefvermerk")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"erstellungszeitpunkt", "uebermittlungsweg", "eingangszeitpunkt", "nachrichtenkennzeichen",
    "nachricht", "absender", "empfaenger", "containerSignatur", "dokumenten", "nurImVHN"})
public class Pruefvermerk {

    // Written as the pruefvermerkVersion attribute and fixed at "1", since no setter exists for
    // it.
    @XmlAttribute(name = "pruefvermerkVersion")
    private String version = "1";

    // Stored as text because setErstellungszeitpunkt formats the Date on entry.
    @Getter
    @XmlElement(name = "Erstellungszeitpunkt")
    private String erstellungszeitpunkt;

    @Getter
    @XmlElement(name = "Eingangszeitpunkt")
    private String eingangszeitpunkt;

    @Setter
    @XmlElement(name = "Nachrichtenkennzeichen")
    private String nachrichtenkennzeichen;

    @Setter
    @XmlElement(name = "Nachricht")
    private Nachricht nachricht;

    @Setter
    @XmlElement(name = "Absender")
    private Visitenkarte absender;

    @Getter
    @Setter
    @XmlElement(name = "Empfaenger")
    private Visitenkarte empfaenger;

    @Getter
    @Setter
    @XmlElement(name = "Dokument")
    private List<Dokument> dokumenten = new ArrayList<>();

    @Setter
    @Getter
    @XmlElement(name = "ContainerSignatur")
    private ContainerSignatur containerSignatur;

    // Excluded from field binding; the XML gets the value from getUebermittlungsweg, which
    // propOrder lists under this name.
    @Setter
    @XmlTransient
    private Uebermittlungsweg uebermittlungsweg;

    @Setter
    @XmlTransient
    private boolean deMailMitAbsenderbestaetigung = false;

    // When null, the element is left out of the XML entirely.
    @Getter
    @Setter
    @XmlElement(name = "nurImVHN")
    private Boolean nurImVHN = null;

    // File names parsed by setNichtImVHN. The default is an empty immutable list, so no document
    // is flagged until that setter runs.
    @XmlTransient
    private List<String> nichtImVHN = Collections.emptyList();

    // A document whose name is already present is not stored; its signers are copied onto every
    // stored document with equal Inhaltsdaten. For example, a second "a.pdf" with the same content
    // and signer S adds S to the stored "a.pdf". If the content differs, it is neither stored nor
    // merged.
    public void addDokument(Dokument dokument) {
        if (nichtImVHN.contains(dokument.getDateiName())) {
            dokument.setNichtImVHN(Boolean.TRUE);
        }
        // checkDuplicate liefert false, wenn der Dateiname bereits vorhanden ist
        if(!checkDuplicate(dokument))
        {
            dokumenten.forEach(d -> { //signatur von gleichen Anlage übernehmen
                if (d.getInhaltsdaten().equals(dokument.getInhaltsdaten())) {
                    dokument.getSignaturList().forEach(d::addSigner);
                }
            });
        } else {
            dokumenten.add(dokument);
        }
        // Resorting after each insert keeps the list in Dokument's natural order, so Dokument must
        // be Comparable.
        Collections.sort(dokumenten);
    }

    // Nests dokument under the first top-level document that matches zipDokument by name or by
    // content. Only the top level is searched, and if nothing matches, dokument is dropped without
    // notice.
    public void addDokumentIntoZip(Dokument zipDokument, Dokument dokument) {
        for (Dokument d : dokumenten) {
            if (d.getDateiName().equals(zipDokument.getDateiName())
                || d.getInhaltsdaten().equals(zipDokument.getInhaltsdaten())) {
                d.addDokument(dokument);
                return;
            }
        }
    }


    public void setNichtImVHN(String nichtImVHNText) {
        if(nichtImVHNText == null){
            nichtImVHN = Collections.emptyList();
            return;
        }

        // The delimiter is ";", and empty tokens are skipped: "a.pdf;;b.xml" gives [a.pdf, b.xml].
        // Tokens are not trimmed, so " b.xml" would never match a file name.
        StringTokenizer t = new StringTokenizer(nichtImVHNText, ";", false);
        nichtImVHN = Collections.list(t).stream()
            .map(String.class::cast)
            .toList();
    }

    @XmlElement(name = "Uebermittlungsweg")
    public String getUebermittlungsweg() {
        // Falls back to an empty string so the element is still written when no route is set.
        if (uebermittlungsweg != null) {
            return uebermittlungsweg.getForPdfOrXml();
        }
        return "";
    }

    public void setErstellungszeitpunkt(Date erstellungszeitpunkt) {
        // Uses the JVM default time zone and locale, with the zone abbreviation appended after the
        // time.
        this.erstellungszeitpunkt = new SimpleDateFormat(
            "dd.MM.yyyy, HH:mm:ss z").format(erstellungszeitpunkt);
    }

    // This overload keeps already formatted text unchanged.
    public void setEingangszeitpunkt(String eingangszeitpunkt) {
        this.eingangszeitpunkt = eingangszeitpunkt;
    }

    public void setEingangszeitpunkt(Date eingangszeitpunkt) {
        this.eingangszeitpunkt = new SimpleDateFormat(
            "dd.MM.yyyy, HH:mm:ss z").format(eingangszeitpunkt);
    }

    public Visitenkarte getAbsender() {
        // A fresh empty object is returned when the field is unset, so changes made to it are not
        // kept.
        return absender == null ? new Visitenkarte() : absender;
    }

    public Nachricht getNachricht() {
        return nachricht == null ? new Nachricht() : nachricht;
    }

    public String getNachrichtenkennzeichen() {
        return nachrichtenkennzeichen == null ? "" : nachrichtenkennzeichen;
    }

    public boolean isDeMailNachricht(){
        return UebermittlungswegUtil.isDeMail(this.uebermittlungsweg);
    }

    public String getDeMailMitAbsenderbestaetigung(){
        // Display text, not a boolean, for use in rendered output.
        return this.deMailMitAbsenderbestaetigung ? "Ja" : "Nein";
    }

    // Any failure is logged and null is returned, so callers must check for null. A new
    // JAXBContext is built on each call.
    public org.w3c.dom.Document getDocument() {
        try {
            org.w3c.dom.Document document = XML.createDocument();
            JAXBContext context = JAXBContext.newInstance(Pruefvermerk.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(this, document);
            return document;

        } catch (Exception ex) {
            log.error("", ex);
        }
        return null;
    }

    // The context knows only Pruefvermerk and the types it reaches, so an object of any other type
    // causes a JAXBException.
    public static String getXML(Object object) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(Pruefvermerk.class);
        Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter writer = new StringWriter();
        m.marshal(object, writer);
        return writer.toString();
    }

    public static void setXML(Object object, File file) throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(Pruefvermerk.class);
        Marshaller m = context.createMarshaller();
        // The output names pruefvermerk.xsd as its schema without a namespace. An existing file is
        // overwritten, and try-with-resources closes the stream even if marshalling throws.
        m.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "pruefvermerk.xsd");
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
            m.marshal(object, fos);
        }
    }

    private boolean checkDuplicate(Dokument dok) {
        for (Dokument d : dokumenten) {
            // File names are compared exactly, case-sensitive, and only against top-level
            // documents.
            if (d.getDateiName().equals(dok.getDateiName())) {
                return false;
            }
        }
        return true;
    }
}
