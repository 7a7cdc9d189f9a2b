package ct.simulation.sil.core;

import ct.simulation.core.SimulationException;
import ct.simulation.core.SimulationResult;
import ct.system.OS;

import java.util.HashMap;
import java.util.Map;

/**
 * The NativeSILRuntimeException informs about an internal failure of the
 * executed native SIL code/model. Examples for such exceptions are an out of
 * bounds access on an array variable or an endless recursion (stack overflow
 * exception).
 * <p/>
 * The exception contains a simulation result (see getSimulationResultSoFar method)
 * which holds all the values recorded until the exception occurred.
 */
public class NativeSILRuntimeException extends SimulationException {
  private static final long serialVersionUID = 8271570608429495849L;

  private NativeSILExceptionError error;

  /**
   * Lazy holder: CODEMAP is built on first use of toEnum or getErrorCode. Class initialization
   * runs init() exactly once, even when the first calls are concurrent.
   */
  private static class CodeMapHolder {
    private static final Map<Integer, NativeSILExceptionError> CODEMAP = init();

    private static Map<Integer, NativeSILExceptionError> init() {
      Map<Integer, NativeSILExceptionError> map = new HashMap<>();

      // The table depends on the host OS when the class loads; codes not listed in the active
      // branch resolve to UNKNOWN. Hex literals above 0x7FFFFFFF are negative ints, so 0xC0000005
      // is stored as -1073741819 and must arrive as that signed value.
      if (OS.isWindows()) {
        // Windows Specific
        map.put(0xC0000005, NativeSILExceptionError.EXCEPTION_ACCESS_VIOLATION);
        map.put(0xC000008C, NativeSILExceptionError.EXCEPTION_ARRAY_BOUNDS_EXCEEDED);
        map.put(0x80000003, NativeSILExceptionError.EXCEPTION_BREAKPOINT);
        map.put(0x80000002, NativeSILExceptionError.EXCEPTION_DATATYPE_MISALIGNMENT);
        map.put(0xC000008D, NativeSILExceptionError.EXCEPTION_FLT_DENORMAL_OPERAND);
        map.put(0xC000008E, NativeSILExceptionError.EXCEPTION_FLT_DIVIDE_BY_ZERO);
        map.put(0xC000008F, NativeSILExceptionError.EXCEPTION_FLT_INEXACT_RESULT);
        map.put(0xC0000090, NativeSILExceptionError.EXCEPTION_FLT_INVALID_OPERATION);
        map.put(0xC0000091, NativeSILExceptionError.EXCEPTION_FLT_OVERFLOW);
        map.put(0xC0000092, NativeSILExceptionError.EXCEPTION_FLT_STACK_CHECK);
        map.put(0xC0000093, NativeSILExceptionError.EXCEPTION_FLT_UNDERFLOW);
        map.put(0xC000001D, NativeSILExceptionError.EXCEPTION_ILLEGAL_INSTRUCTION);
        map.put(0xC0000006, NativeSILExceptionError.EXCEPTION_IN_PAGE_ERROR);
        map.put(0xC0000094, NativeSILExceptionError.EXCEPTION_INT_DIVIDE_BY_ZERO);
        map.put(0xC0000095, NativeSILExceptionError.EXCEPTION_INT_OVERFLOW);
        map.put(0xC0000026, NativeSILExceptionError.EXCEPTION_INVALID_DISPOSITION);
        map.put(0xC0000025, NativeSILExceptionError.EXCEPTION_NONCONTINUABLE_EXCEPTION);
        map.put(0xC0000096, NativeSILExceptionError.EXCEPTION_PRIV_INSTRUCTION);
        map.put(0x80000004, NativeSILExceptionError.EXCEPTION_SINGLE_STEP);
        map.put(0xC00000FD, NativeSILExceptionError.EXCEPTION_STACK_OVERFLOW);
        // On Windows only, -1 gives UNKNOWN a code, so getErrorCode() on UNKNOWN returns -1 here
        // and throws on other hosts.
        map.put(-1, NativeSILExceptionError.UNKNOWN);
      } else {
        // Unix Specific
        map.put(4, NativeSILExceptionError.EXCEPTION_ILLEGAL_INSTRUCTION);
        map.put(6, NativeSILExceptionError.EXCEPTION_NONCONTINUABLE_EXCEPTION);
        map.put(7, NativeSILExceptionError.EXCEPTION_ACCESS_VIOLATION);
        map.put(8, NativeSILExceptionError.EXCEPTION_INT_DIVIDE_BY_ZERO);
        map.put(11, NativeSILExceptionError.EXCEPTION_ACCESS_VIOLATION);
        map.put(31, NativeSILExceptionError.EXCEPTION_ILLEGAL_INSTRUCTION);
      }
      return map;
    }

    /**
     * Never returns null; any unmapped code, including zero, yields UNKNOWN.
     */
    private static NativeSILExceptionError getExceptionError(int errorCode) {
      NativeSILExceptionError error = CODEMAP.get(errorCode);
      if (error != null) {
        return error;
      }
      return NativeSILExceptionError.UNKNOWN;
    }
  }

  /**
   * This enum contains all possible errors of a native sil runtime error.
   */
  public enum NativeSILExceptionError {
    EXCEPTION_ACCESS_VIOLATION,
    EXCEPTION_ARRAY_BOUNDS_EXCEEDED,
    EXCEPTION_BREAKPOINT,
    EXCEPTION_DATATYPE_MISALIGNMENT,
    EXCEPTION_FLT_DENORMAL_OPERAND,
    EXCEPTION_FLT_DIVIDE_BY_ZERO,
    EXCEPTION_FLT_INEXACT_RESULT,
    EXCEPTION_FLT_INVALID_OPERATION,
    EXCEPTION_FLT_OVERFLOW,
    EXCEPTION_FLT_STACK_CHECK,
    EXCEPTION_FLT_UNDERFLOW,
    EXCEPTION_ILLEGAL_INSTRUCTION,
    EXCEPTION_IN_PAGE_ERROR,
    EXCEPTION_INT_DIVIDE_BY_ZERO,
    EXCEPTION_INT_OVERFLOW,
    EXCEPTION_INVALID_DISPOSITION,
    EXCEPTION_NONCONTINUABLE_EXCEPTION,
    EXCEPTION_PRIV_INSTRUCTION,
    EXCEPTION_SINGLE_STEP,
    EXCEPTION_STACK_OVERFLOW,
    /**
     * unknown error.
     */
    UNKNOWN;

    /**
     * Transforms the value supplied by the native library into a NativeSILExceptionError.
     * <p/>
     * If the errorCode is unknown the value "UNKNOWN" is returned.
     *
     * @param errorCode The error code as returned by the native lib.
     * @return the error type or NativeSILExceptionError.UNKNOWN for unknown errors
     */
    public static NativeSILExceptionError toEnum(int errorCode) {
      return CodeMapHolder.getExceptionError(errorCode);
    }

    /**
     * Reverse lookup over the map. It throws RuntimeException when no code maps to this constant,
     * which on non-Windows hosts is true for most constants. When several codes share a constant,
     * the one returned follows HashMap iteration order, not insertion order.
     */
    public int getErrorCode() {
      return CodeMapHolder.CODEMAP.entrySet().stream().filter(e -> e.getValue().equals(this)).
        map(e -> e.getKey()).findFirst().orElseThrow(() -> new RuntimeException("No value found for " + this.name()));
    }
  }


  /**
   * Create a new NativeSILRuntimeException using an already existing
   * partial SimulationResult until the error occurred.
   *
   * @param cause                     The cause of the exception
   * @param errorCode                 The error code that is sent by the native DLL ({@link NativeSILExceptionError})
   * @param errorMessage              The error message that is sent by the native DLL
   * @param stepNumberCausingException The step number that caused the exception.
   * @param result                    The values until the exception occurred.
   */
  public NativeSILRuntimeException(Exception cause, int errorCode, String errorMessage, long stepNumberCausingException, SimulationResult result) {
    super(cause, errorMessage, result, stepNumberCausingException);

    // error is never null, since toEnum falls back to UNKNOWN.
    this.error = NativeSILExceptionError.toEnum(errorCode);
  }

  /**
   * Returns the type ({@link NativeSILExceptionError}) of the NativeSILRuntimeException.
   *
   * @return the type of error
   */
  public NativeSILExceptionError getNativeSILExceptionError() {
    return error;
  }

  /**
   * The constructor must receive a NativeSILSimulationResult; any other SimulationResult subtype
   * makes this cast throw ClassCastException.
   */
  @Override
  public NativeSILSimulationResult getSimulationResultSoFar() {
    return (NativeSILSimulationResult) super.getSimulationResultSoFar();
  }
}
