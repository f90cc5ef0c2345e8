/*
 * Stores or clears Audio36422's cacheService as the binding comes and goes, and updates nothing
 * else.
 */
package com.taldefen.zain.rawi3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio36422 to the AudioCacheService
 */
public class CacheServiceConnection implements ServiceConnection
{
    private final Audio36422 activity;

    public CacheServiceConnection(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // Relies on the binder being a ServiceBinder.
        activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.cacheService = null;
    }
}
