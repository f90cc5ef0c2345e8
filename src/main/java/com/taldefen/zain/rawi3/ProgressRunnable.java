/*
 * Reposts itself on the seek bar every second while the service plays a track of the active
 * playlist.
 */
package com.taldefen.zain.rawi3;

/**
 * Moves the seek bar and current time along with playback, once a second
 */
public class ProgressRunnable implements Runnable
{
    private final Audio36422 activity;

    public ProgressRunnable(Audio36422 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        AudioService service = activity.audioService;
        // When any check fails it does not repost, so the updates stop until something posts it
        // again.
        if (service != null && activity.seekBar != null && service.isPlaying() && activity.isPlaylistActive())
        {
            int position = service.getPosition();
            activity.seekBar.setProgress(position);
            activity.setTimeCurrent(TimeFormatter.format(position));
            // Removing pending copies first keeps a single loop, even if the runnable was posted
            // twice.
            activity.seekBar.removeCallbacks(this);
            activity.seekBar.postDelayed(this, 1000L);
        }
    }
}
