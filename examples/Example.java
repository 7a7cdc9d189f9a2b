import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import ct.nativeaccess.ResourceServiceFactory;
import ct.simulation.sil.compiler.CtCompiler;
import ct.simulation.sil.compiler.CtCompilerFactory;
import ct.simulation.sil.core.NativeSILExecutorBuilder;
import ct.simulation.sil.core.NativeSILModelInfoProvider;
import ct.simulation.sil.core.NativeSILScope;
import ct.simulation.sil.core.NativeSILSimulationExecutor;
import ct.simulation.sil.core.NativeSILVariable;
import ct.values.types.TypeFloat;
import ct.values.types.TypeFloat64;
import ct.values.types.TypeInt;
import ct.values.types.TypeInt64;
import ct.vector.accessor.Step;
import ct.vector.accessor.VectorReader;
import ct.vector.accessor.VectorWriter;

/**
 * The README's example: compiles examples/model.c, builds an executor for its scope and prints the
 * outputs of five steps. Run it with: mvn -q compile exec:exec@example
 */
public class Example {
	public static void main(String[] args) throws Exception {
		CtCompiler gcc = CtCompilerFactory.getInstance().getTestCtCompiler();
		File dir = ResourceServiceFactory.getInstance().createManagedTempDirectory().getPath();
		List<File> objects = gcc.compileToObjects(List.of(new File("examples/model.c")), dir, null, null, null);

		NativeSILScope scope = new NativeSILScope("model_step", 1,
				List.of(new NativeSILVariable("speed", new TypeFloat(32))),
				List.of(new NativeSILVariable("gain", new TypeInt(32, true))),
				List.of(new NativeSILVariable("scaled", new TypeFloat(32)),
						new NativeSILVariable("steps", new TypeInt(32, true))));
		NativeSILSimulationExecutor executor = new NativeSILExecutorBuilder(scope).useCompilerService(gcc)
				.useResourceService(ResourceServiceFactory.getInstance())
				.useNativeSILModelInfoProvider(new NativeSILModelInfoProvider(List.of(scope), objects, null, null))
				.useWorkingDirectory(dir).build(null);

		// gain is 3 and speed is 1.5 times the step number
		VectorReader inputs = (id, step) -> id.getName().equals("gain") ? TypeInt64.createValue(3)
				: TypeFloat64.createValue(1.5 * step);
		VectorWriter printer = new VectorWriter() {
			@Override
			public void appendStep(Step step) {
				System.out.println("step " + step.getStepNumber() + ": " + step.getIdentifiers().stream()
						.map(id -> id.getName() + "=" + step.getValue(id)).collect(Collectors.joining(", ")));
			}

			@Override
			public void close() {
			}
		};
		try (executor) {
			executor.initialize(null);
			executor.executeSteps(inputs, 5, printer, null);
		}
		// The executor's thread pool keeps its threads, so the example ends the JVM itself.
		System.exit(0);
	}
}
