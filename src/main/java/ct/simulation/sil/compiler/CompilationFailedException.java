/*
 * IOException subtype for a failed compile, wrapping a cause or carrying a message such as the
 * compiler's error output.
 */
package ct.simulation.sil.compiler;

import java.io.IOException;

public class CompilationFailedException extends IOException {
	private static final long serialVersionUID = 3402550600812703548L;

	public CompilationFailedException(Exception source) {
		super(source);
	}

	public CompilationFailedException(String message) {
		super(message);
	}

}
