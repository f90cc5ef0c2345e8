/*
 * Posted with the track that failed; run uses the item only for its title in the message. Dialog
 * id 3 must match the id under which the activity shows the progress dialog.
 */
package com.taldefen.zain.rawi3;

import android.widget.Toast;

/**
 * Closes the progress dialog of track info and tells the user the track could not be opened
 */
public class FailedLoadRunnable implements Runnable
{
    private final Audio36422 activity;

    private final AudioItem item;

    public FailedLoadRunnable(Audio36422 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        // Dismiss the progress dialog and forget it, lest a recreated screen prepare it again
        activity.dismissDialog(3);
        activity.removeDialog(3);
        Toast.makeText(activity, activity.getString(R.string.unable_to_open_track, item.getTitle()), Toast.LENGTH_LONG).show();
    }
}
