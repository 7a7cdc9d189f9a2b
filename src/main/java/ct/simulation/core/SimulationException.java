/*
 * Checked failure of a simulation run that keeps the result gathered so far and, when known, the
 * number of the step that caused it.
 */
package ct.simulation.core;

public class SimulationException extends Exception {
	private static final long serialVersionUID = -4060487211938661732L;
	private SimulationResult simResultSoFar;
	private Long stepNumberCausingException;

	public SimulationException(Exception origin, String errorMessage, SimulationResult simResultSoFar,
			Long stepNumberCausingException) {
		super(errorMessage, origin);
		this.simResultSoFar = simResultSoFar;
		this.stepNumberCausingException = stepNumberCausingException;
	}

	/**
	 * Leaves the step number null, as for failures not tied to one step.
	 */
	public SimulationException(String msg, SimulationResult simResultSoFar) {
		super(msg);
		this.simResultSoFar = simResultSoFar;
	}

	public SimulationResult getSimulationResultSoFar() {
		return simResultSoFar;
	}

	public Long getStepNumberCausingException() {
		return stepNumberCausingException;
	}

}
