package ct.system;

import java.util.Locale;

/**
 * Tells the host operating system from the JVM's os.name property.
 */
public class OS {
	private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static boolean isWindows() {
		return NAME.startsWith("windows");
	}

	public static boolean isLinux() {
		return NAME.startsWith("linux");
	}
}
