/*
 * Writes an SVG cut off in the middle of its first element. It checks that createMultiResImage
 * returns null instead of throwing or hanging.
 */
package de.dalrefen.ecard.client.gui;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Icons drawn from SVG files. */
class IconScalingUtilsTest {

	@Test
	void svgThatCannotBeRenderedGivesNoImageAndReturns(@TempDir Path dir) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// cut off after its first element
		Path svg = Files.writeString(dir.resolve("kaputt.svg"),
				"<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\"><rect width=\"16\"");

		// assertTimeoutPreemptively runs the call on another thread and fails after 20 seconds. A
		// renderer stuck on the broken input therefore ends the test instead of blocking it.
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> IconScalingUtils.createMultiResImage(svg.toUri().toURL(), 16, 16)));
	}
}
