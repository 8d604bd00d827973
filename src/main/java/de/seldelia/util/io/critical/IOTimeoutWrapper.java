package de.seldelia.util.io.critical;

/**
 *  This utility class allows timeout behavior for possibly critical IO calls.<br>
 *  <h4>Usage Example</h4>
 *  Wrap an IO call using anonymous classes:
 *  <code>
 *    <pre>
 *try {
 *  IOTimeoutWrapper.runCritical(new CriticalIOCall() {
 *    public void runCritical() throws Exception {
 *      ... possibly critical IO call here ...;
 *    }
 *  }, <i>timeout</i>);
 *}
 *catch (TimeoutException ex) {
 *  ...Timeout, handling here...
 *}
 *    </pre>   
 *  </code>  
 *  
 *  The <code>IOTimeoutWrapper</code> caches 
 *  exactly one worker-thread, which is used to wrap the IO call.<br> 
 *  A timeout of <code>0</code> or lesser behaves the same as no IO timeout wrapper.<br>
 *  The wrapped IO call can terminate until it finishes with an exception other than a TimeoutException. 
 *  In this case the corresponding throwable is redirected to the invoking thread and will re-thrown.<br>
 *  The <code>IOTimeoutWrapper</code> is thread-safe and may concurrently be used.
 */
public class IOTimeoutWrapper {

  //
  //  Constructors
  //

  private IOTimeoutWrapper() {
    // no instance
  }

  //
  //  Static Methods
  //

  /**
   *  Wraps a possibly critical IO call with a timeout.
   *@param  runner                 the possibly critical IO call
   *@param  timeout                the timeout, <code>0 =&lt;</code> => no timeout
   *@throws  InterruptedException  the waiting calling thread was interrupted
   *@throws  TimeoutException      a run got timeout
   *@throws  Throwable            the shared wrapped IO call throwables
   */
  public static void runCritical(CriticalIOCall runner, long timeout) throws InterruptedException, TimeoutException, Throwable {
    // do not use the IO timeout wrapper
    if (timeout <= 0) {
      // A timeout of 0 or less runs the call on the caller's thread, so any throwable propagates
      // directly and no worker is taken.
      runner.runCritical();
      return;
    }
    // get the associated worker thread
    WorkerThread thread = getWorkerThread();

    // waits until thread becomes to be available
    synchronized (thread) {

      // run on that thread
      thread.run(runner);
      // thread.run(runner) re-enters the monitor already held here. wait() then releases it, so
      // the worker can enter its own synchronized block, set executed and notify.
      try {
        // wait for the runner to terminated or timeout is 
        // elapsed or the calling thread is interrupted
        thread.wait(timeout);
      } catch (InterruptedException ex) {
        // An interrupted caller abandons the worker. It is stopped rather than pooled because the
        // call may still be running on it.
        thread.stopWorker();
        throw ex;
      }

      // the run was neither reached its execution state nor a throwable occurs --> timeout
      if (!thread.isExecuted()) {
        // timeout --> terminate worker thread and throw timeout exception
        thread.stopWorker();
        // The stopped worker keeps running until the blocked call returns, then leaves its loop.
        // It is never returned to the pool, so the next call gets a fresh thread.
        throw new TimeoutException();
      }

      // make the shared throwable availabel for the invoking thread
      if (thread.getThrowable() != null) {
        // A worker whose call threw is stopped and not reused.
        Throwable throwable = thread.getThrowable();
        thread.stopWorker();
        throw throwable;
      }
    }

    // finished OK, so return the thread to the pool
    returnToPool(thread);
  }


  //
  //  Internal Methods
  //

  private static WorkerThread availableThread;


  /**
   * The pool holds at most one idle worker. Each caller takes it exclusively, and concurrent
   * callers each get a newly started thread.
   */
  static protected synchronized WorkerThread getWorkerThread() {
    // if there is no thread available, create, initialize and start it
    if (availableThread == null) {
      availableThread = new WorkerThread();
      availableThread.start();
    }
    // get the available thread and return it for use
    WorkerThread consumedThread = availableThread;
    availableThread = null;
    return consumedThread;
  }


  /**
   * Only one worker is cached. A second one returned while the slot is occupied is stopped.
   */
  static protected synchronized void returnToPool(WorkerThread thread) {
    // returns the thread to the pool if the pool is empty, otherwise stops it
    if (availableThread == null) {
      availableThread = thread;
    } else {
      thread.stopWorker();
    }
  }
}
