/*
 * Cancelling the progress dialog stops the info task, forgets the pending item and discards the
 * dialog.
 */
package com.taldefen.zain.rawi3;

import android.content.DialogInterface;

/**
 * Cancels the task fetching track info when the user cancels its progress dialog
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener
{
    private final Audio36422 activity;

    public ProgressCancelListener(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (activity.infoTask != null)
        {
            // cancel(true) allows the worker thread to be interrupted; clearing the field
            // afterwards marks that no fetch is running.
            activity.infoTask.cancel(true);
            activity.infoTask = null;
        }
        activity.trackInfoItem = null;
        activity.removeDialog(3);
    }
}
