/*
 * Runs an external command as a child process and captures its output in files. A
 * ToolCallerBuilder collects the command, arguments, extra PATH entries, working directory and
 * redirect files; create wraps it in a ToolCaller, whose run starts the process, waits and returns
 * the exit code or -1. The output and error getters read those files back after a run.
 */
package ct.simulation.sil.compiler;

import ct.nativeaccess.ManagedTempDirectory;
import ct.nativeaccess.ResourceService;
import ct.nativeaccess.ResourceServiceFactory;
import ct.system.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ToolCaller {
	protected static boolean isWindows = OS.isWindows();

	public static class ToolCallerBuilder {
		protected List<String> arguments;
		protected List<String> path;
		protected File workingDirectory;
		protected File outputFile;
		protected File errorFile;

		private ToolCallerBuilder(String command) {
			arguments = new ArrayList<>();
			// On Windows the command runs as cmd /C <command>, so cmd resolves it.
			if (isWindows) {
				arguments.add("cmd");
				arguments.add("/C");
			}
			arguments.add(command);
			path = new ArrayList<>();
		}

		public ToolCallerBuilder addArgument(String argument) {
			arguments.add(argument);
			return this;
		}

		public ToolCallerBuilder addPath(String path) {
			this.path.add(path);
			return this;
		}

		public ToolCallerBuilder inWorkingDirectory(File workingDirectory) {
			this.workingDirectory = workingDirectory;
			return this;
		}

		public ToolCallerBuilder redirectOutput(File outputFile) {
			this.outputFile = outputFile;
			return this;
		}

		public ToolCallerBuilder redirectError(File errorFile) {
			this.errorFile = errorFile;
			return this;
		}

		public ToolCaller create() {
			return new ToolCaller(this);
		}

		/**
		 * Fills unset values lazily and stores them back: a null working directory becomes a
		 * managed temp directory, and null redirect files become temp logs there, deleted at JVM
		 * exit, so reruns of one builder reuse them.
		 */
		private Process start() throws IOException {
			ProcessBuilder procBuild = new ProcessBuilder(arguments);
			if (workingDirectory == null) {
				ResourceService resourceService = ResourceServiceFactory.getInstance();
				ManagedTempDirectory tmpDir = resourceService.createManagedTempDirectory();
				workingDirectory = tmpDir.getPath();
			}
			procBuild.directory(workingDirectory);
			if (outputFile == null) {
				outputFile = File.createTempFile("out", ".log", workingDirectory);
				outputFile.deleteOnExit();
			}
			procBuild.redirectOutput(outputFile);
			if (errorFile == null) {
				errorFile = File.createTempFile("err", ".log", workingDirectory);
				errorFile.deleteOnExit();
			}
			procBuild.redirectError(errorFile);
			if (!path.isEmpty()) {
				String pathVar = getPathVariable();
				Map<String, String> env = procBuild.environment();
				String currentPath = env.get(pathVar);
				// Extra entries precede the inherited value: [/opt/gcc/bin] with /usr/bin gives
				// /opt/gcc/bin:/usr/bin on Linux.
				String extendedPath = String.join(File.pathSeparator, path.toArray(new String[0]))
						+ File.pathSeparator + currentPath;
				env.put(pathVar, extendedPath);
			}
			Process proc = procBuild.start();
			return proc;
		}

		/**
		 * Case-insensitive match, since Windows may spell it Path; null when absent.
		 */
		private String getPathVariable() {
			String path = null;
			for (String key : System.getenv().keySet()) {
				String lowerKey = key.toLowerCase();
				if ("path".equals(lowerKey)) {
					path = key;
					break;
				}
			}
			return path;
		}
	}

	private ToolCallerBuilder builder;
	private String errMsg;

	public String getOutputAsString() {
		try {
			return builder.outputFile == null ? null : Files.readString(builder.outputFile.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public String getErrorAsString() {
		try {
			String errout = builder.errorFile == null ? null : Files.readString(builder.errorFile.toPath());
			// Returns stderr alone, the failure message when stderr is missing or blank, or both
			// joined by a space.
			if (errMsg == null) {
				return errout;
			} else if (errout == null || errout.isBlank()) {
				return errMsg;
			} else {
				return errMsg + " " + errout;
			}
		} catch (IOException e) {
			return errMsg;
		}
	}

	private ToolCaller(ToolCallerBuilder builder) {
		this.builder = builder;
	}

	public int run() {
		// Cleared so an earlier failure does not leak into this run's error text.
		errMsg = null;
		int returnCode;
		Process process = null;
		try {
			process = builder.start();
			returnCode = process.waitFor();
		} catch (Exception exception) {
			if (process != null) {
				// Only an interrupted waitFor gets here with a started process.
				process.destroyForcibly();
				// Restores the interrupt flag so callers still see the interruption; the return
				// code becomes -1.
				Thread.currentThread().interrupt();
			}
			errMsg = "Execution failed: " + exception.getMessage();
			returnCode = -1;
		}
		return returnCode;
	}

	public static ToolCallerBuilder createToolCallerBuilder(String command) {
		return new ToolCallerBuilder(command);
	}

}
