/*
 * Drives a native SIL simulation loaded from a DLL for one scope of input, parameter and output
 * variables. The constructor stores the file, the scope and the default settings. initialize
 * creates the native executor and declares the variables in scope order. executeSteps then takes
 * input values for each step from a VectorReader, runs the native executor in blocks, and appends
 * the returned output rows to a VectorWriter as Step objects. The field silExecutor is null until
 * initialize, is reset on later initialize calls, and is dropped by close or after a failed block,
 * so the next run builds a fresh executor.
 */
package ct.simulation.sil.core.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;

import ct.architecture.Identifier;
import ct.core.NullProgressMonitorImpl;
import ct.core.ProgressMonitor;
import ct.nativeaccess.NativeExecutor;
import ct.nativeaccess.NativeExecutorFactory;
import ct.simulation.core.LinkedMap;
import ct.simulation.core.SimulationCanceledException;
import ct.simulation.core.SimulationException;
import ct.simulation.core.SimulationResult;
import ct.simulation.sil.core.NSILInvalidValueException;
import ct.simulation.sil.core.NSILRuntimeException;
import ct.simulation.sil.core.NSILTimeoutException;
import ct.simulation.sil.core.NativeSILExecutorType;
import ct.simulation.sil.core.NativeSILInvalidValueException;
import ct.simulation.sil.core.NativeSILRuntimeException;
import ct.simulation.sil.core.NativeSILScope;
import ct.simulation.sil.core.NativeSILSimulationExecutor;
import ct.simulation.sil.core.NativeSILSimulationResult;
import ct.simulation.sil.core.NativeSILTimeoutException;
import ct.simulation.sil.core.NativeSILVariable;
import ct.values.Value;
import ct.vector.accessor.Step;
import ct.vector.accessor.VectorReader;
import ct.vector.accessor.VectorWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeSILSimulationExecutorImpl implements NativeSILSimulationExecutor {

  private static final Logger LOG = LoggerFactory.getLogger(NativeSILSimulationExecutorImpl.class);
  
  /** Setting key: Defines whether only the last step shall be recorded or the whole sequence of steps. */
  public static final String ONLY_RECORD_LAST_STEP = "OnlyRecordLastStep"; //$NON-NLS-1$

  /** Setting key: Defines whether resp. default values shall be created, if the input vector contains undefined values.*/
  public static final String DEFAULT_VALUES_WHEN_UNDEFINDED = "DefaultValuesWhenUndefined"; //$NON-NLS-1$

  /** Setting key: Defines whether it shall be recorded all output values during a simulation step with execution exceptions.*/
  public static final String RECORD_VALUES_IN_STEPS_WITH_EXCEPTIONS = "RecordValuesInStepsWithExceptions"; //$NON-NLS-1$

  /**
   * Upper bound on steps per jump call; executeSteps splits a request into ceil(steps / 1000)
   * blocks, e.g. 2500 steps run as 1000, 1000 and 500.
   */
  private static final long MAX_STEPS_PER_JUMP = 1000;

  private static final int BIT_WIDTH = Long.SIZE; // nativeExecutor is a 64-Bit executor;
  
  private static final String TASK_EXECUTING_STEPS = "Executing steps";
  
  

  
  private File dllFile;
  /**
   * Values are strings parsed with Boolean.valueOf, so any text other than a case-insensitive
   * "true" reads as false; executeSteps rereads them on each call, but ONLY_RECORD_LAST_STEP
   * reaches the native executor only when it is created.
   */
  private Map<String, String> execSettings;
  private Map<String, String> modelSettings;
  /**
   * Null until initialize or the first executeSteps, and again after close or an aborted block.
   */
  private NativeSILExecutor silExecutor;
	private NativeSILScope targetScope;
	private Identifier.IdentifierCreator identifierCreator;

  /**
   * The absolute path is stored; a missing file fails with IllegalArgumentException. Defaults
   * record every step, substitute defaults for undefined inputs and mask outputs of failing steps;
   * a null identifierCreator falls back to the plain Identifier constructor.
   */
  public NativeSILSimulationExecutorImpl(final NativeSILScope targetScope, final File dllFile, final Identifier.IdentifierCreator identifierCreator, final Map<String, String> modelSettings) {
    this.dllFile = dllFile.getAbsoluteFile();
    Preconditions.checkArgument(dllFile.exists(), "File " + dllFile.getAbsolutePath() + " must exist.");
    this.targetScope = targetScope;
    this.modelSettings = modelSettings;
    this.execSettings = new HashMap<String, String>();
    this.execSettings.put(ONLY_RECORD_LAST_STEP, "false");
    this.execSettings.put(DEFAULT_VALUES_WHEN_UNDEFINDED, "true");
    this.execSettings.put(RECORD_VALUES_IN_STEPS_WITH_EXCEPTIONS, "false");
    this.identifierCreator = identifierCreator != null ? identifierCreator : (u, t, k) -> new Identifier(u, t, k);
  }

  /** @see ct.simulation.sil.core.NativeSILSimulationExecutor#getSimulationDLL() */
  @Override
  public File getSimulationDLL() {
    return dllFile;
  }

  public NativeSILScope getSimulationScope() {
    // Every identifier lookup and initialize pass through here, so a null scope surfaces as
    // IllegalStateException at first use rather than in the constructor.
    Preconditions.checkState(this.targetScope != null, "The simulation scope is not defined. Simulation cannot be performed.");
    return this.targetScope;
  }


  /** Returns a stream with the variables of the given kind of the simulation scope as identifiers.
   * @param kind the kind of the variables to get from the scope.
   * @return the stream with identifiers of the scope variables.*/
  private Stream<Identifier> getIdentifiers(final Identifier.IdentifierKind kind) {
    // Keeps the scope's list order, which must match the declaration order used in initialize so
    // that value lists line up with the native variables; any other kind throws
    // UnsupportedOperationException.
    switch(kind) {
      case INPUT: return this.getSimulationScope().getInputs().stream().map(var -> adapt(var, kind)).sequential();
      case PARAMETER: return this.getSimulationScope().getParams().stream().map(var -> adapt(var, kind)).sequential();
      case OUTPUT: return this.getSimulationScope().getOutputs().stream().map(var -> adapt(var, kind)).sequential();
      default:
        throw new UnsupportedOperationException("IdentifierKind " + kind.name() + " not supported.");
    }
  }

  @Override
  public List<Identifier> getIdentifiers() {
    // Lists inputs, then parameters, then outputs, including recorded outputs, unlike the output
    // list executeSteps writes.
    return Streams.concat(
        this.getIdentifiers(Identifier.IdentifierKind.INPUT),
        this.getIdentifiers(Identifier.IdentifierKind.PARAMETER),
        this.getIdentifiers(Identifier.IdentifierKind.OUTPUT))
        .collect(Collectors.toList());
  }
  
  /**
   * Identifiers use the variable's name and type, while the native declarations are keyed by
   * access function ID.
   */
  private Identifier adapt(final NativeSILVariable var, final Identifier.IdentifierKind kind) {
    return this.identifierCreator.create(var.getName(), var.getType(), kind);
  }
  
  @Override
  public void initialize(final ProgressMonitor pmIn) {
    final ProgressMonitor monitor = pmIn != null ? pmIn : new NullProgressMonitorImpl();
    
    // A live executor is only reset: declarations are not repeated and a changed
    // ONLY_RECORD_LAST_STEP setting is not applied until close drops the executor.
    if(this.silExecutor != null) { this.silExecutor.reset(); } 
    else {
      final NativeExecutor nativeExecutor = NativeExecutorFactory.getInstance();
      final NativeSILScope scope = getSimulationScope();

      final long scopeUid = scope.getId();
      final boolean onlyRecordLastStep = Boolean.valueOf(this.execSettings.get(ONLY_RECORD_LAST_STEP));
      // The executor must exist before the three declare calls, which follow the input, parameter,
      // output order.
      this.silExecutor = new NativeSILExecutor(nativeExecutor, dllFile, scopeUid, BIT_WIDTH, onlyRecordLastStep);

      final LinkedHashMap<String, NativeSILExecutorType> inputs = getExecutorTypes(scope.getInputs());
      this.silExecutor.declareInputs(inputs);
      final LinkedHashMap<String, NativeSILExecutorType> params = getExecutorTypes(scope.getParams());
      this.silExecutor.declareParams(params);
      final LinkedHashMap<String, NativeSILExecutorType> outputs = getExecutorTypes(scope.getOutputs());
      this.silExecutor.declareOutputs(outputs);
    }
    // The monitor gets no work units, only done.
    monitor.done();
  }

  /**
   * Insertion order keeps scope order; a duplicate access function ID would keep its first
   * position with the later type and shrink the map below the variable count.
   */
  private LinkedHashMap<String, NativeSILExecutorType> getExecutorTypes(final List<NativeSILVariable> variables) {
    final LinkedHashMap<String, NativeSILExecutorType> types = new LinkedHashMap<String, NativeSILExecutorType>();
    for(final NativeSILVariable variable : variables) {
      types.put(variable.getAccessFunctionID(), getExecutorType(variable));
    }
    return types;
  }

  /**
   * The float flag picks DOUBLE or LONG, and the recorded flag picks the _RECORDED variant, giving
   * four cases.
   */
  private NativeSILExecutorType getExecutorType(final NativeSILVariable variable) {
    if(variable.getType().isFloat()) {
      if(variable.isRecorded()) {
        return NativeSILExecutorType.DOUBLE_RECORDED;
      } else {
        return NativeSILExecutorType.DOUBLE;
      }
    } else {
      if(variable.isRecorded()) {
        return NativeSILExecutorType.LONG_RECORDED;
      } else {
        return NativeSILExecutorType.LONG;
      }
    }
  }

  @Override
  public void close() {
    // Safe to call repeatedly; clearing the field makes the next initialize or executeSteps build
    // a new executor.
    if (silExecutor != null) {
      silExecutor.close();
      silExecutor = null;
    }
  }


  @Override
  public void setExecutionSettings(final Map<String, String> execSettings) {
    // Merges: keys absent from the argument keep their current values, including the constructor
    // defaults.
    this.execSettings.putAll(execSettings);
  }

  @Override
  public void setExecutionSettings(final String key, final String value) {
    this.execSettings.put(key, value);
  }

  @Override
  public Map<String, String> getModelSettings() {
    // Read-only view; later changes through the setters still show through it.
    return Collections.unmodifiableMap(this.modelSettings);
  }

  @Override
  public Map<String, String> getExecutionSettings() {
    return Collections.unmodifiableMap(this.execSettings);
  }


  protected List<Value> createValueList(final List<Identifier> identifiers, final VectorReader in, final Long step,
      final boolean createDefaultValue) {
    ArrayList<Value> valueList = new ArrayList<Value>();
    for (Identifier identifier : identifiers) {
      // Undefined values become the type's default value (0) or, with defaults off, null entries,
      // so the list keeps one slot per identifier.
      final Value value = in.getValue(identifier, step);
      if(value.isDefined()) { valueList.add(value); } 
      else { valueList.add(createDefaultValue ? new Value(identifier.getType(), 0L) : null); }
    }

    return valueList;
  }


  /**
   * One setInputs call per step, endStep inclusive, queuing the block's inputs before jump; a
   * block from 0 to 999 makes 1000 calls.
   */
  private void setNativeSilInputs(final NativeSILExecutor silExecutor, final VectorReader in, final List<Identifier> inputScalars,
      final long startStep, final long endStep, final boolean createDefaultValue) {   
		for (long step = startStep; step <= endStep; step++) {
			List<Value> inputValueList = createValueList(inputScalars, in, step, createDefaultValue);
			silExecutor.setInputs(inputValueList);
		}
	}

	/**
	 * Pairs identifiers and values by index, so both must have equal length and the same order as
	 * the outputs passed to the native executor.
	 */
	private Step getStep(final List<Identifier> identifiers, final long step, final Value[] values, final boolean ignoreLocalsAndOutputs) {
    Preconditions.checkArgument(identifiers.size() == values.length);
    final Map<Identifier, Value> valueMap = new HashMap<>(values.length, 1.0f);
    for (int i = 0; i < values.length; i++) {
			Identifier identifier = identifiers.get(i);
			valueMap.put(identifier, values[i]);
		}
		return new Step() {

			@Override
			public Value getValue(final Identifier identifier) {
				final Value value;
				// In a masked step, identifiers other than inputs and parameters read as their
				// type's valueOf() instead of the recorded value.
				if(ignoreLocalsAndOutputs && !identifier.getKind().isInputOrParameter()) {
				  value = identifier.getType().valueOf();
				} else {
				  value = valueMap.get(identifier);	
				  // An identifier outside this step, or a null value, throws
				  // IllegalStateException.
				  Preconditions.checkState(value != null);
				}
				
				return value;
			}

			@Override
			public long getStepNumber() {
				return step;
			}

			@Override
			public List<Identifier> getIdentifiers() {
				return identifiers;
			}

			@Override
			public Map<Identifier, Value> getValues() {
				if(ignoreLocalsAndOutputs) {
				  // Builds a new masked map on each call; the unmasked branch hands out the
				  // backing map itself.
				  return valueMap.keySet().stream().collect(Collectors.toMap(id -> id, id -> id.getKind().isInputOrParameter() ? valueMap.get(id) : id.getType().valueOf()));
				} else {
				  return valueMap;
				}
			}

		};
	}
  
  /**
   * A null or empty map writes nothing.
   */
  private void setValues(final List<Identifier> identifiers, final VectorWriter out, final LinkedMap<Long, Value[]> valueMap, final boolean recordOnlyLastStep, final boolean ignoreLocalsOutputsInLastStep) {
    if(valueMap == null || valueMap.isEmpty()) return;
    if(recordOnlyLastStep) {
      // Uses the last inserted key, not the numerically largest one.
      final Long lastStep = valueMap.getLastAddedKey();
      final Step idStep = getStep(identifiers, lastStep, valueMap.get(lastStep), ignoreLocalsOutputsInLastStep);
      out.appendStep(idStep);
    } else {
      // Steps are written in ascending order, and only the highest step can be masked, e.g. steps
      // 0 to 4 with masking set give step 4 default-valued outputs.
      final List<Long> steps = valueMap.keySet().stream().sorted().collect(Collectors.toList());
      final long lastStep = steps.get(steps.size() - 1);
      for(final long step : steps) {
        final boolean ignoreLocalsAndOutputs = ignoreLocalsOutputsInLastStep && step == lastStep;
        final Step idStep = getStep(identifiers, step, valueMap.get(step), ignoreLocalsAndOutputs);
        out.appendStep(idStep);
      }
    }
  }
  

    /**
     * Execute simulation for the given number of steps. The results are written to the given output vector.
     *
     * @param in     the input values for the executed steps.
     * @param steps   the number of steps to execute.
     * @param out  the writer receiving the recorded output values.
     * @param pmIn      a progress indicator.
     */
  @Override
  public NativeSILSimulationResult executeSteps(final VectorReader in, final long steps, final VectorWriter out, final ProgressMonitor pmIn)
          throws NativeSILRuntimeException, NativeSILTimeoutException, NativeSILInvalidValueException, SimulationCanceledException {
    final ProgressMonitor monitor = pmIn != null ? pmIn : new NullProgressMonitorImpl();


    // The executor is created lazily on the first execution if initialize was not called, or
    // after a failed run.
    if (silExecutor == null) {
          // Passing null makes initialize use a NullProgressMonitorImpl.
          this.initialize(null);
      }
      Preconditions.checkState(silExecutor != null);
  
      long initStep = 0;
      try {
        // The current step is where this run continues, so repeated calls extend one simulation; a
        // failure here becomes a NativeSILRuntimeException with code 0, last step -1 and no
        // result.
        initStep = silExecutor.getCurrentStep();
      } catch(Exception e) {
        throw new NativeSILRuntimeException(null, 0, e.getLocalizedMessage(), -1, null);
      }    

      final boolean createDefaultValue = Boolean.valueOf(this.execSettings.get(DEFAULT_VALUES_WHEN_UNDEFINDED));
      final boolean recordValuesInStepsWithExceptions = Boolean.valueOf(this.execSettings.get(RECORD_VALUES_IN_STEPS_WITH_EXCEPTIONS));
      final boolean onlyRecordLastStep =Boolean.valueOf(this.execSettings.get(ONLY_RECORD_LAST_STEP));
        
      // set params
      if(initStep == 0) {
        // Parameters are sent only to an executor that has not stepped yet, using the input
        // vector's values at step 0; later calls keep them.
        final Stream<Identifier> parameters = this.getIdentifiers(Identifier.IdentifierKind.PARAMETER);
        final List<Value> paramValues = createValueList(parameters.collect(Collectors.toList()), in, 0L, createDefaultValue);
        silExecutor.setParams(paramValues);
      }
  
      // Same order as declareInputs, so each value list matches the native input slots.
      final List<Identifier> inputScalars = getIdentifiers(Identifier.IdentifierKind.INPUT).collect(Collectors.toList());
      // Jump's rows carry the plain outputs only, in scope order; recorded ones are kept by nsil.
      final List<Identifier> outputScalars = getSimulationScope().getOutputs().stream().filter(var -> !var.isRecorded())
          .map(var -> adapt(var, Identifier.IdentifierKind.OUTPUT)).collect(Collectors.toList());

      // start jump and write values:
      int iterations = (int) (steps / MAX_STEPS_PER_JUMP);
      // Rounds up for a partial block: 2500 steps gives 2 full blocks plus 1. Zero steps gives no
      // iterations and an empty result.
      if ((steps % MAX_STEPS_PER_JUMP) > 0) {
          ++iterations;
      }
      monitor.beginTask(TASK_EXECUTING_STEPS, iterations);
      boolean lastStepInvalid = false;
      final List<SimulationResult.StatusMessage> statusMessages = new ArrayList<SimulationResult.StatusMessage>();
      // execute steps
      for (int iteration = 0; iteration < iterations; iteration++) {
        // With initStep 10 and 2500 steps the blocks are 10–1009, 1010–2009 and 2010–2509, the
        // last clipped to initStep + steps - 1.
        long startStep = initStep + (iteration * MAX_STEPS_PER_JUMP);
        long endStep = startStep + MAX_STEPS_PER_JUMP - 1;
        if (endStep >= initStep + steps) {
            endStep = initStep + steps - 1;
        }
        // Stays null when jump throws a plain RuntimeException, so nothing is written for that
        // block.
        LinkedMap<Long, Value[]> valueMap = null;
        setNativeSilInputs(silExecutor, in, inputScalars, startStep, endStep, createDefaultValue);
        boolean abortSimulation = false;
        try {
	        valueMap = silExecutor.jump();
        } catch(final NSILInvalidValueException e) {
          // An invalid value marks the last step invalid; the rows up to the failure are written
          // in finally before the wrapped exception reaches the caller with those rows in its
          // result.
          abortSimulation = true;
          lastStepInvalid = true;
          valueMap = e.getValuesUntilException();
          LOG.debug(e.getMessage());
          final NativeSILSimulationResult result = new NativeSILSimulationResult(statusMessages, valueMap, null);
          throw new NativeSILInvalidValueException(e, e.getMessage(), e.getLastStep(), result);
        } catch(final NSILRuntimeException e) {
          // Same as the invalid-value case, and the result also carries the values kept for
          // recorded outputs.
          abortSimulation = true;
          lastStepInvalid = true;
          valueMap = e.getValuesUntilException();
          final LinkedMap<Long, Value[]> recordedOutputValues = e.getRecordedOutputValues();
          LOG.debug(e.getMessage());
          final NativeSILSimulationResult result = new NativeSILSimulationResult(statusMessages, valueMap, recordedOutputValues);
          throw new NativeSILRuntimeException(e, e.getErrorCode(), e.getMessage(), e.getLastStep(), result);
        } catch(final NSILTimeoutException e) {
          abortSimulation = true;
          // A timeout does not mark the last step invalid, so its outputs are written unmasked
          // whatever RECORD_VALUES_IN_STEPS_WITH_EXCEPTIONS says.
          lastStepInvalid = false;
          valueMap = e.getValuesUntilException();
          LOG.error(e.getMessage());
          NativeSILSimulationResult result = new NativeSILSimulationResult(statusMessages, valueMap, null);
          throw new NativeSILTimeoutException(e, e.getMessage(), e.getLastStep(), result);
        } catch(final RuntimeException e) {
          // Rethrown unchanged after the executor and writer are closed in finally.
          abortSimulation = true;
          lastStepInvalid = true;
          LOG.error("Exception while SIL execution: {}", e);
          throw e;
        } finally {
          // -- write output values in any case --
          // -- after error messge -> close executor
          final boolean ignoreLocalsOutputsInLastStep = !recordValuesInStepsWithExceptions && lastStepInvalid;
          if (!onlyRecordLastStep) {
            setValues(outputScalars, out, valueMap, false, ignoreLocalsOutputsInLastStep);
          } else {
            // With last-step recording, only the final block or a failing block writes, so earlier
            // blocks add nothing to the output.
            if (endStep == (initStep + steps - 1) || lastStepInvalid) {
              setValues(outputScalars, out, valueMap, true, ignoreLocalsOutputsInLastStep);
            }
          }
          // After any failure both the native executor and the output writer are closed, and the
          // monitor is finished. The closed executor is dropped, so the next run creates a new one.
          if (abortSimulation) {
            // close executor
            silExecutor.close();
            // Dropping the closed executor makes the next executeSteps call initialize again and
            // start from step 0 with fresh parameters.
            silExecutor = null;
            // The writer is closed only on failure; after a successful run the caller still owns
            // it.
            out.close();
            monitor.done();
          }

        }
        // done
        monitor.worked(1);
      }
      // On success the result has no values, because all rows already went to the writer; a
      // failing block skips worked and this done.
      monitor.done();
      return new NativeSILSimulationResult(statusMessages, null, null);
  }

	
	@Override
	public SimulationResult executeSteps(VectorReader vector, long steps, String outputVectorName, ProgressMonitor pm) throws SimulationException {
		throw new UnsupportedOperationException("Not yet implemented!");
	}

}
