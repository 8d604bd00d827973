/*
 * Parses one whitespace-separated line into a wake-up signal description holding a name, a type, a
 * triggered flag, a wake-up-possible flag and a numeric status. The class has no setters, so the
 * static parse method is the only way to fill a new instance. equals, hashCode and toString all
 * use the same five fields, so two parsed lines with equal tokens give equal, equally hashed
 * objects.
 */
package de.seldelia.infoman.io.phytec;

import java.util.StringTokenizer;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * <p>
 * This is a domain object for wake up signal.
 * 
 */
public class WakeupConfiugration {

  /**
   * These five state words are mapped by parse to the codes disabled 0, enabled 1, rising 2,
   * falling 3 and both 4; rising and falling are numbered in the opposite order to their
   * declaration here.
   */
  protected static final String STATUS_DISABLED = "disabled";
  protected static final String STATUS_ENABLED = "enabled";
  protected static final String STATUS_FALLING = "falling";
  protected static final String STATUS_RISING = "rising";
  protected static final String STATUS_BOTH = "both";

  private String name;
  private String type;
  private boolean triggered;
  /**
   * Starts as true, and parse clears it only when the state token begins with "*".
   */
  private boolean wakeupPossible = true;
  private int status;

  @Override
  public boolean equals(final Object obj) {
    // The instanceof test comes first, so a null argument gives false without reaching the cast.
    if (!(obj instanceof WakeupConfiugration)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    final WakeupConfiugration that = (WakeupConfiugration) obj;
    final EqualsBuilder eqBuilder = new EqualsBuilder();
    eqBuilder.append(this.name, that.name);
    eqBuilder.append(this.type, that.type);
    eqBuilder.append(this.status, that.status);
    eqBuilder.append(this.wakeupPossible, that.wakeupPossible);
    eqBuilder.append(this.triggered, that.triggered);
    return eqBuilder.isEquals();
  }

  public String getName() {
    return this.name;
  }

  public int getStatus() {
    return this.status;
  }

  public String getType() {
    return this.type;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so objects that are equal also have equal
    // hash codes.
    final HashCodeBuilder hc = new HashCodeBuilder(71, 201);
    hc.append(this.name);
    hc.append(this.status);
    hc.append(this.triggered);
    hc.append(this.type);
    hc.append(this.wakeupPossible);
    return hc.toHashCode();
  }

  /**
   * This method parses a line of the form "name type triggered [*]state", where a triggered
   * value of "X" marks the signal as triggered and a leading "*" on the state marks the wake up
   * as not possible.
   * 
   * @param line the line to parse
   * 
   * @return a {@link WakeupConfiugration}
   */
  public static WakeupConfiugration parse(final String line) {
    // Splits on the default whitespace delimiters. A line with fewer than four tokens makes
    // nextToken throw NoSuchElementException, and any tokens after the fourth are ignored.
    final StringTokenizer tokenizer = new StringTokenizer(line);

    final WakeupConfiugration config = new WakeupConfiugration();
    config.name = tokenizer.nextToken();
    config.type = tokenizer.nextToken();

    final String triggered = tokenizer.nextToken();
    // The triggered check ignores case, so "x" also counts, and any other token leaves the flag
    // false.
    if (triggered.equalsIgnoreCase("X")) {
      config.triggered = true;
    }

    String state = tokenizer.nextToken();
    // Only one leading asterisk is removed. For example "*rising" gives wakeupPossible false and
    // status 2, while "**rising" still fails below as an unknown state.
    if (state.startsWith("*")) {
      config.wakeupPossible = false;
      state = state.substring(1);
    }
    // Unlike the triggered token, the state must match exactly, including case, so "Enabled" is
    // rejected.
    if (state.equals(WakeupConfiugration.STATUS_DISABLED)) {
      config.status = 0;
    } else if (state.equals(WakeupConfiugration.STATUS_ENABLED)) {
      config.status = 1;
    } else if (state.equals(WakeupConfiugration.STATUS_FALLING)) {
      config.status = 3;
    } else if (state.equals(WakeupConfiugration.STATUS_RISING)) {
      config.status = 2;
    } else if (state.equals(WakeupConfiugration.STATUS_BOTH)) {
      config.status = 4;
    } else {
      // The message holds both the stripped state and the whole input line.
      throw new IllegalArgumentException("unkown state '" + state + "' (" + line + ")");
    }
    return config;
  }

  public boolean isTriggered() {
    return this.triggered;
  }

  public boolean isWakeupPossible() {
    return this.wakeupPossible;
  }

  @Override
  public String toString() {
    final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
    toStringBuilder.append("name", this.name);
    toStringBuilder.append("type", this.type);
    toStringBuilder.append("status", this.status);
    toStringBuilder.append("wakeupPossible", this.wakeupPossible);
    toStringBuilder.append("triggered", this.triggered);
    return toStringBuilder.toString();
  }
}
