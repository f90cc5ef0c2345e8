/*
 * Scrolls to the offset stored on the activity, read at run time so a later change is honoured; x
 * always stays 0.
 */
package com.taldefen.zain.rawi3;

import android.widget.ScrollView;

/**
 * Scrolls the track info back to where the user left it
 */
public class ScrollRunnable implements Runnable
{
    private final Audio36422 activity;

    private final ScrollView view;

    public ScrollRunnable(Audio36422 activity, ScrollView view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run()
    {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
