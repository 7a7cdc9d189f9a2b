package ct.simulation.sil.core;

import ct.simulation.core.LinkedMap;
import ct.values.Value;

/**
 * This is the general superclass for Exceptions which arise while using the DLL API.
 *
 */
public class NSILException extends Exception {

	private static final long serialVersionUID = -9033336760305835866L;

	/**
	 * Saved Values until the exception occurred
	 */
	public LinkedMap<Long, Value[]> valuesUntilException = null;

	/**
	 * The time step when the Exception occurred
	 */
	public long lastStep;

	/**
	 * @param errorMessage
	 *            The error message
	 */
	public NSILException(String errorMessage) {
		// Passing an explicit null cause marks the cause as set, so getCause() returns null and a
		// later initCause() throws IllegalStateException; subclasses get the same behaviour.
		super(errorMessage, null);
	}

	/**
	 * Set saved values
	 * 
	 * @param valueMap
	 *            the saved values
	 */
	public void setValuesUntilException(final LinkedMap<Long, Value[]> valueMap) {
		// The map is stored as given, not copied; the getter returns null until this is called.
		this.valuesUntilException = valueMap;
	}

	/**
	 * @return The values until an exception occurred
	 */
	public LinkedMap<Long, Value[]> getValuesUntilException() {
		return valuesUntilException;
	}

	/**
	 * Set the time step when the Exception occurred
	 * 
	 * @param lastStep
	 *            the time step when the Exception occurred
	 */
	public void setLastStep(long lastStep) {
		// Stays 0 unless set, so 0 can mean either step 0 or "never set".
		this.lastStep = lastStep;
	}

	/**
	 * @return the time step when the Exception occurred
	 */
	public long getLastStep() {
		return lastStep;
	}

}
