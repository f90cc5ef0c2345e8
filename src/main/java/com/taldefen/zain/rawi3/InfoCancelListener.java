/*
 * Treats a cancel of dialog 2 like OkClickListener's OK: it clears showingTrackInfo, then
 * dismisses and removes the dialog so that it is built anew next time.
 */
package com.taldefen.zain.rawi3;

import android.content.DialogInterface;

/**
 * Closes the track info dialog when the user cancels it
 */
public class InfoCancelListener implements DialogInterface.OnCancelListener
{
    private final Audio36422 activity;

    public InfoCancelListener(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
        activity.dismissDialog(2);
        activity.removeDialog(2);
    }
}
