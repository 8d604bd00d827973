package de.seldelia.util.io.critical;

/**
 *  Internally used thread implementation for timeout wrapping IO operations.
 */
public class WorkerThread extends Thread {

  private Throwable ex;
  /**
   * volatile because the worker reads it outside the lock at the top of its loop.
   */
  private volatile CriticalIOCall runner;
  private boolean executed;
  private volatile boolean stop;


  /**
   *  Accessor-Methode
   *@return    Wert der Property throwable.
   */
  public Throwable getThrowable() {
    return ex;
  }


  /**
   *  Accessor-Methode
   *@return    Wert der Property executed.
   */
  public boolean isExecuted() {
    return executed;
  }


  /**
   *  Run the specified runner in this worker thread context. This method will be called from 
   *  another thread (generally the invoking thread).
   *@param  runner  the runner to run
   */
  public synchronized void run(CriticalIOCall runner) {
    // reset the execution flag
    executed = false;

    // set the runner   
    this.runner = runner;

    // starts the runner
    this.notifyAll();
  }


  /**
   *  The main method for this thread.
   */
  public void run() {
    // The thread is started before any runner is set, so the first pass finds none and goes
    // straight to wait().
    do {
      // start to run the possibly critical IO call
      CriticalIOCall current = this.runner;
      if (current != null) {
        try {
          current.runCritical();
        } catch (Throwable tex) {
          // store the throwable for the requesting thread
          this.ex = tex;
        }
      }

      // wrap up the current runner
      synchronized (this) {
        // worker was not stopped
        if (!stop) {

          // set the executed flag only if an runner was associated
          if (current != null && this.runner == current) {
            this.executed = true;

            // release threads waiting for the execution finish
            this.notifyAll();

            // reset runner
            this.runner = null;
          }

          // Avoidance a busy wait
          if (this.runner == null) {
            // Woken by run(runner) or stopWorker(). An interrupt is ignored and the loop rechecks
            // stop.
            try {
              this.wait();
            } 
            // wait was interrupted
            catch (InterruptedException ex) {
            }
          }
        }
      }
    } while (!stop);
  }


  /**
   *  Stops this thread.
   */
  public synchronized void stopWorker() {
    // volatile, since the loop condition reads it outside the lock.
    stop = true;

    // wake up the waiting worker so it can terminate
    this.notifyAll();
  }
}
