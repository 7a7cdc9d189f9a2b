/*
 * Holds helpers shared by the executor tests. compile writes one model.c into a directory and
 * compiles it with the test compiler. builder wires that compiler, the shared resource service and
 * a model info provider into an executor builder. Recorder keeps every step it is handed, in
 * arrival order, and notes whether it was closed.
 */
package ct.simulation.sil.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ct.nativeaccess.ResourceServiceFactory;
import ct.simulation.sil.compiler.CtCompiler;
import ct.simulation.sil.compiler.CtCompilerFactory;
import ct.vector.accessor.Step;
import ct.vector.accessor.VectorWriter;

/**
 * Compiles small C models and builds executors for them as a caller of the library does.
 */
final class Models {
	static final CtCompiler GCC = CtCompilerFactory.getInstance().getTestCtCompiler();

	static List<File> compile(File dir, String code) throws IOException {
		File source = new File(dir, "model.c");
		Files.writeString(source.toPath(), code);
		return GCC.compileToObjects(List.of(source), dir, null, null, null);
	}

	/**
	 * The first argument is the scope to execute. The varargs list every scope the provider
	 * describes for the library and may include others, as when two executors share one library.
	 */
	static NativeSILExecutorBuilder builder(NativeSILScope scope, List<File> objects, List<File> libraries,
			NativeSILScope... scopesInLibrary) {
		return new NativeSILExecutorBuilder(scope).useCompilerService(GCC)
				.useResourceService(ResourceServiceFactory.getInstance()).useNativeSILModelInfoProvider(
						new NativeSILModelInfoProvider(List.of(scopesInLibrary), objects, libraries, null));
	}

	/** Keeps the steps it is given. */
	static class Recorder implements VectorWriter {
		final List<Step> steps = new ArrayList<>();
		boolean closed;

		@Override
		public void appendStep(Step step) {
			steps.add(step);
		}

		@Override
		public void close() {
			closed = true;
		}
	}
}
