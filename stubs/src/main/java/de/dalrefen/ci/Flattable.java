// Stand-in for the maker's certificate library (de.dalrefen.ci): a structure that lists itself as rows.
package de.dalrefen.ci;

import java.util.List;
import java.util.ResourceBundle;

/**
 * A structure shown as rows of label and value. The class name is also the base name of the text
 * bundle the rows are labelled from.
 */
public interface Flattable {

	/**
	 * Rows: (label, null) opens a section, (label, value) is a row, (null, null) is a spacer.
	 *
	 * @param res the bundle de.dalrefen.ci.Flattable
	 * @param _short leaves out long values (key bits, fingerprints, unknown extensions)
	 */
	List<Pair> flatten(ResourceBundle res, boolean _short);

	class Pair {
		public final String label;
		public final String value;

		public Pair(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}
}
