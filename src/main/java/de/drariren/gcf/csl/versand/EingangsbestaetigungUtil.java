/*
 * Entry point that builds one EingangsbestaetigungReport from the parameters and writes each
 * requested format in turn: HTML, then XML, then PDF. Formats whose target file is null are
 * skipped. The private constructor throws, so the class is only used through its static method.
 */
package de.drariren.gcf.csl.versand;

import lombok.extern.slf4j.Slf4j;

/**
 * Report-Generator für die Eingangsbestätigung.
 *
 */
@Slf4j
public final class EingangsbestaetigungUtil
{

	private EingangsbestaetigungUtil()
	{
		throw new IllegalStateException("Utility class");
	}

	/**
	 *
	 * @param controller mit Daten zur Generierung
	 */
	public static void generate(EingangsbestaetigungParameter controller)
	{
		// A null argument is logged and ignored instead of thrown.
		if (controller == null) {
			log.warn("EingangsbestaetigungParameter ist null -> return");
			return;
		}
		log.info("");
		// One report instance serves every format, so all outputs carry the same creation time.
		EingangsbestaetigungReport report = new EingangsbestaetigungReport(controller);

		if (controller.getHtmlFile() != null) {
			report.setHtmlEingangsbestaetigung(controller.getHtmlFile());
		}
		if (controller.getXmlFile() != null) {
			report.setXmlEingangsbestaetigung(controller.getXmlFile());
		}
		if (controller.getPdfFile() != null) {
			report.setPdfEingangsbestaetigung(controller.getPdfFile());
		}
	}

}
