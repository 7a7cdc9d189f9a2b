/*
 * Simulation failure for a cancelled run, reusing the cause's message, keeping the partial result
 * and recording no failing step.
 */
package ct.simulation.core;

public class SimulationCanceledException extends SimulationException {
	private static final long serialVersionUID = -5995728391152362259L;

	public SimulationCanceledException(Exception origin, SimulationResult simResultSoFar) {
		super(origin, origin.getMessage(), simResultSoFar, null);
	}
}
