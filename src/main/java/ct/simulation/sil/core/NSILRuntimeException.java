package ct.simulation.sil.core;

import ct.simulation.core.LinkedMap;
import ct.values.Value;

/**
 * Errors from inside the native simulation
 *
 */
public class NSILRuntimeException extends NSILException {

	private static final long serialVersionUID = 4952772903923480866L;

	/**
	 * Non persistent values which are recorded up to the exception
	 */
	private LinkedMap<Long, Value[]> recordedOutputValues = null;

	/**
	 * Error Code which allows to identify the Exception
	 */
	public int errorCode;

	/**
	 * @param errorCode
	 *            The error code, from DLL
	 * @param errorMessage
	 *            The error message
	 */
	public NSILRuntimeException(int errorCode, String errorMessage) {
		// The cause stays null and cannot be attached later.
		super(errorMessage);
		// Public and mutable, so callers can read or change it without the getter.
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code, from DLL
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Set the non persistent output values in case of an exception
	 * 
	 * @param recordedOutputValues
	 *            The non persistent output values
	 */
	public void setRecordedOutputValues(LinkedMap<Long, Value[]> recordedOutputValues) {
		// Kept apart from the inherited valuesUntilException; either may be set without the other,
		// and both are null until set.
		this.recordedOutputValues = recordedOutputValues;
	}

	/**
	 * Get the non persistent values in case of an error
	 * 
	 * @return The non persistent values
	 */
	public LinkedMap<Long, Value[]> getRecordedOutputValues() {
		return recordedOutputValues;
	}

}
