/*
 * Checked exception wrapping whatever exception stopped a simulation executor from being built.
 */
package ct.simulation.core;

public class SimulationBuildException extends Exception {
	private static final long serialVersionUID = -5995728391152362259L;

	public SimulationBuildException(Exception origin) {
		super(origin);
	}
}
