package ct.simulation.sil.core.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NativeSILThreadPool.
 * The NativeSILThreadPool class provides on ExecutorService as a thread-pool.
 * That is implemented as a singleton.
 * 
 *
 */
public class NativeSILThreadPool {

  
  private static final int MAX_THREADS = 10;
  // thread pool
  private static ExecutorService threadPool = null;
  
  /**
   * The method is synchronized, so only one pool exists at a time. A new fixed pool of MAX_THREADS
   * is created whenever the previous one has terminated.
   */
  public static synchronized ExecutorService getThreadPool() {
      if(threadPool == null || threadPool.isTerminated()) {
        synchronized (NativeSILThreadPool.class) {
          if(threadPool == null || threadPool.isTerminated()) {
            threadPool = Executors.newFixedThreadPool(MAX_THREADS);
          }
        }
      }
    return threadPool;
  }
}
