package ct.simulation.sil.core;

import ct.simulation.core.SimulationException;
import ct.simulation.core.SimulationResult;

public class NativeSILTimeoutException extends SimulationException {
  private static final long serialVersionUID = -7979309030406410496L;

  /**
   * Create a new NativeSILTimeoutException using an already existing
   * partial SimulationResult until the error occurred.
   *
   * @param cause                     The cause of the exception
   * @param errorMessage              The error message that is sent by the native DLL
   * @param stepNumberCausingException The step number that caused the exception.
   * @param simResultSoFar            The values until the exception occurred.
   */
  public NativeSILTimeoutException(Exception cause, String errorMessage, long stepNumberCausingException, SimulationResult simResultSoFar) {
    // Unlike NativeSILRuntimeException, no error code is kept; the message, step number and
    // partial result pass to SimulationException unchanged.
    super(cause, errorMessage, simResultSoFar, stepNumberCausingException);
  }
}
