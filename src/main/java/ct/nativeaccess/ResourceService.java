/*
 * Creates temporary directories, records each in a list, and deletes them with their contents from
 * a shutdown hook when the JVM exits. It also opens class resources, throwing
 * FileNotFoundException where the class lookup would give a null stream.
 */
package ct.nativeaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Gives temporary directories and the resources of classes.
 */
public class ResourceService {
	private final List<File> tempDirectories = new ArrayList<>();

	ResourceService() {
		// The hook runs on its own thread at exit while directories may still be added from other
		// threads, so both sides lock the list. deleteQuietly ignores failures, so the remaining
		// directories are still removed.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			synchronized (tempDirectories) {
				tempDirectories.forEach(FileUtils::deleteQuietly);
			}
		}));
	}

	public ManagedTempDirectory createManagedTempDirectory() {
		try {
			File directory = Files.createTempDirectory("ct").toFile();
			synchronized (tempDirectories) {
				tempDirectories.add(directory);
			}
			return new ManagedTempDirectory(directory);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The resource is looked up relative to the package of the given class.
	 */
	public InputStream getResourceAsStream(Class<?> c, String name) throws IOException {
		InputStream stream = c.getResourceAsStream(name);
		if (stream == null) {
			throw new FileNotFoundException("Resource " + name + " of " + c.getName() + " not found.");
		}
		return stream;
	}
}
