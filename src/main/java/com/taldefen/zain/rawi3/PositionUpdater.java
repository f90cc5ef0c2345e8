/*
 * Holds what a repeating update needs: a runnable, a Handler, a 500 ms interval and a running
 * flag.
 */
package com.taldefen.zain.rawi3;

import android.os.Handler;

/**
 * Runs a runnable on the UI thread at an interval while running
 */
public class PositionUpdater
{
    /**
     * A plain Handler binds to the looper of the thread that constructs the updater.
     */
    final Handler handler = new Handler();

    final Runnable runnable;

    final long interval = 500L;

    boolean running;

    public PositionUpdater(Runnable runnable)
    {
        this.runnable = runnable;
    }
}
