package de.seldelia.util.lang;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A timeout guard can be used to check if a certain task completes before an
 * allocated deadline. The verification is done via separate timer task, so the
 * timeout can be triggered independent from the running thread.
 */
public class TimeoutGuard extends TimerTask {

  private final static Log log = LogFactory.getLog(TimeoutGuard.class);
  /**
   * A daemon timer, so pending guards do not keep the JVM alive. All guards share this one timer
   * thread, so a slow handler delays the others.
   */
  private static final Timer timer = new Timer(true);

  protected TimeoutGuard(String name, TimeoutHandler timeoutHandler) {
    // name may be null; the log message below then omits it.
    this.name = name;
    if (timeoutHandler == null) {
      throw new IllegalArgumentException("parameter timeout handler cannot be null");
    }
    this.timeoutHandler = timeoutHandler;
  }

  private final String name;
  public String getName() {
    return name;
  }

  private final TimeoutHandler timeoutHandler;

  public void run() {
    // An exception escaping a TimerTask terminates the shared Timer and cancels every scheduled
    // guard, so handler exceptions are logged instead. Errors are not caught.
    try {
      timeoutHandler.timeout(this);
    } catch (Exception ex) {
      // timeout handler throws runtime exception
      if (name == null) {
        log.error("timeout handler runs into", ex);
      } else {
        log.error("timeout handler '" + name + "' runs into", ex);
      }
    }
  }

  /**
   * Starts the timeout guard.
   *
   * @param timeout
   *   the timeout in milliseconds
   * @param timeoutHandler
   *   the timeout handler
   * @return
   *   the timeout guard
   */
  public static TimeoutGuard start(long timeout, TimeoutHandler timeoutHandler) {
    return start(timeout, null, timeoutHandler);
  }

  /**
   * Starts the timeout guard.
   * @param timeout
   * @param name
   * @param timeoutHandler
   * @return
   *   the timeout guard
   */
  public static TimeoutGuard start(long timeout, String name, TimeoutHandler timeoutHandler) {
    final TimeoutGuard guard = new TimeoutGuard(name, timeoutHandler);
    // The guard fires once after timeout ms unless cancelled with TimerTask.cancel(). Timer
    // rejects a negative delay with IllegalArgumentException.
    timer.schedule(guard, timeout);
    return guard;
  }



}
