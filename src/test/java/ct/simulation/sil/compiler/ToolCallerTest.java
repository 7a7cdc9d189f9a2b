/*
 * Checks that a ToolCaller returns the exit code and captures standard output and standard error
 * separately. It also checks that a command that cannot start gives -1 and carries the reason in
 * its error text.
 */
package ct.simulation.sil.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ToolCallerTest {

	@Test
	void givesExitCodeOutputAndErrors() {
		// sh -c runs a small script that writes one line to each stream and exits with 3.
		ToolCaller caller = ToolCaller.createToolCallerBuilder("sh").addArgument("-c")
				.addArgument("echo out; echo err >&2; exit 3").create();
		assertEquals(3, caller.run());
		assertEquals("out\n", caller.getOutputAsString());
		assertEquals("err\n", caller.getErrorAsString());
	}

	@Test
	void commandThatCannotStartGivesMinusOneAndReason() {
		ToolCaller caller = ToolCaller.createToolCallerBuilder("no-such-tool-here").create();
		// A start failure comes back as -1 rather than as an exception, and the error text
		// includes the command name.
		assertEquals(-1, caller.run());
		assertTrue(caller.getErrorAsString().contains("no-such-tool-here"), caller.getErrorAsString());
	}
}
