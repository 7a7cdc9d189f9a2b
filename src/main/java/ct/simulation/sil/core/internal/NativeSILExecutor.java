/*
 * Drives an external nsil process through a line-based text protocol on its standard input and
 * output, with one process per instance. Callers declare inputs, params and outputs, push values
 * with set, then call jump to run the process and collect per-step output rows until it answers
 * "ok". reset, curr and get records rewind the run or query it. The process is started lazily by
 * the first command, and each start replays the stored declarations, so after close, a fatal reply
 * or a dead process the caller does not have to declare again. Numbers travel as decimal longs,
 * with doubles sent and received as their raw 64-bit patterns, and a background task logs the
 * process's error stream.
 */
package ct.simulation.sil.core.internal;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import ct.nativeaccess.NativeExecutor;
import ct.simulation.core.LinkedMap;
import ct.simulation.sil.core.NSILException;
import ct.simulation.sil.core.NSILInvalidValueException;
import ct.simulation.sil.core.NSILRuntimeException;
import ct.simulation.sil.core.NSILTimeoutException;
import ct.simulation.sil.core.NativeSILExecutorType;
import ct.values.Value;
import ct.values.types.TypeFloat;
import ct.values.types.TypeFloat64;
import ct.values.types.TypeInt64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulate the nsil.exe.
 *
 */
public class NativeSILExecutor {

	/**
	 * Written in place of a null value in a set command, marking that position as undefined for
	 * nsil.
	 */
	private static final String UNDEFINED_SYMBOL = "*";

	//passed as -consoleTimeout when no debug pipe is used
	private static final int CONSOLE_TIMEOUT = 600;

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Set only when EP_NSIL_DEBUG is present; it holds this instance's folder for usage.txt, the
	 * DLL copy and the default pipe file.
	 */
	private String debugDirectory = null;
	
	/**
	 * Static, so pipe files named from BTC_PIPE_NSIL_COMMANDS get distinct numbers across all
	 * instances and restarts.
	 */
	private static int cnt = 0;

	/**
	 * Its toString gives the plural word that follows declare and set; for example, Kind.INPUT
	 * prints as "inputs".
	 */
	enum Kind {
		INPUT,
		OUTPUT,
		PARAM;
		
		@Override
		public String toString() {
			switch (this) {
			case INPUT: return "inputs"; 
			case OUTPUT: return "outputs"; 
			case PARAM: return "params"; 
			default: return null;
			}
		}
	}

	protected NativeExecutor nativeExecutor;
	protected File dllFile;
	/**
	 * True from just before the welcome line is read until close or a fatal reply. While it is
	 * false, the next command starts a new process.
	 */
	protected boolean started;
	protected ManagedProcess process;
	protected NativeSILReader reader;
	protected NativeSILWriter writer;
	/**
	 * Kept so a new process can be given the same declarations again; key order fixes the order of
	 * values in set lines and in output rows.
	 */
	protected LinkedHashMap<String, NativeSILExecutorType> declaredInputs;
	protected LinkedHashMap<String, NativeSILExecutorType> declaredParams;
	protected LinkedHashMap<String, NativeSILExecutorType> declaredOutputs;
	protected long harnessScopeUid;
	protected int bitWidth;
	protected boolean onlyRecordLastStep;
	protected long step;
	protected ExecutorService threadPool;

	public NativeSILExecutor(NativeExecutor nativeExecutor, File dllFile, long harnessScopeUid, int bitWidth, boolean onlyRecordLastStep) {
		this.nativeExecutor = nativeExecutor;
		this.dllFile = dllFile;
		started = false;
		writer = null;
		reader = null;
		declaredInputs = null;
		declaredParams = null;
		declaredOutputs = null;
		this.harnessScopeUid = harnessScopeUid;
		this.bitWidth = bitWidth;
		this.onlyRecordLastStep = onlyRecordLastStep;
		step = 0;
		threadPool = NativeSILThreadPool.getThreadPool();
		prepareDebugEnvironment();
	}
	
	private void prepareDebugEnvironment() {
		// The variable names a base folder, and each instance gets a subfolder named by the
		// current time in epoch milliseconds.
		String debug = System.getenv("EP_NSIL_DEBUG");
		if (debug != null) {
			Date now = new Date();
			debugDirectory = debug + File.separator + now.getTime();
			File dir = new File(debugDirectory);
			dir.mkdirs();
		}
	}
	
	/**
	 * Sends quit only while the process counts as started, then always destroys it. Because
	 * started is false afterwards, the next command starts a new process and replays the
	 * declarations.
	 */
	public void close() {
		if (this.started) {
			this.writer.print("quit");
			this.writer.endLine();
			this.writer.flush();
			this.writer.close();
		}
		this.started = false;
		if (process != null) {
			process.destroyForcibly();
		}
	}
	
	public void declareInputs(LinkedHashMap<String, NativeSILExecutorType> variableToTypeMap) {
		// The declaration is sent before the map is stored, so if this call starts the process,
		// the replay inside it uses the previous map and the new one follows. The same map object
		// is kept, so later changes by the caller show up on the next replay.
		this.declare(Kind.INPUT, variableToTypeMap); 
		this.declaredInputs = variableToTypeMap;
	}

	public void declareOutputs(LinkedHashMap<String, NativeSILExecutorType> variableToTypeMap) {
		this.declare(Kind.OUTPUT, variableToTypeMap); 
		this.declaredOutputs = variableToTypeMap;
	}

	public void declareParams(LinkedHashMap<String, NativeSILExecutorType> variableToTypeMap) {
		this.declare(Kind.PARAM, variableToTypeMap); 
		this.declaredParams = variableToTypeMap;
	}
	
	/**
	 * Writes one line such as "declare inputs a<suffix>;b<suffix>" in the map's key order, using
	 * each type's own suffix. The line is not flushed here; it goes out with the next command that
	 * flushes.
	 */
	private void declare(Kind kind, LinkedHashMap<String, NativeSILExecutorType> variableToTypeMap) {
		this.startNativeExecutionIfNotStartedYet(false);
		
		boolean first = true;
		writer.print("declare " + kind + " ");
		
		Set<String> variables = variableToTypeMap.keySet();
		for (String variable : variables) {
			if (variable == null) {
				throw new IllegalArgumentException("Variable is null.");
			}
			if (first) {
				first = false;
			} else {
				writer.print(";");
			}
			NativeSILExecutorType type = variableToTypeMap.get(variable);
			writer.print(variable + type.getSuffix());
			logger.trace("declaring {} {} {}", kind, variable, type); 
		}
		writer.endLine();
	}

	/**
	 * Sends "jump" and returns the output values per step; throws if nsil
	 * reports a runtime or fatal error.
	 */
	public LinkedMap<Long,Value[]> jump() throws NSILInvalidValueException, NSILRuntimeException, NSILTimeoutException {
		// Each reply row starts with its step number, followed by the values of the outputs
		// declared LONG or DOUBLE. Rows are read until a line that is exactly "ok". Example: with
		// outputs a:LONG and b:DOUBLE, the row "4 7 4607182418800017408" maps step 4 to [7, 1.0].
		this.startNativeExecutionIfNotStartedYet(false);
		
		writer.print("jump");
		writer.endLine();
		writer.flush();
		
		LinkedMap<Long,Value[]> valueMap = new LinkedMap<>();
		
		String line = readLineWithNullCheck();
		logger.trace("nsil.exe output: \"{}\"", line);
		// If the first reply is "ok", the jump produced no rows and an empty map is returned.
		boolean readLastLine = line.equals("ok");
		
		NSILRuntimeException nsilException = null;
		NSILException fatalException = null;
		while (! readLastLine) {
			if (line.startsWith("error")) {
				// Error lines look like "error <code ...>: '<message>'"; only the first
				// space-separated token of the first group is parsed as the code.
				List<String> regList = this.regex("error (.*): '(.*)'", line, 2);
				String errorCodeText = regList.get(0).split(" ")[0];
				int errorCode = Integer.parseInt(errorCodeText);
				String errorMsg = regList.get(1);
				nsilException = new NSILRuntimeException(errorCode, errorMsg);
				line = readLineWithNullCheck();
				// The failing step's own row follows the error line and starts with its step number.
				nsilException.setLastStep(numericalSplit(line).get(0));
				// The row read here stays in line, so unless it is "ok", the next pass also parses
				// it as an output row.
				readLastLine = line.equals("ok");
			} else if (line.startsWith("fatal")) {
				List<String> regList = this.regex("fatal ([0-9]+): '(.*)'", line, 2);
				String errorNumber = regList.get(0);
				String errorMsg = regList.get(1);
				
				// A fatal reply marks the process as not started, so close only destroys it, and
				// the loop stops without reading up to "ok". Code 1 becomes a timeout, code 2 an
				// invalid value, and any other code throws at once.
				started = false;
				switch (errorNumber) {
				case "1": 
					fatalException = new NSILTimeoutException(errorMsg);
					break;
				case "2": 
					fatalException = new NSILInvalidValueException(errorMsg);
					break;
				default:
					throw new RuntimeException("Unknown NSIL fatal error: " + line);
				}
				// The last step of a fatal error is the row counter, not a step number taken from
				// the reply.
				fatalException.setLastStep(step);
				break;
			} else {
				parsingOutputs(line, valueMap);				
				line = readLineWithNullCheck();
				logger.trace("nsil output: \"{}\"", line);
				readLastLine = line.equals("ok");
				// Counts output rows received across jumps. It is copied into a fatal exception as the
				// last step and cleared by reset.
				step ++;
			}
		}
		if (nsilException != null) {
			nsilException.setValuesUntilException(valueMap);
			// Recorded outputs are fetched before close, while the process can still answer; close
			// then quits and destroys it. A runtime error is thrown ahead of any fatal one.
			LinkedMap<Long, Value[]> recordedOutputValues = this.getRecordedOutputValues(0);
			nsilException.setRecordedOutputValues(recordedOutputValues);
			this.close();
			throw nsilException;
		}
		if (fatalException != null) {
			fatalException.setValuesUntilException(valueMap);
			this.close();
			if (fatalException instanceof NSILTimeoutException) {
				throw (NSILTimeoutException)fatalException;
			} else if (fatalException instanceof NSILInvalidValueException) {
				throw (NSILInvalidValueException) fatalException;
			}
		}
		return valueMap;
	}
	
	/**
	 * A null line means the process's output stream has ended; it is reported as a runtime error
	 * with code 0 and a generic message.
	 */
	protected String readLineWithNullCheck() throws NSILRuntimeException {
		String line = this.readLine();
		if (line == null) {
			int errorCode = 0;
			String errorMessage = Messages.NSIL_UNKNOWN_ERROR;
			throw new NSILRuntimeException(errorCode, errorMessage);
		}
		return line;
	}
	
	protected void parsingOutputs(String line, Map<Long,Value[]> valueMap) {
		// The first number is the step, and the rest map to outputs declared LONG or DOUBLE. The
		// local step shadows the field, so the row counter is not touched here.
		List<Long> numericalValues = this.numericalSplit(line);
		long step = numericalValues.get(0);
		Value[] numbers = convertToNumbers(declaredOutputs, numericalValues.subList(1, numericalValues.size()), false);
		valueMap.put(step, numbers);
	}
	
	/**
	 * Collects each run of decimal digits as one long and treats every other character as a
	 * separator, with a '-' making the following number negative. Example: "3 -12 7" gives [3,
	 * -12, 7]; after the '-', the digits build -1, then 10 * -1 + -2 = -12.
	 */
	protected List<Long> numericalSplit(String line) {
		List<Long> values = new ArrayList<>();
		Long value = null;
		boolean negative = false;
		for (int i=0; i<line.length(); i++) {
			char c = line.charAt(i);
			if (c == '-') {
				negative = true;
			}
			if (c >= '0' && c <= '9') {
				// Digits of a negative number are added as negative values, so the value never
				// passes through its positive magnitude. Long.MIN_VALUE, the bit pattern of -0.0,
				// therefore parses without overflow.
				long singleValue = c - '0';
				if (negative) {
					singleValue = -singleValue;
				}
				if (value == null) {
					value = singleValue;
				} else {
					value = 10*value + singleValue;
				}
			}
			else {
				if (value != null) {
					// negative is cleared only when a number ends, so a sign applies to the digits
					// that follow it.
					negative = false;
					values.add(value);
					value = null;
				}
			}
		}
		if (value != null) {
			values.add(value);
		}
		return values;
	}
	
	/**
	 * Walks the declared keys in order and gives each value to the next key of a matching type.
	 * Keys of other types are skipped without using up a value, because continue leaves i
	 * unchanged. With onlySpecialOutputs only LONG_RECORDED and DOUBLE_RECORDED match; otherwise
	 * only LONG and DOUBLE match. Example: keys a:LONG, r:LONG_RECORDED, d:DOUBLE with values [5,
	 * x] give a=5 and d decoded from x's bits.
	 */
	private Value[] convertToNumbers(LinkedHashMap<String, NativeSILExecutorType> declaration, List<Long> longValues, boolean onlySpecialOutputs) {
		Set<String> keys = declaration.keySet();
		Iterator<String> it = keys.iterator();
		// There must be at least as many keys as values; if the matching keys run out first,
		// it.next() throws NoSuchElementException.
		if (keys.size() < longValues.size()) {
			throw new RuntimeException("Declarations does not fit to the given values. Keys: " + keys + 
					", stringValues: " + Arrays.asList(longValues));
		}
		Value[] ret = new Value[longValues.size()];
		for (int i = 0; i < longValues.size(); ) {
			String key = it.next();
			NativeSILExecutorType type = declaration.get(key);
			if ( (onlySpecialOutputs && type == NativeSILExecutorType.LONG_RECORDED) || 
				 (!onlySpecialOutputs && type == NativeSILExecutorType.LONG)) {
				ret[i] = TypeInt64.createValue(longValues.get(i));
			} else if ( (onlySpecialOutputs && type == NativeSILExecutorType.DOUBLE_RECORDED) || 
					    (!onlySpecialOutputs && type == NativeSILExecutorType.DOUBLE)) {
				// Doubles arrive as raw 64-bit patterns, the inverse of the encoding used in set.
				ret[i] = TypeFloat64.createValue(Double.longBitsToDouble(longValues.get(i)));
			} else {
				continue;
			}
			i++;
		}
		return ret;
	}

	/**
	 * Compiled patterns are cached per expression string, so each fixed expression is compiled
	 * once per instance.
	 */
	protected Map<String,Pattern> patternCache = new HashMap<String,Pattern>();
	protected List<String> regex(String expr, String textToParse, int expectedItems) {
		List<String> list = new ArrayList<>();
		
		Pattern pattern = this.patternCache.get(expr);
		if (pattern == null) {
			pattern = Pattern.compile(expr);
			patternCache.put(expr, pattern);
		}

		Matcher matcher = pattern.matcher(textToParse);
		// The whole line must match, and the pattern's group count must equal expectedItems; any
		// mismatch is a RuntimeException carrying the line text.
		if ( (!matcher.matches()) || matcher.groupCount() != expectedItems) {
			throw new RuntimeException("unexpected value: " + textToParse);
		}
		for (int i=1; i<=matcher.groupCount(); i++) {
			String group = matcher.group(i);
			list.add(group);
		}
		return list;
	}
	
	public NativeSILWriter getWriter() {
		return writer;
	}

	public void reset() {
		// Passing true restarts a process that has exited. The row counter is cleared whatever the
		// reply is. If the reply stream has ended, the process is discarded and a new one is
		// started with the declarations replayed. Any other reply that does not start with "ok"
		// throws with that reply as the message.
		this.startNativeExecutionIfNotStartedYet(true);
		writer.print("reset");
		writer.endLine();
		writer.flush();
		String line = this.readLine();
		this.step = 0;
		if (line == null) {
			started = false;
			close();
			this.startNativeExecutionIfNotStartedYet(true);
		} else {
			if (! line.startsWith("ok")) {
				throw new RuntimeException(line);
			}
		}
	}

	protected void startNativeExecutionIfNotStartedYet(boolean restartIfNecessary) {
		// With restartIfNecessary, a process that has exited is treated as not started. Each start
		// replays the stored inputs, params and outputs in that order. The declare calls made here
		// see started already true, so they do not trigger another start.
		if (restartIfNecessary) {
			if (process != null) {
				if (!process.isAlive()) {
					started = false;
				}
			}
		}
		if (!started) {
			startNativeExecution();
			//Redeclare inputs, outputs, and parameters
			if (declaredInputs != null) {
				declareInputs(declaredInputs);
			}
			if (declaredParams != null) {
				declareParams(declaredParams);
			}
			if (declaredOutputs != null) {
				declareOutputs(declaredOutputs);
			}
		}
	}

	protected void startNativeExecution() {
		try {
			List<String> argList = new ArrayList<>();
			argList.add("nsil");
			String debugPipe = getDebugPipe();
			// When a debug pipe is used, no console timeout is passed to nsil.
			if (debugPipe == null) {
				argList.add("-consoleTimeout");
				argList.add(String.valueOf(CONSOLE_TIMEOUT));
			}
			argList.add("-e");
			argList.add("btc_dll_exception");
			argList.add("-assign");
			argList.add("BTC_SCOPE_UID=" + harnessScopeUid);
			if (this.onlyRecordLastStep) {
			    argList.add("-printOnlyLastStep");
			}
			argList.add(dllFile.getAbsolutePath());
			argList.add("btc_dll_step");
			
			prepareDebugUsage(argList, dllFile);
			
			ProcessBuilder pb = nativeExecutor.command(getClass(), argList);
			logger.debug("Created NativeExecutor: {}", pb.command());
			
			//Start a ManagedProcess with a timeout to avoid process hangs
			this.process = ManagedProcess.startProcess(pb, CONSOLE_TIMEOUT + 5);
			attachAsyncErrorStreamLogger();
			
			try {
				//test if process was started
				process.exitValue();
				throw new RuntimeException("Starting nsil failed.");
				
			} catch (IllegalThreadStateException e1) {
				//IGNORE: this is expected
			}
			OutputStream os = process.getOutputStream();
			this.setWriter(new NativeSILWriter(os, this.process, debugPipe));
			
			InputStream is = process.getInputStream();
			this.setReader(new NativeSILReader(is, debugPipe));
			// started is set before the welcome line is read, so that close on a bad welcome sends
			// quit before destroying the process.
			this.started = true;
			
			String welcomeMessage = this.readLine();
			// The first line must contain "Welcome"; a null here means the process closed its
			// output straight away.
			if (welcomeMessage == null || !welcomeMessage.contains("Welcome")) {
				close();
				throw new RuntimeException("Starting nsil failed.");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void prepareDebugUsage(List<String> argList, File dllFile) {
		// Writes usage.txt containing "usage:" followed by the full argument list, and copies the
		// DLL into the same debug folder.
		if (debugDirectory != null) {
			String usageFile = debugDirectory + File.separator + "usage.txt";
			try (PrintWriter out = new PrintWriter(usageFile)) {
			    out.print("usage:");
			    for (String arg: argList) {
			    	out.print(" " + arg);
			    }
			    File copyDllFile = new File(debugDirectory, dllFile.getName());
			    Files.copy(dllFile, copyDllFile);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private String getDebugPipe() {
		// BTC_PIPE_NSIL_COMMANDS takes precedence over the debug folder. For example, a value of
		// "p" gives "p_1.txt" on the first start in this JVM and "p_2.txt" on the next, and the
		// reader adds ".outputs" for its copy. Null means no pipe files are written.
		String pipeCommands = System.getenv("BTC_PIPE_NSIL_COMMANDS"); //write stream to files

		if (pipeCommands != null) {
			return pipeCommands + "_" + (++cnt) + ".txt";
		}
		
		if (this.debugDirectory != null) {
			return this.debugDirectory + File.separator + "pipe.txt";
		}
		
		return null;
	}
	
	protected void attachAsyncErrorStreamLogger() {
		// Runs on the shared pool for the life of one process. It polls the error stream every 100
		// ms and logs, at error level, each non-empty line that does not start with "CALLED: ".
		threadPool.execute(new Runnable() {
			
			Logger logger = LoggerFactory.getLogger(getClass());

			boolean isRunning() {
				// The process counts as running while exitValue throws
				// IllegalThreadStateException. Once an exit value exists, it is compared with 1
				// and the polling loop stops.
				try {
					if (process != null) {
						int exitValue = process.exitValue();
						if (exitValue != 1) {
							logger.debug("nsil.exe exit value unexpected: {} (normally returns 1)", exitValue);
						}
					}
					return false;
				} catch (IllegalThreadStateException e) {
					return true;
				}
			}

			private void printErrorLines(BufferedReader bufErrorReader) throws IOException {
				// ready() limits the loop to input already available, so the task does not wait on
				// a quiet stream.
				while (bufErrorReader.ready()) {
					String line = bufErrorReader.readLine();
					if (line == null) {
						break;
					}
					if (!line.isEmpty() && !line.startsWith("CALLED: ")) {
						logger.error("[nsil.exe]: {}", line);
					}
				}
			}

			@Override
			public void run() {
				try {
					InputStream errorStream = process.getErrorStream();
					BufferedReader bufErrorReader = new BufferedReader(new InputStreamReader(errorStream));
					
					//Keep logging until the process finishes
					while (isRunning()) {
						try {
							// An interrupt is ignored, so the task keeps polling until the process
							// ends.
							Thread.sleep(100);
							printErrorLines(bufErrorReader);
						} catch (InterruptedException ie) {
							//IGNORE
						}
					}
					
					//Read all the remaining lines 
					printErrorLines(bufErrorReader);
				}
				catch (Exception e) {
					logger.warn("Reading the error stream of nsil.exe failed. ", e);
				}
			}
		});
	}
	
	protected String readLine() {
		return reader.readLine();
	}

	public void setParams(List<Value> numbers) {
		this.set(Kind.PARAM, numbers);
	}

	public void setInputs(List<Value> numbers) {
		this.setInputs(numbers, 1);
	}

	public void setInputs(List<Value> numbers, long steps) {
		// Sends the same set line steps times, once per step; a steps value below 1 fails the
		// precondition.
		Preconditions.checkArgument(steps >= 1);
		for (int i=0; i<steps; i++) {
			this.set(Kind.INPUT, numbers); 
		}
	}

	private void set(Kind kind, List<Value> numbers)  {
		// Builds "set <kind> v1;v2;..." in declared order: null becomes "*", a TypeFloat value
		// becomes the decimal form of its raw double bits, and anything else its long value. For
		// example, [3, 1.0, null] for inputs gives "set inputs 3;4607182418800017408;*". The line
		// is not flushed here.
		this.startNativeExecutionIfNotStartedYet(false);
		
		boolean first = true;
		StringBuilder command = new StringBuilder(numbers.size() << 4);
		command.append("set ").append(kind).append(" ");
		
		for (Value number : numbers) {
			if (first) {
				first = false;
			} else {
				command.append(";");
			}
			if (number == null) {
				command.append(UNDEFINED_SYMBOL);
			} else if (number.getType() instanceof TypeFloat) {
				command.append(Long.toString(Double.doubleToRawLongBits(number.doubleValue())));
			} else {
				command.append(Long.toString(number.longValue()));
			}
		}
		
		writer.print(command.toString());
		writer.endLine();
	}

	public void setReader(NativeSILReader nativeSILReader) {
		this.reader = nativeSILReader;
	}

	public void setWriter(NativeSILWriter nativeSILWriter) {
		this.writer = nativeSILWriter;
	}

	public int getCurrentStep() {
		// Sends curr and parses the single reply line as an int; an ended stream is rethrown as an
		// unchecked exception.
		this.startNativeExecutionIfNotStartedYet(false);
		writer.print("curr");
		writer.endLine();
		writer.flush();
		String line;
		try {
			line = this.readLineWithNullCheck();
			return Integer.parseInt(line);
		} catch (NSILRuntimeException e) {
			throw new RuntimeException(e);
		}
	}	
	
	public LinkedMap<Long,Value[]> getRecordedOutputValues(long nrSteps) {
		// Sends "get records N" and reads rows until "ok". Each row maps its step to the values of
		// outputs declared LONG_RECORDED or DOUBLE_RECORDED. jump calls this with 0 after a
		// runtime error.
		this.startNativeExecutionIfNotStartedYet(false);
		writer.print("get records " + nrSteps);
		writer.endLine();
		writer.flush();
		logger.trace("get records {}", nrSteps);
		LinkedMap<Long,Value[]> valueMap = new LinkedMap<>();
		String line;
		try {
			line = this.readLineWithNullCheck();
			logger.trace("nsil.exe output: \"{}\"", line);
			while (! line.equals("ok")) {
				parsingRecordedOutputs(line, valueMap);		
				line = this.readLineWithNullCheck();
				logger.trace("nsil.exe output: \"{}\"", line);
			}
		} catch (NSILRuntimeException e) {
			throw new RuntimeException(e);
		}
		return valueMap;
	}

	protected void parsingRecordedOutputs(String line, Map<Long,Value[]> valueMap) {
		List<Long> numericalValues = this.numericalSplit(line);
		long step = numericalValues.get(0);
		Value[] numbers = convertToNumbers(declaredOutputs, numericalValues.subList(1, numericalValues.size()), true);
		valueMap.put(step, numbers);
	}
}
