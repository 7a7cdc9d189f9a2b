/*
 * Declares how a native SIL simulation is driven: the DLL file it runs, plus executeSteps, which
 * takes input values, a step count, an output writer and a progress monitor, and returns a
 * SimulationResult.
 */
package ct.simulation.sil.core;

import ct.core.ProgressMonitor;
import ct.simulation.core.SimulationCanceledException;
import ct.simulation.core.SimulationExecutor;
import ct.simulation.core.SimulationResult;
import ct.vector.accessor.VectorReader;
import ct.vector.accessor.VectorWriter;

import java.io.File;

public interface NativeSILSimulationExecutor extends SimulationExecutor {
  File getSimulationDLL();
  /**
   * Timeout and runtime failures are separate exception types, and both carry the partial
   * SimulationResult recorded before the failing step.
   */
  SimulationResult executeSteps(VectorReader inputValues, long numStepsToExecute, VectorWriter outputValues, ProgressMonitor progressMonitor)
          throws NativeSILRuntimeException,
            NativeSILTimeoutException,
            NativeSILInvalidValueException,
            SimulationCanceledException;
}
