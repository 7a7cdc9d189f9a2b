/*
 * Builds a dynamic library with the gcc found under an installation root, running each call
 * through ToolCaller with that root's bin directory prepended to the child's PATH.
 * compileToObjects compiles each source separately into an .obj file in the working directory, and
 * linkToDynamicLibrary links such objects with -shared. A call counts as successful only when gcc
 * exits with 0 and the expected output file exists; otherwise gcc's error output goes into the
 * thrown exception.
 */
package ct.simulation.sil.compiler;

import ct.core.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GccCtCompiler implements CtCompiler {
	private File gccBinRoot;

	public GccCtCompiler(String installationRoot) {
		// A missing root or bin directory fails at construction with an unchecked
		// RuntimeException, before any compile is attempted.
		File root = new File(installationRoot);
		if (!root.exists()) {
			throw new RuntimeException("GCC root " + installationRoot + " does not exist.");
		}
		gccBinRoot = new File(root, "bin");
		if (!gccBinRoot.exists()) {
			throw new RuntimeException("GCC root " + installationRoot + " does not contain a bin directory.");
		}
	}

	@Override
	public List<File> compileToObjects(Collection<File> srcFiles, File workingDirectory, List<String> includeDirs,
			Map<String, String> defines, ProgressMonitor pm) throws CompilationFailedException {
		List<File> objectFiles = new ArrayList<>();
		// Sources are compiled in input order; the first failure throws, leaving earlier object
		// files on disk.
		for (File srcFile : srcFiles) {
			File objFile = singleCompileToObject(srcFile, workingDirectory, includeDirs, defines);
			objectFiles.add(objFile);
		}
		return objectFiles;
	}

	private File singleCompileToObject(File translationUnit, File workingDirectory, List<String> includeDirs,
			Map<String, String> defines) throws CompilationFailedException {
		if (!workingDirectory.exists()) {
			throw new CompilationFailedException("Working directory does not exist: " + workingDirectory.getAbsolutePath());
		} else if (!workingDirectory.isDirectory()) {
			throw new CompilationFailedException("Working directory is not a directory: " + workingDirectory.getAbsolutePath());
		}
		// The object name is the source file name plus .obj, e.g. model.c becomes model.c.obj, so
		// sources need distinct file names.
		File objFile = new File(workingDirectory, translationUnit.getName() + ".obj");

		ToolCaller.ToolCallerBuilder callBuilder = ToolCaller.createToolCallerBuilder("gcc").addPath(gccBinRoot.getAbsolutePath())
				.inWorkingDirectory(workingDirectory)
				// treat the input as C source regardless of its file suffix
				.addArgument("-x").addArgument("c")
				// compile only, no linking as the library has to be created
				.addArgument("-c").addArgument("-o").addArgument(objFile.getAbsolutePath())
				// produce position independent code to be used inside a
				// dynamic library
				.addArgument("-fPIC");

		if (includeDirs != null) {
			for (String includeDir : includeDirs) {
				callBuilder.addArgument("-I");
				callBuilder.addArgument(includeDir);
			}
		}
		if (defines != null) {
			for (String define : defines.keySet()) {
				String value = defines.get(define);
				// Null or blank values give a bare flag: {DEBUG="", N="4"} gives -DDEBUG and
				// -DN=4.
				if (value != null && value.trim().length() > 0) {
					callBuilder.addArgument("-D" + define + "=" + value);
				} else {
					callBuilder.addArgument("-D" + define);
				}
			}
		}
		callBuilder.addArgument(translationUnit.getAbsolutePath());
		ToolCaller caller = callBuilder.create();
		int result = caller.run();
		if (result == 0 && objFile.exists()) {
			return objFile;
		} else {
			String errMsg = caller.getErrorAsString();
			throw new CompilationFailedException("Compilation failed: " + errMsg);
		}
	}

	@Override
	public void linkToDynamicLibrary(Collection<File> objFiles, List<String> libraryDirs, List<String> libraries,
			File libraryFile) throws LinkingFailedException {
		// No working directory is set, so ToolCaller runs gcc in a fresh managed temp directory;
		// hence the absolute paths.
		ToolCaller.ToolCallerBuilder callBuilder = ToolCaller.createToolCallerBuilder("gcc").addArgument("-o")
				.addArgument(libraryFile.getAbsolutePath()).addArgument("-shared").addPath(gccBinRoot.getAbsolutePath());
		// The objects come before the libraries, so that the linker takes from an archive what they
		// need.
		for (File objFile : objFiles) {
			callBuilder.addArgument(objFile.getAbsolutePath());
		}
		if (libraryDirs != null) {
			for (String libraryDir : libraryDirs) {
				callBuilder.addArgument("-L").addArgument(libraryDir);
			}
		}
		if (libraries != null) {
			for (String library : libraries) {
				// Entries are passed verbatim, so each must be a complete argument such as -lm.
				callBuilder.addArgument(library);
			}
		}
		ToolCaller caller = callBuilder.create();
		int result = caller.run();
		// Same rule as compiling: exit code 0 and an existing library file.
		if (result == 0 && libraryFile.exists()) {
			return;
		} else {
			String errMsg = caller.getErrorAsString();
			throw new LinkingFailedException("Linking failed: " + errMsg);
		}
	}
}
