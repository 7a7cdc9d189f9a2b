/*
 * Checks how NativeSILExecutor turns the replies of its native runner into exceptions. A fake
 * NativeExecutor replaces the real command with a shell script that greets, reads one command
 * line, and prints a canned reply, so jump sees exactly that reply.
 */
package ct.simulation.sil.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import ct.nativeaccess.NativeExecutor;
import ct.simulation.sil.core.NSILException;
import ct.simulation.sil.core.NSILInvalidValueException;
import ct.simulation.sil.core.NSILRuntimeException;
import ct.simulation.sil.core.NSILTimeoutException;

class NativeSILExecutorTest {

	/** An executor whose nsil greets, then answers the first command with the given lines and exits. */
	private static NativeSILExecutor answering(String reply) {
		NativeExecutor fake = new NativeExecutor() {
			@Override
			public ProcessBuilder command(Class<?> caller, List<String> command) {
				// The reply becomes part of the printf format, so the test's escaped "\\n" reaches
				// printf as \n and prints a newline; an empty reply makes the script exit without
				// answering.
				return new ProcessBuilder("sh", "-c", "echo Welcome; read command; printf \"" + reply + "\"");
			}
		};
		return new NativeSILExecutor(fake, new File("dllharness.dll"), 1, Long.SIZE, false);
	}

	private static void assertJumpThrows(Class<? extends NSILException> expected, String message, String reply) {
		NativeSILExecutor executor = answering(reply);
		try {
			assertEquals(message, assertThrows(expected, executor::jump).getMessage());
		} finally {
			executor.close();
		}
	}

	@Test
	void fatalRepliesAndAnEndedRunnerBecomeExceptions() {
		assertJumpThrows(NSILTimeoutException.class, "step timed out", "fatal 1: 'step timed out'\\n");
		assertJumpThrows(NSILInvalidValueException.class, "no such variable", "fatal 2: 'no such variable'\\n");
		// An empty reply means the process ends after the command, which should surface as the
		// generic runtime error.
		assertJumpThrows(NSILRuntimeException.class, Messages.NSIL_UNKNOWN_ERROR, "");
		assertEquals("The native simulation ended unexpectedly.", Messages.NSIL_UNKNOWN_ERROR);
	}
}
