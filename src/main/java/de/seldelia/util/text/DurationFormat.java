/*
 * Turns a millisecond count into an unpadded hours:minutes:seconds string, dropping leftover
 * milliseconds; for example, 3723500 yields "1:2:3".
 */
package de.seldelia.util.text;

public class DurationFormat
{
  public static String formatDuration(
      long durationMS)
  {
    long durationHours = durationMS / 60 / 60 / 1000;
    durationMS = durationMS - durationHours * 60 * 60 * 1000;

    // The cast happens before dividing, and the value fits in an int because non-negative input
    // has under 3600000 left after removing hours.
    int durationMins = (int)durationMS / 60 / 1000;
    durationMS = durationMS - durationMins * 60 * 1000;

    int durationSecs = (int)durationMS / 1000;
    
    StringBuffer tmpStr = new StringBuffer();
    
    tmpStr.append(durationHours);
    tmpStr.append(":");
    tmpStr.append(durationMins);
    tmpStr.append(":");
    tmpStr.append(durationSecs);
    
    return tmpStr.toString();
  }
}
