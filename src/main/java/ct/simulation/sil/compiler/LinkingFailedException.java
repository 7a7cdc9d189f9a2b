/*
 * IOException subtype for a failed link step, holding either a cause or a message.
 */
package ct.simulation.sil.compiler;

import java.io.IOException;

public class LinkingFailedException extends IOException {
	private static final long serialVersionUID = -4417995849135816492L;

	public LinkingFailedException(Exception e) {
		super(e);
	}

	public LinkingFailedException(String msg) {
		super(msg);
	}
}
