package ct.simulation.sil.core;

import ct.architecture.Identifier;
import ct.core.NullProgressMonitorImpl;
import ct.core.ProgressMonitor;
import ct.nativeaccess.ResourceService;
import ct.nativeaccess.ResourceServiceFactory;
import ct.simulation.core.SimulationExecutorBuilder;
import ct.simulation.sil.compiler.CompilationFailedException;
import ct.simulation.sil.compiler.CtCompiler;
import ct.simulation.sil.compiler.LinkingFailedException;
import ct.simulation.sil.core.internal.DebugDLL;
import ct.simulation.sil.core.internal.NativeSILSimulationExecutorImpl;
import ct.values.Type;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * A Builder for a {@link NativeSILSimulationExecutor}. This class generates harness files for the
 * SIL C code, compiles and links them into a DLL and creates a {@link NativeSILSimulationExecutor} for it.
 * @see NativeSILSimulationExecutor
 *
 */
public class NativeSILExecutorBuilder implements SimulationExecutorBuilder<NativeSILSimulationExecutor> {

	/**
	 * Maximum number of objects per generated harness file
	 */
	private final int MAX_OBJECTS_PER_FILE = 1000;

	/**
	 * Default name of the DLL File to be written
	 */
	private final String dllFileName = "dllharness.dll";


	/**
	 * Defines if a SimulationExecutor should reuse a given valid DLL.
	 * This should be disabled if different variations of DLLs will be generated for
	 * these SimulationExecutors
	 */
	private static boolean reuseDllFile = true;

	/**
	 * Defines if the working directory will be deleted
	 */
	private boolean deleteWorkingDirectory = true;

	/**
	 * A {@link File} pointing to the working directory.
	 */
	private File workingDirectory;

	/**
	 * When unset, this falls back to the working directory; object files and the DLL are written
	 * here.
	 */
	private File cacheDirectory;

	/**
	 * The {@link NativeSILScope} defining the NSIL C Class to load.
	 */
	private NativeSILScope targetScope;

	/**
	 * Giving necessary information about NativeSIL model to the {@link NativeSILSimulationExecutorImpl}.
	 */
	private NativeSILModelInfoProvider infoProvider;
	
	

	/**
	 * Required by build(); it is used there without a null check.
	 */
	private CtCompiler compilerService;

	/**
	 * Required by build(); the static harness resources are copied through it without a null
	 * check.
	 */
	private ResourceService resourceService;

	/**
	 * Handed unchanged to every executor this builder creates, including reused-DLL executors.
	 */
	private Identifier.IdentifierCreator identifierCreator;
	
	/**
	 * Settings specific for the model.
	 */
	 private Map<String, String> modelSettings = new HashMap<>();

	/**
	 * Creates a {@code NativeSILExecutorBuilder} for the given {@link NativeSILScope}.
	 *
	 * @param targetScope
	 *            {@code NativeSILExecutorBuilder} will build an executor for this {@link NativeSILScope}
	 */
	public NativeSILExecutorBuilder(NativeSILScope targetScope) {
		// Both directories stay unset until first needed; see getWorkingDirectory() and
		// getCacheDirectory().
		this.targetScope = targetScope;
		this.infoProvider = null;
		this.workingDirectory = null;
		this.cacheDirectory = null;
	}

	/**
	 * Define which compiler service will be used to compile and link SIL C native code and the
	 * {@link NativeSILSimulationExecutor}.
	 * @see CtCompiler
	 *
	 * @param compilerService
	 *            {@code CtCompiler} to be used during build.
	 *
	 * @return {@code this}
	 */
	public NativeSILExecutorBuilder useCompilerService(CtCompiler compilerService) {
		this.compilerService = compilerService;
		return this;
	}

	/**
	 * Set the {@link NativeSILModelInfoProvider} needed to create setter and getter functions for NativeSIL inputs and
	 * outputs.
	 *
	 * @param infoProvider
	 *            the {@code NativeSILModelInfoProvider} to create setter and getter functions for NativeSIL inputs and
	 *            outputs
	 *
	 * @return {@code this}
	 */
	public NativeSILExecutorBuilder useNativeSILModelInfoProvider(NativeSILModelInfoProvider infoProvider) {
		this.infoProvider = infoProvider;
		return this;
	}

	/**
	 * Define which resource service will be used to read the harness resources during build.
	 *
	 * @param resourceService
	 *            {@code ResourceService} to be used during build.
	 *
	 * @return {@code this}
	 */
	public NativeSILExecutorBuilder useResourceService(ResourceService resourceService) {
		this.resourceService = resourceService;
		return this;
	}

	/**
	 * Define a working directory where files which arise during build are stored in. Default value is a temporary
	 * directory managed by the default {@code ResourceService}.
	 *
	 * @param workingDirectory
	 *            location to place various files
	 *
	 * @return {@code this}
	 */
	@Override
	public NativeSILExecutorBuilder useWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
		// A caller-supplied directory is never deleted by build(); only the lazily created temp
		// directory is.
		this.deleteWorkingDirectory = false;
		return this;
	}

	/**
	 * Define a {@link Identifier.IdentifierCreator} to create identifiers for outputs.
	 *
	 * @param identifierCreator
	 *            A {@code IdentifierCreator} to create identifiers
	 *
	 * @return {@code this}
	 */
	public NativeSILExecutorBuilder useIdentifierCreator(Identifier.IdentifierCreator identifierCreator) {
		this.identifierCreator = identifierCreator;
		return this;
	}

	/**
	 * Returns false if no cache directory was set, even though build() would fall back to the
	 * working directory. Only the DLL file's existence is checked.
	 */
	public boolean isCacheDirectoryFilled() {
		if (cacheDirectory == null) {
			return false;
		}

		File dllFile = new File(cacheDirectory, dllFileName);
		return dllFile.exists();
	}

	private File getWorkingDirectory() {
		if (workingDirectory == null) {
			// Created on first use, so the temp directory comes into being only once build() or a
			// harness writer needs it.
			workingDirectory = ResourceServiceFactory.getInstance().createManagedTempDirectory()
					.getPath();
		}
		return workingDirectory;
	}

	private File getCacheDirectory() {
		if (cacheDirectory == null) {
			cacheDirectory = getWorkingDirectory();
		}
		return cacheDirectory;
	}

	@Override
	public NativeSILExecutorBuilder useCacheDirectory(File cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
		return this;
	}
	
	@Override
	public NativeSILExecutorBuilder withModelSettings(Map<String, String> modelSettings) {
		// A null argument clears the current map in place. A non-null map is stored itself, not
		// copied, so a later null call clears the caller's map.
		if (modelSettings == null) {
			this.modelSettings.clear();
		} else {
			this.modelSettings = modelSettings;
		}
		return this;
	}


	@Override
	public NativeSILSimulationExecutor build(ProgressMonitor progress) {
		if(progress == null)
			progress = new NullProgressMonitorImpl();
		File cacheDirectory = getCacheDirectory();

		// Existence alone decides reuse: a DLL already in the cache directory is taken without
		// comparing it to targetScope or infoProvider, and no progress task is begun.
		File dll = new File(cacheDirectory, dllFileName);
		//check if dll already exists
		if(reuseDllFile && dll.exists()) {
			//The dll that was loaded first will be used permanently
			return new NativeSILSimulationExecutorImpl(targetScope, dll, identifierCreator, modelSettings);
		}
		
		// Three units: two for writing the harness sources, one for compiling.
		progress.beginTask("Building Simulation Environment", 3);

		File workingDirectory = getWorkingDirectory();


		// dllharness.c exports BTC_SCOPE_UID, the btc_dll_step dispatcher and btc_dll_exception.
		// The extern "C" blocks keep these names unmangled if the file is built as C++.
		File dllHarness = new File(workingDirectory, "dllharness.c");
		// infoProvider must be set before build(); it is dereferenced here and below without a
		// null check.
		List<File> translationUnits = null;
		try {
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(dllHarness))) {
				bw.write("#include <btc_types.h>\n");
				bw.write("#if defined(__MINGW32__) || defined(_WIN32) \n");
				bw.write("#define DLL_EXPORT __declspec(dllexport)\n\n");
				bw.write("#else\n");
				bw.write("#define DLL_EXPORT\n");
				bw.write("#endif\n\n");

				bw.write("#ifndef NULL\n");
				bw.write("#define NULL 0\n\n");
				bw.write("#endif\n");
				bw.write("\n");
				bw.write("/**\n");
				bw.write(" * Variable identifying the actual step function.\n");
				bw.write(" */\n");
				bw.write("#ifdef __cplusplus\n");
				bw.write("extern \"C\" {\n");
				bw.write("#endif\n");
				bw.write("DLL_EXPORT long BTC_SCOPE_UID;\n");
				bw.write("#ifdef __cplusplus\n");
				bw.write("}\n");
				bw.write("#endif\n\n");

				//Create implementation for step function
				writeImplementationStepFunction(infoProvider.getScopes(), bw);

				// writeExceptionFunction

				bw.write("extern void btc_exception(void);\n\n");

				bw.write("#ifdef __cplusplus\n");
				bw.write("extern \"C\" {\n");
				bw.write("#endif\n");

				bw.write("DLL_EXPORT void btc_dll_exception(void);\n");
				bw.write("#ifdef __cplusplus\n");
				bw.write("}\n");
				bw.write("#endif\n");
				
				bw.write("\n");
				bw.write("void btc_dll_exception(void) {\n");
				bw.write("    btc_exception();\n");
				bw.write("}\n");
			}

			//create implementation for input/output setter/getter functions
			translationUnits = writeImplementationSetterGetter(infoProvider, progress.createSubProgressMonitor(2));

			translationUnits.forEach(file -> { 
				DebugDLL.handleFile(file); });
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// writeImplementationSetterGetter returns an ArrayList, so appending works even though
		// writeStaticHarnessFiles returns a fixed-size list.
		translationUnits.add(dllHarness);


		try {
			//compile to objects
			List<File> objectFiles = new ArrayList<>();
			if(infoProvider.getObjectFiles() != null)
				objectFiles.addAll(infoProvider.getObjectFiles());
			objectFiles.addAll(compilerService.compileToObjects(translationUnits,
					                                            cacheDirectory,
					                                            // use working directory to include the generated
					                                            // harness headers
					                                            Arrays.asList(workingDirectory.getAbsolutePath()),
					                                            infoProvider.getAdditionalDefines(),


					                                            progress.createSubProgressMonitor(1)));
			//link objects to dll
			compilerService.linkToDynamicLibrary(objectFiles,
					                             infoProvider.getLibraries().stream().map(File::getAbsoluteFile).map(File::getParent).collect(Collectors.toList()),
					                             infoProvider.getLibraries().stream().map(File::getAbsolutePath).collect(Collectors.toList()),
					                             dll);
			DebugDLL.handleFile(workingDirectory);
			DebugDLL.finalizeEnv();
		} catch (CompilationFailedException | LinkingFailedException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on success and on compile or link failure. An IOException thrown here replaces
			// any exception already propagating. A working directory that also serves as the cache
			// holds the DLL and stays.
			try {
				if (deleteWorkingDirectory && !workingDirectory.equals(cacheDirectory)) {
					FileUtils.deleteDirectory(workingDirectory);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		progress.done();
		return new NativeSILSimulationExecutorImpl(targetScope, dll, identifierCreator, modelSettings);
	}


	/**
	 * Emits one extern per scope and a switch on BTC_SCOPE_UID. For example, scope id 2 with step
	 * function f gives "case 2: f(); break;". Scope ids must be distinct integer constants or the
	 * C switch fails to compile. A UID with no matching case makes btc_dll_step do nothing.
	 */
	private void writeImplementationStepFunction(List<NativeSILScope> scopes, BufferedWriter bw) throws IOException {
		for(NativeSILScope scope : scopes) {
			bw.write("extern void " + scope.getStepFunction() + "(void);\n");
		}
		bw.write("\n");
		bw.write("#ifdef __cplusplus\n");
		bw.write("extern \"C\" {\n");
		bw.write("#endif\n");
		bw.write("DLL_EXPORT void btc_dll_step(void);\n");
		bw.write("#ifdef __cplusplus\n");
		bw.write("}\n");
		bw.write("#endif\n\n");
		bw.write("void btc_dll_step(void) {\n");

		bw.write("    switch(BTC_SCOPE_UID) {\n");
		for(NativeSILScope scope : scopes) {
			bw.write("        case " + scope.getId() + ":\n");
			bw.write("            " + scope.getStepFunction() + "();\n");
			bw.write("            break;\n");
		}
		bw.write("    }\n");
		bw.write("}\n");
	}

	/**
	 * Returns the static .c files, the numbered harness_N.c files, and harness_all.c. With fileCnt
	 * 3, btc_register_all_functions calls _1, _2 and _3; with no variables at all, fileCnt is 0
	 * and its body is empty.
	 */
	private List<File> writeImplementationSetterGetter(NativeSILModelInfoProvider infoProvider,
	                                                   ProgressMonitor monitor) throws IOException {
		List<File> harnessFiles = new ArrayList<>();
		harnessFiles.addAll(writeStaticHarnessFiles());

		int fileCnt = writeSeperatedSetterGetter(infoProvider, harnessFiles, monitor);


		File harnessAllFile = new File(getWorkingDirectory(), "harness_all.c");
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(harnessAllFile))) {
			for (int i = 1; i <= fileCnt; i++) {
				bw.write(String.format("extern void btc_register_functions_%d();\n", i));
			}
			bw.write("void btc_register_all_functions() {\n");
			for (int i = 1; i <= fileCnt; i++) {
				bw.write(String.format("    btc_register_functions_%d();\n", i));
			}
			bw.write("}\n");
			bw.close();
		}
		harnessFiles.add(harnessAllFile);

		return harnessFiles;
	}

	/**
	 * Per scope, parameters are treated like inputs and get setters; outputs get only getters.
	 * Inputs go first, so an output sharing an access-function ID with an input is skipped and the
	 * setter is kept.
	 */
	private int writeSeperatedSetterGetter(NativeSILModelInfoProvider infoProvider,
	                                       List<File> harnessFiles,
	                                       ProgressMonitor monitor) throws IOException {
		monitor.beginTask("", 4);
		Stream<NativeSILVariable> inputStream = infoProvider.getScopes()
		                                                    .stream()
		                                                    .flatMap(s -> Stream.of(s.getInputs().stream(),s.getParams().stream())
		                                                                        .flatMap(ios -> ios));

		Stream<NativeSILVariable> outputStream = infoProvider.getScopes()
		                                                     .stream()
		                                                     .flatMap(s -> s.getOutputs().stream());

		// Atomic holders let the forEach lambdas update shared state across both passes; the
		// streams are sequential.
		AtomicInteger ioCnt = new AtomicInteger(0);
		AtomicInteger fileCnt = new AtomicInteger(0);
		AtomicReference<BufferedWriter> writer = new AtomicReference<>();
		Set<String> idSet = new HashSet<>();
		Map<String, String> getterMap = new ConcurrentHashMap<>();
		Map<String, String> setterMap = new ConcurrentHashMap<>();

		writeGetterSetter(inputStream, idSet, true, writer, ioCnt, fileCnt, harnessFiles, getterMap, setterMap);
		monitor.worked(2);
		writeGetterSetter(outputStream, idSet, false, writer, ioCnt, fileCnt, harnessFiles, getterMap, setterMap);

		monitor.worked(1);
		// The last open file gets its registration function here, because writeGetterSetter only
		// finishes a file when it starts the next. The writer is null only when there were no
		// variables.
		try {
			BufferedWriter bw = writer.get();
			if (bw != null) {
				bw.write("\n");
				createHarnessRegistering(bw, fileCnt.get(), getterMap, setterMap);
				bw.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		monitor.worked(1);
		monitor.done();
		return fileCnt.get();
	}

	/**
	 * Every 1000 visited variables start a new file. The count includes skipped duplicates, so a
	 * file may define fewer than 1000 functions. For example, cnt 0 opens harness_1.c, and cnt
	 * 1000 finishes it with btc_register_functions_1 and opens harness_2.c.
	 */
	private void writeGetterSetter(Stream<NativeSILVariable> ioStream,
							 Set<String> idSet,
							 boolean isInput,
							 AtomicReference<BufferedWriter> writer,
							 AtomicInteger ioCnt,
							 AtomicInteger fileCnt,
							 List<File> harnessFiles,
							 Map<String, String> getterMap,
							 Map<String, String> setterMap) {
		ioStream.forEach(io -> {
			try {
				int cnt = ioCnt.getAndIncrement();
				BufferedWriter bw;
				// start a new harness file every MAX_OBJECTS_PER_FILE variables
				if (cnt % MAX_OBJECTS_PER_FILE == 0) {
					int fileId = fileCnt.incrementAndGet();
					// A file is open only after the first variable. The maps are cleared after it
					// is written, so each registration function lists only its own file's
					// functions.
					if (cnt > 0) {
						writer.get().write("\n");
						createHarnessRegistering(writer.get(), fileId - 1, getterMap, setterMap);
						writer.get().close();
						getterMap.clear();
						setterMap.clear();
					}
					String harnessName = String.format("harness_%d.c", fileId);
					File dllHarness = new File(getWorkingDirectory(), harnessName);
					bw = new BufferedWriter(new FileWriter(dllHarness));
					writer.set(bw);
					printHarnessHeader(bw);
					harnessFiles.add(dllHarness);
				} else {
					bw = writer.get();
				}
				String accessFunctionID = io.getAccessFunctionID();
				// idSet is never cleared, so the first occurrence of an access-function ID across
				// all files wins, even if a later one differs in name or type.
				if (!idSet.contains(accessFunctionID)) {
					Type dataType = io.getType();
					bw.write("extern " + getCodeRepresentation(dataType) + " " + io.getName() + ";\n\n");

					// Float types are exchanged as tFloat. Integer, fixed-point, boolean and
					// enumeration types are exchanged as tInt. For example, ID "a" of float type
					// yields btc_dll_get_a_float.
					if (dataType.isFloat()) {
						String fctName = "btc_dll_get_" + accessFunctionID + "_float";
						bw.write("tFloat " + fctName + "() { ");
						bw.write("return (tFloat)" + io.getName() + "; }\n");
						getterMap.put(accessFunctionID, fctName);
					} else {
						String fctName = "btc_dll_get_" + accessFunctionID + "_int";
						bw.write("tInt " + fctName + "() { ");
						bw.write("return (tInt)" + io.getName() + "; }\n");
						getterMap.put(accessFunctionID, fctName);
					}

					// Only inputs get setters; outputs are registered with a NULL setter.
					if (isInput) {
						if (dataType.isFloat()) {
							String fctName = "btc_dll_set_" + accessFunctionID + "_float";
							bw.write("void " + fctName + "(tFloat value) { ");
							bw.write(io.getName() + " = (" + getCodeRepresentation(dataType) + ")value; }\n");
							setterMap.put(accessFunctionID, fctName);
						} else {
							String fctName = "btc_dll_set_" + accessFunctionID + "_int";
							bw.write("void " + fctName + "(tInt value) { ");
							bw.write(io.getName() + " = (" + getCodeRepresentation(dataType) + ")value; }\n");
							setterMap.put(accessFunctionID, fctName);
						}
					}

					bw.write("\n");
					idSet.add(accessFunctionID);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Returns the C-Code String representation for a given {@link Type}.
	 * @param dataType the type whose C representation is wanted.
	 * @return the String representation of the given {@code dataType}.
	 */
	private String getCodeRepresentation(Type dataType) {
		// A 32-bit float maps to float; any other float width maps to double.
		if(dataType.isFloat()) {
			if(dataType.bits() == 32) {
				return "float";
			} else {
				return "double";
			}
		} else if(dataType.isInteger() || dataType.isFixedPoint()) {
			StringBuilder sb = new StringBuilder(16);
			// Signedness is always written explicitly, because in C the signedness of plain char
			// is implementation-defined.
			if(!dataType.isSigned()) {
				sb.append("unsigned ");
			} else {
				sb.append("signed ");
			}

			int bits = dataType.bits();
			// The smallest C type covering the width is used; for example, an unsigned 12-bit type
			// becomes "unsigned short". Widths above 32 are rejected.
			if(bits <= 8) {
				sb.append("char");
			} else if(bits <= 16) {
				sb.append("short");
			} else if (bits <= 32) {
				sb.append("int");
			} else {
				throw new IllegalArgumentException("Integer type with bitwidth of " + dataType.bits() + "  is not supported!");
			}

			return sb.toString();
		} else if (dataType.isBoolean()) {
			return "_Bool";
		} else if (dataType.isEnumeration()) {
			return "signed int";
		} else {
			throw new IllegalArgumentException("Data type " + dataType + "  is not supported!");
		}
	}

	/**
	 * Same preamble as the start of dllharness.c; keep the two in step.
	 */
	private void printHarnessHeader(BufferedWriter bw) throws IOException {
			bw.write("#include <btc_types.h>\n");
			bw.write("#if defined(__MINGW32__) || defined(_WIN32) \n");
			bw.write("#define DLL_EXPORT __declspec(dllexport)\n\n");
			bw.write("#else\n");
			bw.write("#define DLL_EXPORT\n");
			bw.write("#endif\n\n");
			bw.write("#ifndef NULL\n");
			bw.write("#define NULL 0\n\n");
			bw.write("#endif\n");
			bw.write("\n");
	}

	private void createHarnessRegistering(BufferedWriter bw,
	                                      int fileCnt,
	                                      Map<String, String> getterMap,
	                                      Map<String, String> setterMap) throws IOException {
		// Every written ID has a getter, so iterating getter keys also covers all setters.
		// Emission order follows map iteration, not variable order.
		Set<String> keySet = getterMap.keySet();

		bw.write("extern void btc_register_single_function(" +
				         "char* identifier, void* getFctPtr, void* setFctPtr);\n");
		bw.write(String.format("void btc_register_functions_%d() {\n", fileCnt));
		for(String identifier : keySet) {
			String getterFct = getterMap.get(identifier);
			String setterFct = setterMap.get(identifier);

			// The ID is placed unescaped inside a C string literal, so it must not contain quotes
			// or backslashes.
			bw.write("    btc_register_single_function(\"" + identifier + "\", ");
			bw.write(getterFct != null ? "((void*) " + getterFct + ")" : "NULL");
			bw.write(", ");
			bw.write(setterFct != null ? "((void*) " + setterFct + ")" : "NULL");
			bw.write(");\n");
		}
		bw.write("}\n");
	}

	private List<File> writeStaticHarnessFiles() throws IOException {
		// The headers are only copied, not returned; they are found because build() puts the
		// working directory on the include path.
		writeToFile("harness/mxx_hashtable.h", new File(getWorkingDirectory(), "mxx_hashtable.h"));
		writeToFile("include/btc_types.h", new File(getWorkingDirectory(), "btc_types.h"));

		File mainFile = new File(getWorkingDirectory(), "harness_main.c");
		writeToFile("harness/harness_template.c", mainFile);

		File mxxHashTableFile = new File(getWorkingDirectory(), "mxx_hashtable.c");
		writeToFile("harness/mxx_hashtable.c", mxxHashTableFile);

		return Arrays.asList(mainFile, mxxHashTableFile);
	}

	/**
	 * Overwrites the target, copying in 8 KiB chunks; resourceService must be set.
	 */
	private void writeToFile(String resource, File target) throws IOException {
		try(InputStream is = resourceService.getResourceAsStream(getClass(), resource);
			OutputStream os = new FileOutputStream(target, false)) {
			byte[] bytes = new byte[8192];
			int read;

			while ((read = is.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
		}
	}

	@Override
	public Map<String, String> getModelSettings() {
		return modelSettings;
	}
}
