/*
 * Timer task that puts one stored Boolean under one stored blackboard key; BooleanDelayer sets
 * both fields before scheduling it.
 */
package de.seldelia.infoman.blackboard;

import de.seldelia.infoman.Main;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs when an item using BooleanDelayer changes it's value.
 */
final class DelayedBlackboardWriter extends TimerTask {
  private static final Log log = LogFactory.getLog(DelayedBlackboardWriter.class);

  protected String writeItem;
  protected boolean currentValue;

  @Override
  public void run() {
    try {
      Main.blackboard.put(writeItem, currentValue ? Boolean.TRUE : Boolean.FALSE);
    } catch (Exception ex) {
      // A failing put is logged here and not rethrown, so the exception never leaves run.
      log.error("runs into", ex);
    }
  }

}
