/*
 * Writes text to a managed process's input stream and optionally copies it to a pipe file. Every
 * print, endLine and flush resets the process timeout first. The process side is buffered until
 * flush, while the file copy is flushed at each line end. IOExceptions are rethrown as
 * RuntimeException.
 */
package ct.simulation.sil.core.internal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class NativeSILWriter {
  private Writer fileWriter = null;
  private Writer processWriter;
  private ManagedProcess process;

  public NativeSILWriter(final OutputStream out, final ManagedProcess process, final String pipeFile) {
    try {
      // Buffered, so text reaches the process only on flush, on close or when the buffer fills.
      this.processWriter = new BufferedWriter(new PrintWriter(out));
      this.process = process;
      // A null or empty pipeFile disables the copy; if the file cannot be opened, construction
      // fails with a RuntimeException.
      if(pipeFile != null && pipeFile.length() > 0) {
        fileWriter= new FileWriter(new File(pipeFile)); 
      }
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

  public void print(final String s) {
    try {
      this.process.resetTimeout();
      processWriter.write(s);
      if(fileWriter != null) {
        fileWriter.write(s);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);

    }
  }

  public void endLine() {
    try {
      this.process.resetTimeout();
      processWriter.write("\n");
      if(fileWriter != null) {
        fileWriter.write("\n");
        // The copy is flushed per line so it can be read while the process runs; the process side
        // still waits for flush.
        fileWriter.flush();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void flush() {
		try {
			this.process.resetTimeout();
			processWriter.flush();
			if(fileWriter != null) {
				fileWriter.flush();
			}
		} catch (IOException e) {
	    throw new RuntimeException(e);
		}
  }

  /**
   * The timeout is not reset here; if closing the process side throws, the file writer stays open.
   */
  public void close() {
    try {
    	processWriter.close();
    	if(fileWriter != null) {
            fileWriter.close(); 
          }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

  }

}
