package ct.simulation.sil.core;

/**
 * Indicates invalid values. For example a value of a wrong type, name, id ...
 * 
 */
public class NSILInvalidValueException extends NSILException {

	private static final long serialVersionUID = -4483480959810946432L;

	public NSILInvalidValueException(String errorMessage) {
		// The cause stays null and cannot be attached later.
		super(errorMessage);
	}

}
