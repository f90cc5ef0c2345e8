/*
 * Dismisses and then removes dialog 3 on the activity, and shows a long toast with
 * error_could_not_get_selected_item.
 */
package com.taldefen.zain.rawi3;

import android.widget.Toast;

/**
 * Closes the progress dialog of track info and tells the user there is no track to show
 */
public class NoItemRunnable implements Runnable
{
    private final Audio36422 activity;

    public NoItemRunnable(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Dismiss the progress dialog and forget it, lest a recreated screen prepare it again
        activity.dismissDialog(3);
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
