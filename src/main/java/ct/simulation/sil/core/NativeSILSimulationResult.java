package ct.simulation.sil.core;

import ct.simulation.core.LinkedMap;
import ct.simulation.core.SimulationResult;
import ct.values.Value;

import java.util.List;

public class NativeSILSimulationResult extends SimulationResult {
  private LinkedMap<Long, Value[]> valuesUntilException;
  private LinkedMap<Long, Value[]> recordedOutputValues;

  /**
   * Create a new NativeSILSimulationResult
   *
   * @param statusMessages      list of status messages
   * @param valuesUntilException recorded values
   * @param recordedOutputValues recorded output values
   */
  public NativeSILSimulationResult(List<StatusMessage> statusMessages,
                                   LinkedMap<Long, Value[]> valuesUntilException,
                                   LinkedMap<Long, Value[]> recordedOutputValues) {
    super(statusMessages);
    // Both maps are stored as given, without copying, and may be null. Each is keyed by a Long
    // step and holds the Value array recorded for it.
    this.valuesUntilException = valuesUntilException;
    this.recordedOutputValues = recordedOutputValues;
  }


  /**
   * Return all values recorded until the exception occurred.
   *
   * @return values until the exception occurred.
   */
  public LinkedMap<Long, Value[]> getValuesUntilException() {
    return valuesUntilException;
  }

  /**
   * Return the recorded values during simulation.
   *
   * @return the recorded values including time steps.
   */
  public LinkedMap<Long, Value[]> getRecordedOutputValues() {
    return recordedOutputValues;
  }

}
