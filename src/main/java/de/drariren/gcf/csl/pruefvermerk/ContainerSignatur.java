/*
 * Collects the signers of a signature container and reports whether the container counts as
 * qualified. When marshalled through JAXB, only the check result is written.
 */
package de.drariren.gcf.csl.pruefvermerk;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder =
{
	"pruefergebnis"
})

public class ContainerSignatur
{

	@XmlTransient
	private String pruefergebnis;

	@XmlTransient
	private List<Signatur> signaturList = new ArrayList<>();

	public void addSigner(Signatur signer)
	{
		signaturList.add(signer);
	}

	public boolean hasSigner()
	{
		return !signaturList.isEmpty();
	}

	// The field itself is transient, so JAXB writes Pruefergebnis through this getter, as an empty
	// element when no result is set.
	@XmlElement(name = "Pruefergebnis")
	public String getPruefergebnis()
	{
		return pruefergebnis == null ? "" : pruefergebnis;
	}

	public void setPruefergebnis(String pruefergebnis)
	{
		this.pruefergebnis = pruefergebnis;
	}

	public boolean isQualifiziert()
	{
		// A container with no signers is not qualified, and a single unqualified signer makes the
		// whole container unqualified.
		if (signaturList.isEmpty())
		{
			return false;
		}
		for (Signatur signer : signaturList)
		{
			if (!signer.isQualifiziert())
			{
				return false;
			}
		}
		return true;
	}
}
