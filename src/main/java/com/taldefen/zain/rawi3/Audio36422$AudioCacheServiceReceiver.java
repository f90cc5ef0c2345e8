/*
 * Broadcast receiver that keeps an activity reference but ignores every broadcast it is handed.
 */
package com.taldefen.zain.rawi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio36422$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio36422 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
