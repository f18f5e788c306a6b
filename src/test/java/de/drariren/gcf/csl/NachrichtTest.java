/*
 * Reads three record classes that share the simple name Nachricht, from the versand, pruefvermerk
 * and metadatacontainer packages, through each one's static getObjectFromDocument. Each document
 * is parsed from a small XML string, and the test checks the values taken from the child elements
 * of the root.
 */
package de.drariren.gcf.csl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The message records of the confirmations, of the verification record and of the metadata
 * container, read from a document.
 */
class NachrichtTest
{
	/**
	 * The string is parsed as UTF-8 bytes with a default factory, which is not namespace aware.
	 */
	private static Document parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void recordsAreReadFromTheRootElementOfTheDocument() throws Exception
	{
		// Fully qualified names are needed because all three classes are named Nachricht.
		de.drariren.gcf.csl.versand.Nachricht versand = de.drariren.gcf.csl.versand.Nachricht.getObjectFromDocument(
				parse("<Nachricht><Nachrichtentyp>Schriftsatz</Nachrichtentyp><Betreff>Klage</Betreff>"
						+ "<AbsenderAktenzeichen>AZ 1/24</AbsenderAktenzeichen></Nachricht>"));
		de.drariren.gcf.csl.pruefvermerk.Nachricht pruefvermerk = de.drariren.gcf.csl.pruefvermerk.Nachricht
				.getObjectFromDocument(parse("<Nachricht><AbsenderAktenzeichen>AZ 1/24</AbsenderAktenzeichen>"
						+ "<EmpfaengerAktenzeichen>B 7</EmpfaengerAktenzeichen></Nachricht>"));
		de.drariren.gcf.csl.metadatacontainer.Nachricht container = de.drariren.gcf.csl.metadatacontainer.Nachricht
				.getObjectFromDocument(parse("<Nachricht><Freitext>Bitte bestaetigen</Freitext></Nachricht>"));

		assertEquals("Schriftsatz", versand.getNachrichtentyp());
		assertEquals("Klage", versand.getBetreff());
		assertEquals("AZ 1/24", versand.getAbsenderAktenzeichen());
		assertEquals("AZ 1/24", pruefvermerk.getAbsenderAktenzeichen());
		assertEquals("B 7", pruefvermerk.getEmpfaengerAktenzeichen());
		// The element is Freitext, but this class's getter is getFreiText.
		assertEquals("Bitte bestaetigen", container.getFreiText());
	}
}
