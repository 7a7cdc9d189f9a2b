package ct.simulation.sil.core;

import ct.simulation.core.SimulationException;
import ct.simulation.core.SimulationResult;

/**
 *
 * Indicates invalid values. For example a value of a wrong type, name, id,
 */
public class NativeSILInvalidValueException extends SimulationException {
	private static final long serialVersionUID = -1494090632578061130L;

	public NativeSILInvalidValueException(final Exception cause,
	                                      final String errorMessage,
	                                      final long stepNumberCausingException,
	                                      final SimulationResult simResultSoFar) {
		// The step number is passed after the result, in a different order from this constructor's
		// parameters.
		super(cause,
		      errorMessage,
		      simResultSoFar,
		      stepNumberCausingException);
	}
}
