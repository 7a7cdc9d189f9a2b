/*
 * Exercises the test compiler's two calls. compileToObjects turns each C source into an object
 * file and applies include directories and macro definitions. linkToDynamicLibrary links objects
 * into a shared library. A failure in either must surface as an exception whose message names the
 * offending file. Each test writes its sources into a fresh JUnit temporary directory.
 */
package ct.simulation.sil.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GccCtCompilerTest {
	private final CtCompiler compiler = CtCompilerFactory.getInstance().getTestCtCompiler();

	@TempDir
	File dir;

	/**
	 * Writes the code into a file of that name in the temporary directory and returns the file, so
	 * each test can set up sources in one line.
	 */
	private File write(String name, String code) throws IOException {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), code);
		return file;
	}

	@Test
	void compilesEachSourceWithIncludesAndDefinesThenLinks() throws IOException {
		File include = new File(dir, "inc");
		include.mkdir();
		Files.writeString(new File(include, "scale.h").toPath(), "#define SCALE(x) ((x) * FACTOR)\n");
		// a.c compiles only if three things hold: the include directory resolves scale.h, FACTOR
		// is defined for SCALE, and BARE is defined, because #error fires otherwise. BARE maps to
		// a single space, which checks that a blank value still defines the macro.
		File a = write("a.c", "#include <scale.h>\n#ifndef BARE\n#error no bare define\n#endif\nint twice(int x) { return SCALE(x); }\n");
		File b = write("b.c", "int twice(int x);\nint four(int x) { return twice(twice(x)); }\n");

		List<File> objects = compiler.compileToObjects(List.of(a, b), dir, List.of(include.getPath()),
				Map.of("FACTOR", "2", "BARE", " "), null);

		// Each object is named after its whole source file name plus .obj, is placed in the output
		// directory, and comes back in source order.
		assertEquals(List.of(new File(dir, "a.c.obj"), new File(dir, "b.c.obj")), objects);
		File library = new File(dir, "lib.so");
		// b.c calls twice, which is defined only in a.c, so the link succeeds only if the objects
		// resolve each other; the check is just that the library file is non-empty.
		compiler.linkToDynamicLibrary(objects, null, null, library);
		assertTrue(library.length() > 0);
	}

	@Test
	void syntaxErrorGivesGccMessage() throws IOException {
		File bad = write("bad.c", "int f( { return 0; }\n");
		CompilationFailedException e = assertThrows(CompilationFailedException.class,
				() -> compiler.compileToObjects(List.of(bad), dir, null, null, null));
		assertTrue(e.getMessage().contains("bad.c"), e.getMessage());
	}

	@Test
	void missingObjectGivesLinkerMessage() {
		File missing = new File(dir, "missing.o");
		LinkingFailedException e = assertThrows(LinkingFailedException.class,
				() -> compiler.linkToDynamicLibrary(List.of(missing), null, null, new File(dir, "lib.so")));
		assertTrue(e.getMessage().contains("missing.o"), e.getMessage());
	}
}
