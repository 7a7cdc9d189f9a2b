package ct.nativeaccess;

import java.io.File;

/**
 * A temporary directory that is removed, with its contents, when the JVM exits.
 */
public class ManagedTempDirectory {
	private final File path;

	ManagedTempDirectory(File path) {
		this.path = path;
	}

	public File getPath() {
		return path;
	}
}
