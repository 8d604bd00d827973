/*
 * A boolean that accepts at most one real change between resets: the first setValue that differs
 * from the current value applies and locks further changes, while setting an equal value leaves it
 * unlocked.
 */
package de.seldelia.util.lang;

import org.apache.commons.lang.mutable.MutableBoolean;

public class OneTimeChangeableMutableBoolean extends MutableBoolean {
  private boolean readOnlyUntilReset;

  public OneTimeChangeableMutableBoolean() {
    super();
  }

  public OneTimeChangeableMutableBoolean(boolean value) {
    super(value);
  }

  public OneTimeChangeableMutableBoolean(Boolean value) {
    super(value);
  }

  @Override
  public void setValue(boolean value) {
    // Example: starting false, setValue(true) stores true and locks, and a later setValue(false)
    // is ignored until reset.
    if (!readOnlyUntilReset) {
      if (booleanValue() != value) {
        super.setValue(value);
        this.readOnlyUntilReset = true;
      }
    }
  }

  @Override
  public void setValue(Object value) {
    if (!readOnlyUntilReset) {
      if (!getValue().equals(value)) {
        super.setValue(value);
        this.readOnlyUntilReset = true;
      }
    }
  }

  public void reset() {
    reset(false);
  }

  public void reset(boolean value) {
    super.setValue(value);
    this.readOnlyUntilReset = false;
  }

  public void reset(Boolean value) {
    super.setValue(value);
    this.readOnlyUntilReset = false;
  }
}
