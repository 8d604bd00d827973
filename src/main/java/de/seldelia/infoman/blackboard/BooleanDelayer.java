/*
 * Copies a Boolean blackboard item to another item after a delay picked by the new value: the
 * raise delay for true and the fall delay for false. Each change cancels the pending write, so a
 * value that flips back within its delay is never written. An optional reset item forces the
 * target to false when it turns true. The setters must run before init, which registers the
 * observers.
 */
package de.seldelia.infoman.blackboard;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Write the  current value to <code>writeItem</code> with a configurable
 * delay when <code>listenOnItem</code> is <code>true</code> or false.
 */
public final class BooleanDelayer implements BlackboardItemObserver {
  private static final Log log = LogFactory.getLog(BooleanDelayer.class);

  /**
   * Write scheduled by the last accepted change; it is set back to null when cancelled.
   */
  protected DelayedBlackboardWriter timerTask;

  private String listenOnItem;
  private String resetItem;
  private String writeItem;
  private long fallDelay;
  private long raiseDelay;


  public synchronized void blackboardItemChanged(final String key,
          final Object item) {
    // Matches when the notified key is a suffix of resetItem; a true value clears the target at
    // once, and either value returns before the timer is touched.
    if (resetItem != null && resetItem.endsWith(key)) {
      Boolean value = (Boolean) item;
      if (value) {
        //reset target value
        Main.blackboard.put(writeItem, Boolean.FALSE);
      }
      return;
    }

    //cancel a pending write
    if (timerTask != null) {
      // Cancelling before the cast and the fall-delay check means a non-Boolean item or a
      // suppressed fall still drops the older write.
      timerTask.cancel();
      timerTask = null;
    }

    boolean currentValue;
    try {
      currentValue = (Boolean) item;
    } catch (ClassCastException ex) {
      log.error("BooleanDelayer notified with key: " + key + " item: " + item, ex);
      return;
    }
    // Example: raiseDelay 500, fallDelay -1; true schedules TRUE in 500 ms, and false arriving 200
    // ms later cancels it and writes nothing, so the target keeps its old value.
    if (!currentValue && getFallDelay() < 0) {
      //when fall delay is negative fall events are not written
      return;
    }

    //create new runner task
    timerTask = new DelayedBlackboardWriter();
    timerTask.writeItem = getWriteItem();
    timerTask.currentValue = currentValue;

    long delay;
    if (currentValue) {
      delay = getRaiseDelay();
    } else {
      delay = getFallDelay();
    }
    if (log.isTraceEnabled()) {
      log.trace("blackboardItemChanged: TimerTask:" + timerTask +
              " Delay:" + delay);
    }
    try {
      Main.timer.schedule(timerTask, delay);
    } catch (Exception ex) {
      log.error("blackboardItemChanged: scheduling TimerTask:" + timerTask +
              " Delay:" + delay + "runs into:", ex);
    }
  }

  public long getFallDelay() {
    return fallDelay;
  }
  public long getRaiseDelay() {
    return raiseDelay;
  }
  public String getResetItem() {
    return resetItem;
  }

  public String getWriteItem() {
    return writeItem;
  }

  public void init() {
    // A value already present at startup goes through the same path, so it is delayed like any
    // later change.
    if (Main.blackboard.contains(listenOnItem)) {
      this.blackboardItemChanged(listenOnItem, Main.blackboard.get(listenOnItem));
    }
    Main.blackboard.addObserver(this, listenOnItem);
    if (resetItem != null) {
      Main.blackboard.addObserver(this, resetItem);
    }
  }

  public void setFallDelay(long fallDelay) {
    this.fallDelay = fallDelay;
  }

  public void setListenOnItem(String listenOnItem) {
    this.listenOnItem = listenOnItem;
  }


  public void setRaiseDelay(long raiseDelay) {
    this.raiseDelay = raiseDelay;
  }

  public void setResetItem(String resetItem) {
    this.resetItem = resetItem;
  }

  public void setWriteItem(String writeItem) {
    this.writeItem = writeItem;
  }

}
