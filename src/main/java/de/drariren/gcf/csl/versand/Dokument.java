/*
 * Models a transferred document for the XML receipt. The file name is stored encoded and its
 * extension becomes the format, while the XML DateiName element carries a display form broken into
 * pieces about 131 width units wide in 10-point Times New Roman. Ordering, equality and hashing
 * all ignore the case of the file name.
 */
package de.drariren.gcf.csl.versand;

import de.drariren.gcf.csl.Utils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "anzeigename", "format" })
public class Dokument implements Comparable<Dokument>
{

	@XmlElement(name = "Format")
	private String format;

	@XmlTransient
	private String dateiName;

	public Dokument(String dateiName)
	{
		super();
		this.dateiName = Utils.getUTF8Encoded(dateiName);
		// The format is derived after encoding, so "antrag.final.pdf" gives "pdf" and a name
		// without a dot gives "".
		format = FilenameUtils.getExtension(this.dateiName);
	}


	@XmlElement(name = "DateiName")
	public String getAnzeigename()
	{
		return addWhiteSpaces(dateiName, 131, true);
	}


	public String getFormat()
	{
		return format == null
				? ""
				: format;
	}


	public String getDateiName()
	{
		return dateiName == null
				? ""
				: dateiName;
	}


	public void setDateiName(String dateiName)
	{
		this.dateiName = Utils.getUTF8Encoded(dateiName);
		// Resetting the name recomputes the format and overwrites any earlier setFormat value.
		format = FilenameUtils.getExtension(this.dateiName);
	}


	public void setFormat(String format)
	{
		this.format = format;
	}


	// ZWSP = Zero width Space
	public static String addWhiteSpaces(String str, int length, boolean unsichtbar)
	{
		// Tokens are split on single spaces, so runs of spaces collapse; a token no wider than the
		// limit is kept whole with a trailing space.
		StringTokenizer tokenizer = new StringTokenizer(str, " ");

		StringBuilder result = new StringBuilder();
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (getTextwidth(token) <= length)
			{
				result.append(token);
				result.append(" ");
			}
			else
			{
				StringBuilder subs = new StringBuilder();
				for (int index = 0; index < token.length();)
				{
					String s = "";
					// Grows s one character at a time until its width reaches length or the token
					// ends, so every chunk except the last is at least length wide; with a
					// positive length each chunk has at least one character and index advances.
					for (int count = 0; getTextwidth(s) < length && index
																	+ count < token.length(); count++, s = token.substring(index, index
																																	+ count))
					{
					}
					subs.append(s)
						.append(unsichtbar
								? "\u200B"
								: " ");
					index += s.length();
				}
				result.append(subs);
				// ZWSP marks invisible break points between chunks; a real space then separates
				// the next token, and trim drops the final trailing space.
				result.append(unsichtbar
						? " "
						: "");
			}
		}

		return Utils.getUTF8Encoded(result.toString()
										  .trim());
	}

	static FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
	static Font font = new Font("Times New Roman", Font.PLAIN, 10);


	public static int getTextwidth(String text)
	{

		// Width is measured with the shared static font and an anti-aliased, fractional-metrics
		// context, then truncated to int.
		return (int)font.getStringBounds(text, frc)
						.getWidth();

	}


	@Override
	public int compareTo(Dokument o)
	{
		return getDateiName().toLowerCase()
							 .compareTo(o.getDateiName()
										 .toLowerCase());
	}


	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Dokument)
		{
			Dokument dokument = (Dokument)obj;
			// Case-insensitive, so "Bescheid.PDF" equals "bescheid.pdf"; hashCode lower-cases with
			// Locale.ROOT so that equal names hash alike.
			return getDateiName().equalsIgnoreCase(dokument.getDateiName());
		}

		return false;
	}


	@Override
	public int hashCode()
	{
		return getDateiName().toLowerCase(Locale.ROOT)
							 .hashCode();
	}
}
