/*
 * Lazily created singleton, via the holder class, that picks a GCC installation root once: /usr on
 * Linux, otherwise the EP_MINGW64_LOC variable or a fixed MinGW default, and hands out
 * GccCtCompiler instances for that root.
 */
package ct.simulation.sil.compiler;

import ct.system.OS;

import java.util.Optional;

public class CtCompilerFactory {
	protected static final String MINGW64_ENVIRONMENT_VAR = "EP_MINGW64_LOC";
	protected static final String MINGW64_DEFAULT_ROOT = "C:\\mingw64\\6.3";

	protected String rootDir;

	private CtCompilerFactory() {
		String[] rootDirs = {
				Optional.ofNullable(System.getenv(MINGW64_ENVIRONMENT_VAR)).orElse(MINGW64_DEFAULT_ROOT), "/usr" };
		// Index 1 is /usr; every other OS gets the MinGW entry.
		int osIndex = OS.isLinux() ? 1 : 0;
		this.rootDir = rootDirs[osIndex];
	}

	public CtCompiler getTestCtCompiler() {
		return new GccCtCompiler(rootDir);
	}

	public String getTestCompilerRootPath() {
		return rootDir;
	}

	private static class CtCompilerFactoryHolder {
		private static CtCompilerFactory INSTANCE = new CtCompilerFactory();
	}

	public static CtCompilerFactory getInstance() {
		return CtCompilerFactoryHolder.INSTANCE;
	}

}
