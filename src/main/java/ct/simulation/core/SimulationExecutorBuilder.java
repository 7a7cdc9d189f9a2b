/*
 * Fluent builder for an executor type: the directory and settings methods return the builder for
 * chaining, and build creates the executor or wraps any failure in SimulationBuildException.
 */
package ct.simulation.core;

import ct.core.ProgressMonitor;

import java.io.File;
import java.util.Map;

public interface SimulationExecutorBuilder<SimExec extends SimulationExecutor> {
	public SimulationExecutorBuilder<SimExec> useCacheDirectory(File cacheDirectory);

	public SimulationExecutorBuilder<SimExec> useWorkingDirectory(File workingDirectory);

	public SimulationExecutorBuilder<SimExec> withModelSettings(Map<String, String> modelSettings);

	public Map<String, String> getModelSettings();

	public SimExec build(ProgressMonitor pm) throws SimulationBuildException;
}
