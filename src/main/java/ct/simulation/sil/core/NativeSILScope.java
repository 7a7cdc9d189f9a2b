package ct.simulation.sil.core;

import java.util.ArrayList;
import java.util.List;

/**
 * NativeSILScope stores all information to one scope.
 * <p>
 * Provide read access to all information stored.
 */
public class NativeSILScope {
  private String stepFct;
  private long id;
  private List<NativeSILVariable> inputs;
  private List<NativeSILVariable> params;
  private List<NativeSILVariable> outputs;

  /**
   * Create a new NativeSILScope
   *
   * @param stepFct The name of the step/scope function in the SIL code
   * @param id      The signature of the DLL
   * @param inputs  List of inputs of the scope
   * @param params  List of parameters of the scope
   * @param outputs List of outputs of the scope
   */
  public NativeSILScope(String stepFct, long id, List<NativeSILVariable> inputs, List<NativeSILVariable> params, List<NativeSILVariable> outputs) {
    this.stepFct = stepFct;
    this.id = id;

    // Null lists become new empty lists, so the getters never return null. Non-null lists are kept
    // as given, without copying, and the getters return that same list, so a change made through
    // either side is seen by both.
    this.inputs = (inputs != null) ? inputs : new ArrayList<>();

    this.params = (params != null) ? params : new ArrayList<>();

    this.outputs = (outputs != null) ? outputs : new ArrayList<>();
  }

  /**
   * The signature of the DLL
   *
   * @return The signature of the DLL
   */
  public long getId() {
    return id;
  }

  /**
   * The name of the step/scope function in the SIL code as a String.
   *
   * @return The name of the step/scope function
   */
  public String getStepFunction() {
    return stepFct;
  }

  /**
   * List of inputs of the scope
   *
   * @return List of inputs of the scope
   */
  public List<NativeSILVariable> getInputs() {
    return inputs;
  }

  /**
   * List of parameters of the scope
   *
   * @return List of parameters of the scope
   */
  public List<NativeSILVariable> getParams() {
    return params;
  }

  /**
   * List of outputs of the scope
   *
   * @return List of outputs of the scope
   */
  public List<NativeSILVariable> getOutputs() {
    return outputs;
  }
}
