/*
 * Builds a new AlertDialog on each call, using the activity's current title.
 */
package com.taldefen.zain.rawi3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Makes the welcome dialog: the app's name, the screen's title and an OK button
 */
public class DialogFactory
{
    public static Dialog createDialog(Activity activity)
    {
        // A null listener means OK simply closes the dialog.
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(activity.getTitle()).setPositiveButton(android.R.string.ok, null).create();
    }
}
