package de.drariren.gcf.csl.pruefvermerk;

/**
 *
 * The Enum {@link Signaturformat} defines different signature formats.
 *
 *
 */
public enum Signaturformat
{
	/**
	 * The constant names are part of the API through name() and valueOf(), so renaming one breaks
	 * lookups.
	 */
	PADES,
	CADES,
	OSCI
}
