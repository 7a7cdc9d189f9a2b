/*
 * Closeable simulation engine that exposes its identifiers and settings, is prepared with
 * initialize, and runs input vectors for a given number of steps, returning a SimulationResult or
 * throwing SimulationException with the partial result.
 */
package ct.simulation.core;

import ct.architecture.Identifier;
import ct.core.ProgressMonitor;
import ct.vector.accessor.VectorReader;

import java.util.List;
import java.util.Map;

public interface SimulationExecutor extends AutoCloseable {
	public List<Identifier> getIdentifiers();

	public void setExecutionSettings(Map<String, String> settings);

	public void setExecutionSettings(String name, String setting);

	public Map<String, String> getExecutionSettings();

	public Map<String, String> getModelSettings();

	public void initialize(ProgressMonitor pm);

	public SimulationResult executeSteps(VectorReader inputs, long steps, String description, ProgressMonitor pm)
			throws SimulationException;

	@Override
	public void close();
}
