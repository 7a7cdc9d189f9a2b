/*
 * Two-stage contract: compile C sources into object files within a working directory, then link
 * those objects with library directories and libraries into one dynamic library file.
 */
package ct.simulation.sil.compiler;

import ct.core.ProgressMonitor;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CtCompiler {
	public List<File> compileToObjects(Collection<File> srcFiles, File workingDirectory, List<String> includeDirs,
			Map<String, String> defines, ProgressMonitor pm) throws CompilationFailedException;

	public void linkToDynamicLibrary(Collection<File> objectFiles, List<String> libraryDirs, List<String> libraries,
			File libraryFile) throws LinkingFailedException;
}
