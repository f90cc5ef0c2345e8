/*
 * Empty static callbacks for a screen's lifecycle steps and its back press. The ones given an
 * Activity take it only so that a hook could act on that screen. Each returns at once, so calling
 * them in any order, or not at all, changes nothing.
 */
package com.taldefen.zain.rawi3;

import android.app.Activity;

/**
 * Points in a screen's life where app-wide behaviour can be hooked in; nothing is hooked in this
 * app
 */
public class ActivityHooks
{
    public static void onCreate(Activity activity)
    {
    }

    public static void onStart(Activity activity)
    {
    }

    public static void onRestart()
    {
    }

    public static void onResume(Activity activity)
    {
    }

    public static void beforePause()
    {
    }

    public static void onPause(Activity activity)
    {
    }

    public static void onStop()
    {
    }

    public static void onDestroy(Activity activity)
    {
    }

    public static void onBackPressed(Activity activity)
    {
    }
}
