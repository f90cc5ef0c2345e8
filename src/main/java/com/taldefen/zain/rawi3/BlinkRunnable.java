/*
 * Self-rescheduling toggle that runs on the PositionUpdater's handler and uses its interval.
 */
package com.taldefen.zain.rawi3;

import android.view.View;

/**
 * Blinks the current time while playback is paused
 */
public class BlinkRunnable implements Runnable
{
    private final Audio36422 activity;

    public BlinkRunnable(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        PositionUpdater updater = activity.positionUpdater;
        // Stops by not reposting itself once the updater stops or the view is gone.
        if (updater != null && updater.running && activity.timeCurrentView != null)
        {
            View view = activity.timeCurrentView;
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            // One toggle per interval, so a full blink lasts two intervals.
            updater.handler.postDelayed(this, updater.interval);
        }
    }
}
