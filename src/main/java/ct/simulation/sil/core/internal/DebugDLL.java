/*
 * Copies files into a numbered debug directory when the BTC_DEBUG_DLLHARNESS environment variable
 * is set, and otherwise does nothing. A lazily created singleton holds a counter, and each
 * finalizeEnv call moves later handleFile copies into a fresh directory.
 */
package ct.simulation.sil.core.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DebugDLL {
  private final static String DEBUG_ENV_VARNAME = "BTC_DEBUG_DLLHARNESS";

  private static DebugDLL instance = null;
  private int debugCnt = 0;
  private File debugDirectory = null;

  private DebugDLL() {
    prepareNewDirectory();
  }

  /**
   * The counter rises even when the variable is unset; with it set to dbg, the first directory is
   * dbg_1 and after one finalizeEnv it is dbg_2.
   */
  private void prepareNewDirectory() {
    ++debugCnt;
    String env = System.getenv(DEBUG_ENV_VARNAME);
    if (env != null) {
      debugDirectory = new File(env + "_" + debugCnt);
    }
  }

  /**
   * Directory trees are flattened, so every file lands directly in targetDir and same-named files
   * overwrite each other; I/O errors are rethrown unchecked.
   */
  private void copyFile(File file, File targetDir) {
    if (file.isDirectory()) {
      for (File subFile : file.listFiles()) {
        copyFile(subFile, targetDir);
      }
    } else {
      try {
        targetDir.mkdirs();
        File targetFile = new File(targetDir, file.getName());

        Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void copyFile(File file) {
    if (debugDirectory == null) {
      // environment not set, no file copying
      return;
    }

    copyFile(file, debugDirectory);
  }

  private static DebugDLL getInstance() {
    if (instance == null) {
      instance = new DebugDLL();
    }
    return instance;
  }

  public static void handleFile(File file) {
    getInstance().copyFile(file);
  }

  public static void handleFile(String file) {
    getInstance().copyFile(new File(file));
  }

  public static void finalizeEnv() {
    getInstance().prepareNewDirectory();
  }
}
