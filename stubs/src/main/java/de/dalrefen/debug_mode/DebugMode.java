// Stand-in for the maker's debug-mode library (not available): writes the program's log to a
// file at a chosen level by reconfiguring Log4j 2 at run time.
package de.dalrefen.debug_mode;

import de.dalrefen.debug_mode.exception.LogFileException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Hängt an den Root-Logger eine Protokolldatei mit der gewählten Ebene an; {@link DebugLevel#none}
 * entfernt sie wieder.
 */
public final class DebugMode {

	private static final String APPENDER_NAME = "DebugModeFile";

	private static final DebugMode INSTANCE = new DebugMode();

	private File logFile;

	/** Level of the root logger before the first change, restored by {@code none}. */
	private Level rootLevel;

	private DebugMode() {
	}

	public static DebugMode getInstance() {
		return INSTANCE;
	}

	/**
	 * Die Protokolldatei, in die gerade geschrieben wird, oder null, wenn keine geschrieben wird.
	 */
	public synchronized File getLogFile() {
		return logFile;
	}

	public synchronized void setDebugLevelAndLogFile(DebugLevel debugLevel, File file) throws LogFileException {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		AbstractConfiguration config = (AbstractConfiguration) context.getConfiguration();
		LoggerConfig root = config.getRootLogger();
		if (rootLevel == null) {
			rootLevel = root.getLevel();
		}
		config.removeAppender(APPENDER_NAME);
		root.setLevel(rootLevel);
		logFile = null;

		if (debugLevel != null && debugLevel != DebugLevel.none && file != null) {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				context.updateLoggers();
				throw new LogFileException("cannot create folder " + parent, null);
			}
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				// only checks that the file can be written
			} catch (IOException e) {
				context.updateLoggers();
				throw new LogFileException("cannot write log file " + file, e);
			}
			FileAppender appender = FileAppender.newBuilder()
					.setName(APPENDER_NAME)
					.withFileName(file.getAbsolutePath())
					.withAppend(true)
					.setLayout(PatternLayout.newBuilder()
							.withPattern("%d{ISO8601} %-5level [%t] %logger{36} - %msg%n").build())
					.setConfiguration(config)
					.build();
			appender.start();
			config.addAppender(appender);
			Level level = debugLevel.getLevel();
			root.addAppender(appender, level, null);
			if (level.isLessSpecificThan(rootLevel)) {
				root.setLevel(level);
			}
			logFile = file;
		}
		context.updateLoggers();
	}
}
