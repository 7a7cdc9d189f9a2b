package ct.nativeaccess;

import java.util.List;

/**
 * Prepares the start of native tools.
 */
public class NativeExecutor {

	/**
	 * A process builder for the command whose first element names a native tool found on the PATH.
	 */
	public ProcessBuilder command(Class<?> caller, List<String> command) {
		return new ProcessBuilder(command);
	}
}
