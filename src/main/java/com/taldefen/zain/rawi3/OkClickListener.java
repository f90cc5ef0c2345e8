/*
 * Handles OK on dialog 2 exactly as InfoCancelListener handles cancel: showingTrackInfo is cleared
 * first, then the dialog is dismissed and removed so that the next showing builds it anew.
 */
package com.taldefen.zain.rawi3;

import android.content.DialogInterface;

/**
 * Closes the track info dialog when the user presses OK
 */
public class OkClickListener implements DialogInterface.OnClickListener
{
    private final Audio36422 activity;

    public OkClickListener(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
        activity.dismissDialog(2);
        activity.removeDialog(2);
    }
}
