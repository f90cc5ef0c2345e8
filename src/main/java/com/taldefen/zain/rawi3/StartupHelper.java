/*
 * A private preferences file holds the single started flag.
 */
package com.taldefen.zain.rawi3;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Shows the welcome dialog 0 on the app's first start only
 */
public class StartupHelper
{
    public static void run(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("com.taldefen.zain.rawi3.StartupHelper", Activity.MODE_PRIVATE);
        if (!prefs.getBoolean("started", false))
        {
            // commit writes synchronously before the dialog appears, so even if the app dies while
            // it is open the dialog does not show again.
            prefs.edit().putBoolean("started", true).commit();
            activity.showDialog(0);
        }
    }
}
