/*
 * Models one checked document for a JAXB report: its display name, its extension, its qualified
 * signatures and any nested inner documents. The constructor or setDateiName fixes the name and
 * derives the format from it; signers, check codes and inner documents are added afterwards.
 * Marshalling reads the getters, and getSignaturList writes into the signatures' Pruefergebnis
 * objects as it does so. Inner documents stay unique by name and sorted, and display names break
 * long words by their rendered width.
 */
package de.drariren.gcf.csl.pruefvermerk;

import de.drariren.gcf.csl.Utils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{
	"anzeigename", "format", "nichtImVHN", "signaturList", "innereDokumentList"
})

public class Dokument implements Comparable<Dokument>
{
	@XmlTransient
	private String inhaltsdaten;

	@XmlElement(name = "Format")
	private String format;

	@XmlElement(name = "nichtImVHN")
	private Boolean nichtImVHN = null;

	// This is a HashSet, so equal signers collapse into one and the order of Signatur elements in
	// the output is not fixed.
	@XmlTransient
	private Set<Signatur> signaturList = new HashSet<>();

	@XmlTransient
	private Boolean aenderungNachSignaturanbringung = null;

	@XmlTransient
	PruefergebnisCode pruefergebnisCode = null;

	@XmlTransient
	private String dateiName;

	@XmlTransient
	private Signaturformat signaturformat;

	@XmlElement(name = "inneresDokument")
	private List<Dokument> innereDokumentList = new ArrayList<>();

	@XmlTransient
	private boolean istInnereDokument = false;

	public Dokument()
	{
	}

	// The raw name is kept as the content name and the encoded name as the file name. The format
	// is the extension, so "akte.pdf" gives "pdf" and a name without a dot gives "".
	public Dokument(String dateiName)
	{
		inhaltsdaten = dateiName;
		this.dateiName = Utils.getUTF8Encoded(dateiName);
		format = FilenameUtils.getExtension(this.dateiName);
	}

	public String getInhaltsdaten()
	{
		return inhaltsdaten == null ? dateiName : inhaltsdaten;
	}

	@XmlElement(name = "DateiName")
	public String getAnzeigename()
	{
		// Inner documents wrap at width 120 and top-level documents at 131, measured in
		// getTextWidth units.
		return addWhiteSpaces(getInhaltsdaten(), istInnereDokument ? 120 : 131, true);
	}

	@XmlElement(name = "Signatur")
	public List<Signatur> getSignaturList()
	{
		// Returns only qualified signatures. Each call changes their Pruefergebnis in place, so
		// marshalling has side effects.
		var result = new ArrayList<Signatur>();
		for (var signatur : signaturList)
		{
			if (signatur.isQualifiziert())
			{
				// The first qualified container signature ends the loop. The result then holds the
				// signatures collected so far plus a blank one carrying only that marker, and
				// because of set order, which signatures came first is not fixed.
				if ("Containersignatur".equals(signatur.getQualifiziertNachERVB()))
				{
					Signatur s = new Signatur();
					s.setQualifiziertNachERVB("Containersignatur");
					result.add(s);
					return result;
				}

				Pruefergebnis pruefergebnis = signatur.getPruefergebnis();
				pruefergebnis.setAenderungNachSignaturanbringung(aenderungNachSignaturanbringung);
				if (pruefergebnisCode != null)
				{
					//Gueltigkeit
					pruefergebnis.setGueltigkeitspruefung(pruefergebnisCode);
					pruefergebnis.setIntegritaetspruefung(pruefergebnisCode);
				}
				result.add(signatur);
			}
		}
		return result;
	}

	public String getFormat()
	{
		return format == null ? "" : format;
	}

	public void setPruefergebnisCode(PruefergebnisCode pruefergebnisCode)
	{
		this.pruefergebnisCode = pruefergebnisCode;
	}

	public void setAenderungNachSignaturanbringung(boolean aenderungNachSignaturanbringung)
	{
		this.aenderungNachSignaturanbringung = aenderungNachSignaturanbringung;
	}

	public void addSigner(Signatur signer)
	{
		signaturList.add(signer);
	}

	// A name that is already present is dropped silently. An accepted document switches to the
	// narrower inner width, and the list is re-sorted after each add.
	public void addDokument(Dokument dokument)
	{
		if (checkDuplicate(dokument))
		{
			dokument.istInnereDokument = true;
			innereDokumentList.add(dokument);
			Collections.sort(innereDokumentList);
		}
	}

	public List<Dokument> getInnereDokumentList()
	{
		return innereDokumentList;
	}

	public void setInnereDokumentList(List<Dokument> innereDokumentList)
	{
		this.innereDokumentList = innereDokumentList;
	}

	public void setSignaturformat(Signaturformat signaturformat)
	{
		this.signaturformat = signaturformat;
	}

	public String getDateiName()
	{
		return dateiName == null ? "" : dateiName;
	}

	// Because inhaltsdaten is reset to the same name, isQualifiziertNachERVB returns false for
	// CAdES until setInhaltsdaten supplies a different name.
	public void setDateiName(String dateiName)
	{
		this.dateiName = Utils.getUTF8Encoded(dateiName);
		inhaltsdaten = this.dateiName;
		format = FilenameUtils.getExtension(this.dateiName);
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public void setInhaltsdaten(File file)
	{
		inhaltsdaten = file.getName();
		format = FilenameUtils.getExtension(file.getName());
	}

	@XmlTransient
	public boolean isQualifiziertNachERVB()
	{
		// PAdES always counts as qualified, and CAdES counts only when the content name differs
		// from the file name. Any other format, or null, does not count.
		if (signaturformat == Signaturformat.PADES)
		{
			return true;
		}
		else if (signaturformat == Signaturformat.CADES)
		{
			return !dateiName.equals(inhaltsdaten);
		}
		return false;
	}

	protected void update(Dokument d)
	{
		dateiName = d.dateiName;
		inhaltsdaten = d.inhaltsdaten;
		format = d.format;
		signaturformat = d.signaturformat;
		// The signer set is shared with d, not copied, so later addSigner calls on either object
		// affect both. Inner documents and check codes are not taken over.
		signaturList = d.signaturList;
	}

	// Splits on spaces, collapsing runs of them, and keeps each word that fits within the width.
	// Longer words are cut into chunks that grow one character at a time until they reach the
	// width, so a chunk may overshoot it by one character. Chunks are joined by zero-width spaces
	// when unsichtbar is set, otherwise by plain spaces.
	public static String addWhiteSpaces(String str, int length, boolean unsichtbar)
	{
		StringTokenizer st = new StringTokenizer(str, " ");
		StringBuilder result = new StringBuilder();
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			if (getTextWidth(token) <= length)
			{
				result.append(token).append(" ");
			}
			else
			{
				String s = "";
				StringBuilder subs = new StringBuilder();
				int i = 0;
				while (i < token.length())
				{
					s = "";
					int count = 0;
					while (getTextWidth(s) < length && i + count < token.length())
					{
						count++;
						s = token.substring(i, i + count);
					}
					subs.append(s).append(unsichtbar ? "\u200B" : " ");
					i += s.length();
				}
				result.append(subs).append(unsichtbar ? " " : "");
			}
		}
		// trim removes a trailing space but not a trailing zero-width space, since that character
		// lies above U+0020.
		return Utils.getUTF8Encoded(result.toString().trim());
	}

	static FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

	// If Times New Roman is not installed, Java substitutes another font, so widths and break
	// points depend on the host.
	static Font font = new Font("Times New Roman", Font.PLAIN, 10);

	public static int getTextWidth(String text)
	{
		return (int)(font.getStringBounds(text, frc).getWidth());
	}

	/**
	 * Verhindert Mehrfachaufnahme eines Dokumentes in der Liste
	 */
	private boolean checkDuplicate(Dokument dok)
	{
		// Returns true when no inner document has the same file name, so true means the document
		// may be added. The comparison is exact and case-sensitive.
		for (var d : innereDokumentList)
		{
			if (d.getDateiName().equals(dok.getDateiName()))
			{
				return false;
			}
		}
		return true;
	}

	public void setNichtImVHN(Boolean nichtImVHN)
	{
		this.nichtImVHN = nichtImVHN;
	}

	@Override
	public int compareTo(Dokument o)
	{
		// This comparison ignores case using the default locale, unlike checkDuplicate, so names
		// that differ only in case are both kept and sort next to each other.
		return getDateiName().toLowerCase().compareTo(o.getDateiName().toLowerCase());
	}
}
