/*
 * Holds localized message strings as static fields, which the static initializer hands to
 * Internationalization.initializeMessages with the bundle name Messages once, when the class is
 * first loaded and before any field is read.
 */
package ct.simulation.sil.core.internal;

import ct.core.Internationalization;

public class Messages {
  public static String HOST_COMPILER;
  public static String EXECUTION_MODEL_EXCEPTION;
  public static String EXCEPTION_HINT;
  public static String TIMEOUT_OCCURRED;
  public static String NSIL_RUNTIME_EXCEPTION;
  public static String NSIL_UNKNOWN_ERROR;

  public static String UNDEFINED_VALUE;
  public static String INVALID_VALUE;

  public static String PRECISION_LOSS;

  public static String ArchitectureUpdateProgressTaskNameSimulationSIL;
  public static String ArchitectureUpdateProgressTaskNameTestCaseSIL;

  static {
    Internationalization.initializeMessages("Messages", Messages.class);
  }
}
