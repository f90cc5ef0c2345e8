/*
 * Truncates to whole seconds and clamps negatives to zero: 3723999 gives 1:02:03 and 59999 gives
 * 0:59.
 */
package com.taldefen.zain.rawi3;

/**
 * Formats milliseconds as m:ss, or h:mm:ss from an hour on
 */
public class TimeFormatter
{
    public static String format(int milliseconds)
    {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0)
        {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
