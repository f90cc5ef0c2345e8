/*
 * Hands the bound AudioService to Audio36422, then brings its playlist, indicators and progress up
 * to date; on disconnect it clears the reference and the flag.
 */
package com.taldefen.zain.rawi3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio36422 to the AudioService and brings the controls up to date
 */
public class AudioServiceConnection implements ServiceConnection
{
    private final Audio36422 activity;

    public AudioServiceConnection(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder is cast to ServiceBinder, which is what AudioService.onBind returns.
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        // Both fields are set before the update calls below, so those calls run against the
        // connected service.
        activity.serviceConnected = true;
        activity.syncServicePlaylist(activity.playlist);
        activity.updateIndicators();
        activity.updateProgress();
        // Starts the time display blinking when the activity's playlist is the active one and
        // playback is paused.
        if (activity.isPlaylistActive() && activity.audioService.getState() == PlaybackState.Paused)
        {
            activity.startBlinking();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        activity.audioService = null;
        activity.serviceConnected = false;
    }
}
