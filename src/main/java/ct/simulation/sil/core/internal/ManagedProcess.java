package ct.simulation.sil.core.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class capsules an ordinary {@link Process} with an additional watchdog to avoid zombie processes (in case of
 * uncontrolled abort)! In such cases the {@link Runtime#addShutdownHook(Thread)} won't be called/executed...
 *
 *
 */
public class ManagedProcess extends Process {
  /**
   * Created by the first startProcess call and never reset to null, so the shutdown hook is
   * installed only once.
   */
  private static List<ManagedProcess> allProcessList = null;

  private static Logger logger = LoggerFactory.getLogger(ManagedProcess.class);


  protected Process myProcess;
  protected long startTime;
  protected int timeoutInSeconds;

  private ManagedProcess(Process process, int timeoutInSeconds) {
    myProcess = process;
    this.timeoutInSeconds = timeoutInSeconds;
  }

  /**
   * Starts System.Process using the given ProcessBuilder.
   *
   * @param pb               ProcessBuilder
   * @param timeoutInSeconds Timeout in seconds
   * @return Started System.Process
   * @throws IOException I/O error occured while starting Process
   */
  public static ManagedProcess startProcess(ProcessBuilder pb, int timeoutInSeconds) throws IOException {
    // initialize whether there was no call before (create allProcessList and install shutdown hook)
    initialize();

    // start new process and wrap it to use it within the allProcessList
    Process p = pb.start();
    final ManagedProcess mp = new ManagedProcess(p, timeoutInSeconds);
    // Start the timeout window before the watchdog runs; with the default startTime of 0 the
    // process would count as expired at once.
    mp.resetTimeout();
    allProcessList.add(mp);

    // this does the watchdog service for the started process
    NativeSILThreadPool.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        // Polls once per second and kills the process once more than timeoutInSeconds*1000 ms have
        // passed since the last resetTimeout(). With 30 s, the kill comes between 30 and about 31
        // s after that.
        while (mp.isAlive()) {
          Date now = new Date();
          long nowTime = now.getTime();
          if (nowTime - mp.startTime <= mp.timeoutInSeconds * 1000)
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              // sleep interrupted, check the process again
            }
          else {
            mp.destroyForcibly();
            logger.info("Process timed out and killed from environment.");
            break;
          }
        }
        // Reached both when the process exits on its own and after a kill, so finished processes
        // leave the list.
        removeProcess(mp); // remove from list
      }
    });

    return mp;
  }

  private static void initialize() {
    if (allProcessList == null) {
      // Watchdog threads remove entries while other threads add them.
      allProcessList = Collections.synchronizedList(new ArrayList<>());
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          destroyAllManagedProcesses();
        }
      });
    }
  }

  protected static void removeProcess(ManagedProcess mp) {
    if (allProcessList != null) {
      allProcessList.remove(mp);
    }
  }

  public static void destroyAllManagedProcesses() {
    // as we don't wait for the threads in in NativeSILThreadPool to end, iterating over allProcessList can throw ConcurrentModificationException
    // workaround: use toArray() to get a copy to iterate over...

    if (allProcessList != null) {
      // Each destroyForcibly() also removes its process from the list, another reason to iterate
      // over a snapshot.
      for (ManagedProcess mp : allProcessList.toArray(new ManagedProcess[0])) {
        mp.destroyForcibly();
      }
    }
  }

  /* *****************************************************************
   *
   * These are the overridden methods of Process!
   *
   * ****************************************************************
   */

  @Override
  public OutputStream getOutputStream() {
    return myProcess.getOutputStream();
  }

  @Override
  public InputStream getInputStream() {
    return myProcess.getInputStream();
  }

  @Override
  public InputStream getErrorStream() {
    return myProcess.getErrorStream();
  }

  @Override
  public int waitFor() throws InterruptedException {
    return myProcess.waitFor();
  }

  @Override
  public int exitValue() {
    return myProcess.exitValue();
  }

  @Override
  public void destroy() {
    removeProcess(this);
    myProcess.destroy();
  }

  @Override
  public Process destroyForcibly() {
    removeProcess(this);
    // Process.destroyForcibly() by default calls destroy(), which here removes the entry again and
    // destroys the wrapped process.
    return super.destroyForcibly();
  }

  /**
   * Calling this extends the watchdog window; the timeout always counts from the most recent call.
   */
  public void resetTimeout() {
    Date now = new Date();
    startTime = now.getTime();
  }

}
