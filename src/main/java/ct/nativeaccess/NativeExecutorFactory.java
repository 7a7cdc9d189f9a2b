/*
 * Hands out one shared NativeExecutor, created when the class initializes.
 */
package ct.nativeaccess;

public class NativeExecutorFactory {
	private static final NativeExecutor INSTANCE = new NativeExecutor();

	public static NativeExecutor getInstance() {
		return INSTANCE;
	}
}
