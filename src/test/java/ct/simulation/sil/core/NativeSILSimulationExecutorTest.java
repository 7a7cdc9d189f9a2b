/*
 * Runs small compiled C models through NativeSILSimulationExecutor and checks the values it writes
 * back. The main model pairs each supported input type with an output computed in C: double,
 * float, signed char, unsigned short, int, unsigned int, _Bool and an enumeration. Other tests
 * cover restarting with initialize, several scopes in one library, identifier creators, native
 * crashes, recorded outputs, execution settings and undefined inputs. Each test compiles into its
 * own JUnit temporary directory and closes its executors through try-with-resources.
 */
package ct.simulation.sil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ct.architecture.Identifier;
import ct.architecture.Identifier.IdentifierKind;
import ct.simulation.sil.core.NativeSILRuntimeException.NativeSILExceptionError;
import ct.values.Value;
import ct.values.types.TypeBoolean;
import ct.values.types.TypeEnumeration;
import ct.values.types.TypeFloat;
import ct.values.types.TypeFloat64;
import ct.values.types.TypeInt;
import ct.values.types.TypeInt64;
import ct.vector.accessor.Step;
import ct.vector.accessor.VectorReader;

class NativeSILSimulationExecutorTest {
	/**
	 * step never resets total, so it keeps adding n across calls. The outputs therefore only match
	 * if model state carries from one step to the next and from one executeSteps call to the next.
	 */
	static final String MODEL = "double x; float xf; signed char c; unsigned short us; int n; unsigned int u; _Bool b; int e;\n"
			+ "int gain;\n"
			+ "double y; float yf; signed char nc; unsigned short us1; int total; unsigned int u2; _Bool nb; int e1;\n"
			+ "void step(void) { y = x * gain; yf = xf * 2; nc = -c; us1 = us + 1; total += n; u2 = u * 2; nb = !b; e1 = e + 1; }\n";

	/**
	 * Each variable's type mirrors its C declaration. double and float are 64 and 32 bit floats,
	 * signed char is 8 bit signed, unsigned short is 16 bit unsigned, and int is 32 bit signed
	 * while unsigned int is 32 bit unsigned. _Bool is boolean, and the int fields e and e1 are
	 * enumerations.
	 */
	static final NativeSILScope SCOPE = new NativeSILScope("step", 7,
			List.of(var("x", new TypeFloat(64)), var("xf", new TypeFloat(32)), var("c", new TypeInt(8, true)),
					var("us", new TypeInt(16, false)), var("n", new TypeInt(32, true)),
					var("u", new TypeInt(32, false)), var("b", new TypeBoolean()), var("e", new TypeEnumeration())),
			List.of(var("gain", new TypeInt(32, true))),
			List.of(var("y", new TypeFloat(64)), var("yf", new TypeFloat(32)), var("nc", new TypeInt(8, true)),
					var("us1", new TypeInt(16, false)), var("total", new TypeInt(32, true)),
					var("u2", new TypeInt(32, false)), var("nb", new TypeBoolean()), var("e1", new TypeEnumeration())));

	/** Inputs of step s: x = s/2, xf = s/4, c = s%100-50, us = s, n = s+1, u = 2e9+s, b = s even, e = s%3. */
	static final VectorReader READER = (id, s) -> {
		// Every value comes as a 64-bit integer or double, so the tests rely on the executor
		// fitting each one to its variable's narrower C type. n gets s + 1, and us falls to the
		// default branch and gets s.
		switch (id.getName()) {
		case "x": return TypeFloat64.createValue(s * 0.5);
		case "xf": return TypeFloat64.createValue(s * 0.25);
		// c stays between -50 and 49 and so fits a signed char; nc = -c then stays between -49 and
		// 50.
		case "c": return TypeInt64.createValue(s % 100 - 50);
		// u starts at two billion, above the signed 32-bit maximum, so it is only right if carried
		// as unsigned. u2 = 2u = 4e9 + 2s stays below the unsigned 32-bit maximum of about 4.29e9
		// for every step these tests run.
		case "u": return TypeInt64.createValue(2_000_000_000L + s);
		case "b": return TypeInt64.createValue(s % 2 == 0 ? 1 : 0);
		case "e": return TypeInt64.createValue(s % 3);
		case "gain": return TypeInt64.createValue(3);
		default: return TypeInt64.createValue(id.getName().equals("n") ? s + 1 : s);
		}
	};

	@TempDir
	File dir;

	static NativeSILVariable var(String name, ct.values.Type type) {
		return new NativeSILVariable(name, type);
	}

	/**
	 * Looks an output up in the values map with a null-typed identifier, which works because
	 * identifiers compare by name and kind only.
	 */
	static Value out(Step step, String name) {
		return step.getValues().get(new Identifier(name, null, IdentifierKind.OUTPUT));
	}

	/**
	 * Worked for s = 4: x = 2 and gain = 3 give y = 6 = 1.5 * 4, and xf = 1 gives yf = 2. c = -46
	 * gives nc = 46, and us = 4 gives us1 = 5. total has added n = 1..5, which is 15 = 5 * 6 / 2.
	 * b = 1 gives nb = 0, and e = 1 gives e1 = 2.
	 */
	static void assertOutputs(long s, Step step) {
		assertEquals(s, step.getStepNumber());
		assertEquals(1.5 * s, out(step, "y").doubleValue());
		assertEquals(0.5 * s, out(step, "yf").doubleValue());
		assertEquals(50 - s % 100, out(step, "nc").longValue());
		assertEquals(s + 1, out(step, "us1").longValue());
		// The triangular formula holds only if the run began at step 0 from total = 0 and no step
		// was skipped or repeated.
		assertEquals((s + 1) * (s + 2) / 2, out(step, "total").longValue());
		assertEquals(4_000_000_000L + 2 * s, out(step, "u2").longValue());
		assertEquals(s % 2, out(step, "nb").longValue());
		assertEquals(s % 3 + 1, out(step, "e1").longValue());
	}

	/**
	 * Compiles the model into the temporary directory and builds an executor whose library
	 * describes only the given scope, using the same directory as the working directory.
	 */
	NativeSILSimulationExecutor build(NativeSILScope scope, String model) throws IOException {
		return Models.builder(scope, Models.compile(dir, model), null, scope).useWorkingDirectory(dir).build(null);
	}

	@Test
	void stepsEveryTypeOverManyJumpsAndGoesOn() throws Exception {
		try (NativeSILSimulationExecutor executor = build(SCOPE, MODEL)) {
			executor.initialize(null);
			Models.Recorder writer = new Models.Recorder();
			executor.executeSteps(READER, 2500, writer, null);
			executor.executeSteps(READER, 3, writer, null);

			// 2500 + 3 steps form one sequence numbered 0..2502. The second call resumes at step
			// 2500, and total still holds the earlier sum.
			assertEquals(2503, writer.steps.size());
			for (int s = 0; s < 2503; s++) {
				assertOutputs(s, writer.steps.get(s));
			}
		}
	}

	@Test
	void secondInitializeStartsAgainFromTheInitialState() throws Exception {
		try (NativeSILSimulationExecutor executor = build(SCOPE, MODEL)) {
			executor.initialize(null);
			executor.executeSteps(READER, 5, new Models.Recorder(), null);
			// Five steps have left total at 15. The second initialize must reset both the model
			// state and the step count, so the single step after it is step 0 with total = 1.
			executor.initialize(null);
			Models.Recorder writer = new Models.Recorder();
			executor.executeSteps(READER, 1, writer, null);

			assertOutputs(0, writer.steps.get(0));
		}
	}

	@Test
	void eachScopeOfOneLibraryStepsItsOwnFunction() throws Exception {
		NativeSILScope a = new NativeSILScope("step_a", 1, List.of(var("a_in", new TypeFloat(64))), null,
				List.of(var("a_out", new TypeFloat(64))));
		NativeSILScope b = new NativeSILScope("step_b", 2, null, null, List.of(var("b_count", new TypeInt(32, true))));
		List<File> objects = Models.compile(dir, "double a_in, a_out; int b_count;\n"
				+ "void step_a(void) { a_out = 2 * a_in; }\nvoid step_b(void) { b_count++; }\n");
		File cache = new File(dir, "cache");
		cache.mkdir();
		Models.Recorder aSteps = new Models.Recorder();
		Models.Recorder bSteps = new Models.Recorder();
		// Both executors use one library built from one source into one shared cache, and each
		// steps only its own function. step_a gets a_in = s + 0.25, so a_out = 2s + 0.5 gives 0.5,
		// 2.5, 4.5. step_b counts 1, 2, 3.
		try (NativeSILSimulationExecutor aExecutor = Models.builder(a, objects, null, a, b).useCacheDirectory(cache).build(null);
				NativeSILSimulationExecutor bExecutor = Models.builder(b, objects, null, a, b).useCacheDirectory(cache).build(null)) {
			aExecutor.executeSteps((id, s) -> TypeFloat64.createValue(s + 0.25), 3, aSteps, null);
			// step_b reads no inputs or parameters, and the executor runs here with a null reader.
			bExecutor.executeSteps(null, 3, bSteps, null);
		}

		assertEquals(List.of(0.5, 2.5, 4.5), aSteps.steps.stream().map(s -> out(s, "a_out").doubleValue()).collect(Collectors.toList()));
		assertEquals(List.of(1L, 2L, 3L), bSteps.steps.stream().map(s -> out(s, "b_count").longValue()).collect(Collectors.toList()));
	}

	@Test
	void identifiersComeFromTheGivenCreatorOrTheDefaultOne() throws Exception {
		NativeSILScope scope = new NativeSILScope("step", 1, List.of(var("n", new TypeInt(32, true))),
				List.of(var("gain", new TypeInt(32, true))), List.of(var("total", new TypeInt(32, true))));
		List<File> objects = Models.compile(dir, "int n, gain, total; void step(void) { total += n * gain; }\n");
		NativeSILExecutorBuilder builder = Models.builder(scope, objects, null, scope).useWorkingDirectory(dir);

		// One builder builds twice. The first build uses the default creator, which keeps the bare
		// names in the order inputs, parameters, outputs. The creator set afterwards applies to
		// the second build only, giving the m. prefix.
		try (NativeSILSimulationExecutor plain = builder.build(null);
				NativeSILSimulationExecutor named = builder.useIdentifierCreator((name, type, kind) -> new Identifier("m." + name, type, kind)).build(null)) {
			assertEquals(List.of(new Identifier("n", null, IdentifierKind.INPUT), new Identifier("gain", null, IdentifierKind.PARAMETER),
					new Identifier("total", null, IdentifierKind.OUTPUT)), plain.getIdentifiers());
			assertEquals(List.of("m.n", "m.gain", "m.total"), named.getIdentifiers().stream().map(Identifier::getName).collect(Collectors.toList()));
		}
	}

	static final NativeSILScope TWICE = new NativeSILScope("twice", 1, List.of(var("n", new TypeInt(32, true))), null,
			List.of(var("out", new TypeInt(32, true))));
	/**
	 * Writing through a null pointer when n is 3 crashes the step after out = 6 has been stored.
	 * The volatile cast keeps the C compiler from dropping that write.
	 */
	static final String CRASHING = "int n, out;\nvoid twice(void) { out = 2 * n; if (n == 3) *(volatile int*) 0 = 1; }\n";
	/**
	 * Feeds every variable the step number, so CRASHING fails in step 3.
	 */
	static final VectorReader STEP_NUMBER = (id, s) -> TypeInt64.createValue(s);

	@Test
	void crashReportsTheStepAndTheValuesSoFar() throws Exception {
		try (NativeSILSimulationExecutor executor = build(TWICE, CRASHING)) {
			// Each pass calls initialize first, which lets the same executor run again after the
			// first pass's crash. The passes differ only in whether values of the failing step are
			// recorded.
			for (boolean record : new boolean[] { false, true }) {
				executor.setExecutionSettings("RecordValuesInStepsWithExceptions", String.valueOf(record));
				executor.initialize(null);
				Models.Recorder writer = new Models.Recorder();

				NativeSILRuntimeException e = assertThrows(NativeSILRuntimeException.class,
						() -> executor.executeSteps(STEP_NUMBER, 10, writer, null));

				assertEquals(NativeSILExceptionError.EXCEPTION_ACCESS_VIOLATION, e.getNativeSILExceptionError());
				assertEquals(3, e.getStepNumberCausingException());
				// The result attached to the exception covers steps 0..3, including the crashing
				// step, and the writer got those four steps and was then closed.
				assertEquals(List.of(0L, 1L, 2L, 3L), List.copyOf(e.getSimulationResultSoFar().getValuesUntilException().keySet()));
				assertEquals(4, writer.steps.size());
				assertEquals(4, out(writer.steps.get(2), "out").longValue());
				Value failing = out(writer.steps.get(3), "out");
				// out of the crashing step is defined, with the value 2 * 3 = 6, only when
				// RecordValuesInStepsWithExceptions is true.
				assertEquals(record, failing.isDefined());
				if (record) {
					assertEquals(6, failing.longValue());
				}
				assertTrue(writer.closed);
			}
		}
	}

	@Test
	void recordedOutputsComeWithACrashAndPlainOnesWithEachStep() throws Exception {
		NativeSILScope scope = new NativeSILScope("twice", 1, List.of(var("n", new TypeInt(32, true))), null,
				List.of(new NativeSILVariable("square", new TypeInt(32, true), "square", true), var("out", new TypeInt(32, true))));
		try (NativeSILSimulationExecutor executor = build(scope, "int n, square, out;\n"
				+ "void twice(void) { square = n * n; out = 2 * n; if (n == 3) *(volatile int*) 0 = 1; }\n")) {
			Models.Recorder writer = new Models.Recorder();

			NativeSILRuntimeException e = assertThrows(NativeSILRuntimeException.class,
					() -> executor.executeSteps(STEP_NUMBER, 10, writer, null));

			assertEquals(List.of(0L, 2L, 4L), writer.steps.subList(0, 3).stream().map(s -> out(s, "out").longValue()).collect(Collectors.toList()));
			Map<Long, Value[]> records = e.getSimulationResultSoFar().getRecordedOutputValues();
			assertEquals(List.of(0L, 1L, 2L, 3L), List.copyOf(records.keySet()));
			// Element 0 of each record holds square = n * n for steps 0..3, which is 0, 1, 4, 9,
			// including step 3, where the crash follows the store.
			assertEquals(List.of(0L, 1L, 4L, 9L), records.values().stream().map(v -> v[0].longValue()).collect(Collectors.toList()));
		}
	}

	@Test
	void crashInALaterRunReportsItsOwnStepWhenOnlyTheLastIsRecorded() throws Exception {
		try (NativeSILSimulationExecutor executor = build(TWICE, CRASHING)) {
			executor.setExecutionSettings("OnlyRecordLastStep", "true");
			// n = s - 9 reaches 3 at step 12. With OnlyRecordLastStep on, the first two runs cover
			// steps 0-4 and 5-9 without a crash. The third run crashes in its third step, which
			// must be reported as step 12, counted from the start, rather than as 2.
			VectorReader crashIn12 = (id, s) -> TypeInt64.createValue(s - 9);
			executor.executeSteps(crashIn12, 5, new Models.Recorder(), null);
			executor.executeSteps(crashIn12, 5, new Models.Recorder(), null);

			NativeSILRuntimeException e = assertThrows(NativeSILRuntimeException.class,
					() -> executor.executeSteps(crashIn12, 5, new Models.Recorder(), null));

			assertEquals(12, e.getStepNumberCausingException());
		}
	}

	@Test
	void variableTheLibraryLacksIsAnInvalidValue() throws Exception {
		File cache = new File(dir, "cache");
		cache.mkdir();
		// The first build compiles TWICE into the cache and is closed at once, leaving a filled
		// cache for the next builder.
		Models.builder(TWICE, Models.compile(dir, CRASHING), null, TWICE).useCacheDirectory(cache).build(null).close();
		NativeSILScope other = new NativeSILScope("twice", 1, List.of(var("missing", new TypeInt(32, true))), null, null);

		// The second builder gets only the cache and a scope for the same function whose input,
		// missing, the library does not hold. Build succeeds, and the error appears only when
		// stepping.
		try (NativeSILSimulationExecutor executor = new NativeSILExecutorBuilder(other).useCacheDirectory(cache).build(null)) {
			assertThrows(NativeSILInvalidValueException.class, () -> executor.executeSteps(STEP_NUMBER, 1, new Models.Recorder(), null));
		}
	}

	@Test
	void onlyLastStepIsWrittenAndModelSettingsAreTheBuilders() throws Exception {
		NativeSILExecutorBuilder builder = Models.builder(TWICE, Models.compile(dir, "int n, out; void twice(void) { out = 2 * n; }\n"), null, TWICE)
				.useWorkingDirectory(dir);
		try (NativeSILSimulationExecutor plain = builder.build(null);
				NativeSILSimulationExecutor executor = builder.withModelSettings(Map.of("solver", "fixed")).build(null)) {
			// With OnlyRecordLastStep set before initialize, 2500 steps reach the writer as the
			// single step 2499, with out = 2 * 2499 = 4998.
			executor.setExecutionSettings("OnlyRecordLastStep", "true");
			executor.initialize(null);
			Models.Recorder writer = new Models.Recorder();
			executor.executeSteps(STEP_NUMBER, 2500, writer, null);

			assertEquals(1, writer.steps.size());
			assertEquals(2499, writer.steps.get(0).getStepNumber());
			assertEquals(4998, out(writer.steps.get(0), "out").longValue());
			// withModelSettings applies only to the build after it. The executor built earlier
			// from the same builder reports an empty map.
			assertEquals(Map.of(), plain.getModelSettings());
			assertEquals(Map.of("solver", "fixed"), executor.getModelSettings());
		}
	}

	@Test
	void undefinedValueTakesTheDefaultOrWhenSwitchedOffLeavesTheVariableAsItIs() throws Exception {
		NativeSILScope scope = new NativeSILScope("twice", 1, List.of(var("n", new TypeInt(32, true))),
				List.of(var("gain", new TypeInt(32, true))), List.of(var("out", new TypeInt(32, true))));
		try (NativeSILSimulationExecutor executor = build(scope, "int n, gain = 100, out; void twice(void) { out = gain + 2 * n; }\n")) {
			for (boolean defaults : new boolean[] { true, false }) {
				executor.setExecutionSettings("DefaultValuesWhenUndefined", String.valueOf(defaults));
				executor.initialize(null);
				Models.Recorder writer = new Models.Recorder();
				// gain is always undefined, as is n in step 1; otherwise n = s + 5. valueOf on the
				// identifier's type gives the undefined value.
				executor.executeSteps((id, s) -> id.getName().equals("gain") || s == 1 ? id.getType().valueOf() : TypeInt64.createValue(s + 5),
						3, writer, null);

				// With defaults on, undefined values become 0, giving out = 0 + 2 * 5 = 10, then 0
				// + 0 = 0, then 0 + 2 * 7 = 14. With defaults off, variables keep what they hold.
				// initialize restores gain's C initializer of 100 after the first pass set it to
				// 0, and n keeps step 0's 5, giving 110, 110, 114.
				assertEquals(defaults ? List.of(10L, 0L, 14L) : List.of(110L, 110L, 114L),
						writer.steps.stream().map(s -> out(s, "out").longValue()).collect(Collectors.toList()));
			}
		}
	}
}
