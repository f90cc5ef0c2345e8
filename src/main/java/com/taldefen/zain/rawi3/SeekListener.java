/*
 * Only user drags count: fromUser is false for setProgress calls such as ProgressRunnable's each
 * second, so those never seek back. Without a bound service a drag only moves the bar, and the
 * touch start and stop hooks do nothing.
 */
package com.taldefen.zain.rawi3;

import android.widget.SeekBar;

/**
 * Seeks the track when the user moves the seek bar
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener
{
    private final Audio36422 activity;

    public SeekListener(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && activity.audioService != null)
        {
            activity.audioService.setPosition(progress);
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
