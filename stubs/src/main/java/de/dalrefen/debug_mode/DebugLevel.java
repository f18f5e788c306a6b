// Stand-in for the maker's debug-mode library (not available): the protocol levels of the
// log file written by DebugMode over Log4j 2.
package de.dalrefen.debug_mode;

import org.apache.logging.log4j.Level;

/**
 * Protokoll-Ebene der Protokolldatei; {@code none} schreibt keine Datei.
 */
public enum DebugLevel {
	none(Level.OFF),
	error(Level.ERROR),
	warn(Level.WARN),
	info(Level.INFO),
	debug(Level.DEBUG),
	trace(Level.TRACE);

	private final Level level;

	DebugLevel(Level level) {
		this.level = level;
	}

	Level getLevel() {
		return level;
	}
}
