/*
 * Covers how the executor builder produces the native simulation library. It writes the harness
 * source to the working directory and the library to the cache directory, and a later builder
 * reuses a filled cache without any compiler. It also links a listed static archive when no
 * directory is set, and rejects integer variables wider than 32 bits.
 */
package ct.simulation.sil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.simulation.sil.compiler.ToolCaller;
import ct.values.types.TypeInt;
import ct.values.types.TypeInt64;

class NativeSILExecutorBuilderTest {
	/**
	 * This scope has null input and parameter lists and only one output, count, which step
	 * increments each call.
	 */
	private static final NativeSILScope SCOPE = new NativeSILScope("step", 1, null, null,
			List.of(new NativeSILVariable("count", new TypeInt(32, true))));

	@TempDir
	File dir;

	@Test
	void buildWritesTheLibraryAndASecondBuildOnTheCacheReusesIt() throws IOException {
		File cache = new File(dir, "cache");
		File work = new File(dir, "work");
		cache.mkdir();
		work.mkdir();
		List<File> objects = Models.compile(dir, "int count; void step(void) { count++; }\n");
		NativeSILExecutorBuilder builder = Models.builder(SCOPE, objects, null, SCOPE).useCacheDirectory(cache)
				.useWorkingDirectory(work);
		assertFalse(builder.isCacheDirectoryFilled());

		// The first build fills the cache: the library lands there as dllharness.dll, as an
		// absolute path, and the generated harness source lands in the working directory.
		File dll = builder.build(null).getSimulationDLL();

		assertEquals(new File(cache, "dllharness.dll").getAbsoluteFile(), dll);
		assertTrue(new File(work, "dllharness.c").exists());
		// The second builder gets only the scope and the cache directory, with no compiler,
		// objects, provider or working directory.
		NativeSILExecutorBuilder second = new NativeSILExecutorBuilder(SCOPE).useCacheDirectory(cache);
		assertTrue(second.isCacheDirectoryFilled());
		// No compiler is given: only a reused library can make this build succeed.
		assertEquals(dll, second.build(null).getSimulationDLL());
	}

	@Test
	void buildsWithNoDirectorySetAndLinksAListedArchive() throws Exception {
		File libDir = new File(dir, "lib");
		libDir.mkdir();
		File helper = new File(libDir, "helper.c");
		Files.writeString(helper.toPath(), "int helper(int x) { return 10 * x; }\n");
		List<File> helperObjects = Models.GCC.compileToObjects(List.of(helper), libDir, null, null, null);
		File archive = new File(libDir, "libhelper.a");
		// ar rcs packs the helper object into a static archive; an exit code of 0 means ar
		// succeeded.
		assertEquals(0, ToolCaller.createToolCallerBuilder("ar").addArgument("rcs").addArgument(archive.getPath())
				.addArgument(helperObjects.get(0).getPath()).create().run());
		NativeSILScope scope = new NativeSILScope("tick", 1, List.of(new NativeSILVariable("n", new TypeInt(32, true))), null,
				List.of(new NativeSILVariable("out", new TypeInt(32, true))));
		// The model calls helper, which is defined only in libhelper.a, so the build must link the
		// archive listed as a library.
		List<File> objects = Models.compile(dir, "int helper(int); int n, out; void tick(void) { out = helper(n); }\n");
		Models.Recorder writer = new Models.Recorder();

		// Neither a working nor a cache directory is set before this build.
		try (NativeSILSimulationExecutor executor = Models.builder(scope, objects, List.of(archive), scope).build(null)) {
			executor.executeSteps((id, s) -> TypeInt64.createValue(4), 1, writer, null);
		}

		// With n = 4 in the single step, out = helper(4) = 10 * 4 = 40. The lookup identifier has
		// a null type, which works because equality ignores the type.
		assertEquals(40, writer.steps.get(0).getValue(new Identifier("out", null, IdentifierKind.OUTPUT)).longValue());
	}

	@Test
	void integerWiderThan32BitsIsRejected() {
		NativeSILScope scope = new NativeSILScope("step", 1, List.of(new NativeSILVariable("wide", new TypeInt(64, true))), null, null);
		// A 64-bit signed int input must make build throw IllegalArgumentException, even with no
		// objects to compile.
		assertThrows(IllegalArgumentException.class, () -> Models.builder(scope, List.of(), null, scope).build(null));
	}
}
