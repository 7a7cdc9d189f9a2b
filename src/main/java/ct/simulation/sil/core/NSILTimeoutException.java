package ct.simulation.sil.core;

/**
 * Indicates that an operation of the native simulation timed out.
 *
 */
public class NSILTimeoutException extends NSILException {

	private static final long serialVersionUID = 5384217756326000575L;

	public NSILTimeoutException(String errorMessage) {
		// The cause stays null and cannot be attached later.
		super(errorMessage);
	}

}
