package ct.simulation.sil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ct.values.types.TypeInt;

class NativeSILExecutorBuilderTest {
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

		File dll = builder.build(null).getSimulationDLL();

		assertEquals(new File(cache, "dllharness.dll").getAbsoluteFile(), dll);
		assertTrue(new File(work, "dllharness.c").exists());
		NativeSILExecutorBuilder second = new NativeSILExecutorBuilder(SCOPE).useCacheDirectory(cache);
		assertTrue(second.isCacheDirectoryFilled());
		// No compiler is given: only a reused library can make this build succeed.
		assertEquals(dll, second.build(null).getSimulationDLL());
	}
}
