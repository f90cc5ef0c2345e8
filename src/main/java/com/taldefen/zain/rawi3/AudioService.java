/*
 * Control enters through start intents whose actions the getters hand out, and through the bound
 * methods; both paths end in play, pause, stop or moveTo. playItem builds a fresh MediaPlayer for
 * each track, sets its source and prepares it asynchronously. onPrepared seeks and starts the
 * track, and onCompletion asks the playlist for the next index. Every state change goes through
 * setState, which copies it into the playlist and broadcasts it, so clients keep their view up to
 * date from broadcasts. Audio focus is requested at each start and abandoned with every release.
 */
package com.taldefen.zain.rawi3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer: assets of the playlist's folder, files and URLs.
 * Clients bind to it for its state and start it with the actions it hands out; it tells them of
 * changes with broadcasts. Playback paused for another app's sound resumes by itself when the sound
 * is over, unless a client turned auto-resume off.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener
{
    private static final String ACTION_PREFIX = "com.taldefen.zain.rawi3.audio.action.";

    private static final String BROADCAST_PREFIX = "com.taldefen.zain.rawi3.broadcast.";

    private static final String EXTRA_PREFIX = "com.taldefen.zain.rawi3.extra.";

    private Playlist playlist;

    private MediaPlayer player;

    private AudioItem currentItem;

    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Used by getRepeatMode only when there is no playlist; setRepeatMode also writes the mode to
     * the playlist.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Set by clients or by a transient focus loss. The next focus gain resumes a paused track if
     * it is true, then clears it.
     */
    private boolean autoResume;

    // Position to seek to once the player is prepared
    private int startPosition;

    /**
     * Taken from each start intent that carries PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast; it stays as it is when an intent has none.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder around this service, and connections cast it to
        // ServiceBinder to reach the service.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or action does nothing, and the service still returns START_NOT_STICKY.
        if (intent != null && intent.getAction() != null)
        {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction()))
            {
                // Without TRACK_INDEX the index is -1, which play treats as invalid and replaces
                // with the playlist's next track.
                play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
            }
            else if (action.equals(getPauseAction()))
            {
                pause();
            }
            else if (action.equals(getStopAction()))
            {
                stop();
            }
            else if (action.equals(getNextAction()))
            {
                // -1 means the playlist has nowhere to go, and nothing changes.
                if (playlist != null && playlist.next(AdvanceMode.MANUAL) != -1)
                {
                    moveTo(playlist.getCurrentIndex());
                }
            }
            else if (action.equals(getPreviousAction()))
            {
                if (playlist != null && playlist.previous() != -1)
                {
                    moveTo(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Also gives up audio focus.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * The playlist was handed over or changed: give it the player's state
     */
    public void notifyPlaylistChanged()
    {
        // Lets a playlist handed over during playback show the right state at once.
        if (playlist != null)
        {
            playlist.setPlayerState(state);
        }
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean hasTrack()
    {
        // Counts Preparing as having a track, unlike isPrepared.
        return player != null && currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * @return The current track's title, its uri when it has none, or "" with no track
     */
    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        String title = currentItem.getTitle();
        // An item with a null or empty title shows its uri instead.
        return (title != null && title.length() > 0) ? title : currentItem.getUri();
    }

    private boolean isPrepared()
    {
        // Preparing is excluded: until onPrepared the player is not queried, so getDuration and
        // getPosition answer -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seek the current track, or start the next prepared one at the position
     */
    public void setPosition(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
        }
        else
        {
            // Kept for onPrepared, so setPosition(30000) while preparing makes the track start at
            // 30000 ms.
            startPosition = position;
        }
    }

    public RepeatMode getRepeatMode()
    {
        // Reads the playlist's mode when there is one, so a mode set on the playlist directly wins
        // over the field.
        return playlist != null ? playlist.getRepeatMode() : repeatMode;
    }

    public void setRepeatMode(RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
    }

    public ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Play the track at the index; resume it if it is the paused current track. With no index the
     * playlist's first track in order of play is played.
     */
    private void play(int index)
    {
        if (playlist == null)
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resumes only if the same item is still at that index; a replaced playlist with a
        // different track there is played afresh.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && AudioItem.isSame(currentItem, playlist.getItem(index)))
        {
            startPlayer();
            return;
        }
        if (!playlist.isValidIndex(index))
        {
            // If next also gives an index with no item, playItem reports an error instead of
            // playing.
            index = playlist.next(AdvanceMode.MANUAL);
        }
        playItem(index);
    }

    /**
     * Play the track at the index, or only point at it while stopped
     */
    private void moveTo(int index)
    {
        if (state == PlaybackState.Stopped)
        {
            // While stopped, only the selection moves and no player is built.
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            // Re-sends the unchanged state so that clients refresh alongside the new index.
            setState(state);
        }
        else
        {
            playItem(index);
        }
    }

    private void playItem(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The playlist's index moves before the source is tried, so it stays on this track even if
        // opening fails.
        playlist.setCurrentIndex(index);
        // Releasing also abandons focus; startPlayer requests it again once the new track is
        // prepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.getFolder();
                // With folder tales and uri a.mp3 the asset opened is tales/a.mp3; an empty or
                // null folder leaves the uri as it is.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.getUri() : item.getUri();
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                // Files and URLs both go in as a path string.
                player.setDataSource(item.getUri());
            }
            // Preparing is broadcast before prepareAsync, whose outcome arrives later in
            // onPrepared or onError.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            // Asynchronous, so a remote source does not block the calling thread.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Covers IOException from the source and runtime exceptions from the player; the
            // track's uri leads the error message.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(item.getUri() + ": " + e.getMessage());
        }
    }

    /**
     * Used both for a freshly prepared track and for resuming a paused one.
     */
    private void startPlayer()
    {
        ((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause()
    {
        // Only a playing track pauses; in any other state the call does nothing.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // Releasing frees the player and the focus even when nothing is playing.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        ((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    private void setState(PlaybackState newState)
    {
        // Every state change passes through here, so the playlist and broadcast receivers never
        // miss one.
        state = newState;
        if (playlist != null)
        {
            playlist.setPlayerState(newState);
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent)
    {
        // Receivers must list the DEFAULT category to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A start position of 0 is not sought, and the position is cleared after use so that the
        // next track starts at the beginning.
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        startPlayer();
    }

    /**
     * Go on to the next track as the repeat mode says, or stop after the last
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // AUTOMATIC lets the playlist apply the repeat mode, and -1 ends playback.
        if (playlist != null && playlist.next(AdvanceMode.AUTOMATIC) != -1)
        {
            playItem(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // stop runs first, but currentItem survives it, so the message can still name the track.
        stop();
        broadcastError(getString(R.string.error_playing, getNowPlayingText()));
        // Returning true keeps MediaPlayer from calling onCompletion after the error.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // Reports the position actually reached after the seek.
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            // A gain resumes only a paused track whose auto-resume flag is set, whether by a
            // transient loss or by a client. The flag is cleared either way, so one gain resumes
            // at most once.
            if (autoResume && state == PlaybackState.Paused)
            {
                startPlayer();
            }
            autoResume = false;
        }
        else if (state == PlaybackState.Playing)
        {
            // A transient loss, such as one caused by a phone call, sets auto-resume, while a
            // permanent AUDIOFOCUS_LOSS clears it so the track stays paused. Ducking losses pause
            // too, and losses while not playing leave the flag untouched.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }
}
