/*
 * Reads the nsil process's standard output line by line. When a pipe file name is given, each line
 * read is also copied to that name plus ".outputs", with a flush after every line.
 */
package ct.simulation.sil.core.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class NativeSILReader {

	BufferedReader br;
	
	private Writer fileWriter = null;

	public NativeSILReader(InputStream is, String pipeFile) {
		this.br = new BufferedReader(new InputStreamReader(is));
		
		if (pipeFile != null && pipeFile.length() > 0) {
			try {
				pipeFile += ".outputs";
			    this.fileWriter = new FileWriter(new File(pipeFile));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public String readLine() {
		try {
			String ret = br.readLine();
			
			// Logging NSIL pipe
			if (this.fileWriter != null) {
				// At end of stream ret is null, and string concatenation writes the text "null" to
				// the copy.
				this.fileWriter.write(ret + "\n");
				this.fileWriter.flush();
			}
			
			return ret;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
