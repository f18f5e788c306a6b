/*
 * Carries the outcome of a validity check and an integrity check, each as a PruefergebnisCode,
 * plus a flag for changes made after signing. Lombok @Data generates the accessors, and JAXB
 * writes the fields as elements in the propOrder sequence.
 */
package de.drariren.gcf.csl.pruefvermerk;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"gueltigkeitspruefung","integritaetspruefung","aenderungNachSignaturanbringung"})
public class Pruefergebnis {

    @XmlElement(name = "Gueltigkeitspruefung")
    private PruefergebnisCode gueltigkeitspruefung;

    @XmlElement(name = "Integritaetspruefung")
    private PruefergebnisCode integritaetspruefung;

    // Left null, the flag is omitted from the XML, so "not checked" stays distinct from false.
    @XmlElement(name = "AenderungNachSignaturanbringung")
    private Boolean aenderungNachSignaturanbringung = null;

}
