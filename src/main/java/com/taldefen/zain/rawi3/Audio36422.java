/*
 * Runs the playlist screen of an audio player: a list of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and elapsed and total times. onStart binds the audio and
 * cache services and registers three broadcast receivers, and onStop undoes all of it, so
 * audioService, cacheService and the receivers are only usable between the two. The playlist
 * arrives asynchronously: onCreate either asks the playlist manager service to load a stored copy
 * or builds one directly, and the receivers install the result, sync it into the audio service and
 * refresh the adapter. Shuffle and repeat modes live in shared preferences and are written through
 * to both the local and the service playlist.
 */
package com.taldefen.zain.rawi3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

/**
 * Acts as the click listener for every transport and indicator control, so onClick dispatches on
 * view id; row taps go to onListItemClick and long presses to the context menu methods.
 */
public class Audio36422 extends SherlockListActivity implements View.OnClickListener
{
    // Entry in the list of known activities
    int activityIndex = -1;

    // Streaming settings
    private StreamType streamType = StreamType.STREAM;

    // Receivers

    private Audio36422$PlaylistManagerReceiver playlistReceiver;

    /**
     * All three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per visible period.
     */
    private Audio36422$AudioServiceReceiver audioReceiver;

    private Audio36422$SetRingtoneReceiver ringtoneReceiver;

    // Used for displaying information
    private Toast toast = null;

    // Flags for whether we are bound to or are binding to the AudioService
    boolean serviceConnected = false;

    /**
     * Set when bindService is requested so onStart doesn't issue a second bind while one is
     * pending; onStop clears it together with serviceConnected.
     */
    private boolean serviceBinding = false;

    // Whether to enable the various context menu items
    private boolean ringtoneEnabled = true;

    /**
     * Like ringtoneEnabled, these flags decide both which items onCreateContextMenu adds and
     * whether onContextItemSelected acts when one is chosen.
     */
    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    // Whether the share action is shown in the options menu
    private boolean shareActionEnabled = true;

    boolean unusedFlag = false;

    // Connection to the AudioService
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    // List state
    private Parcelable listState;

    // Offset added to list positions to get playlist positions
    private int positionOffset;

    // Handler for posting to the UI thread
    private final Handler uiHandler = new Handler();

    // Playlist
    Playlist playlist;

    // AudioService called by service connection
    AudioService audioService;

    ExpandTask expandTask;

    // Task loading the playlist
    private PlaylistTask playlistTask;

    // Task fetching track info
    InfoTask infoTask;

    // Item whose track info is being fetched
    AudioItem trackInfoItem;

    // Track info dialog content
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog, written in onSaveInstanceState only while the dialog
     * shows and read back in onCreate with a default of 0.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what dialog 2 displays; onPrepareDialog hides a section's
     * heading, line and text together when its string is null or empty, and all of them are kept
     * across recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Textviews to display state and time
    TextView timeCurrentView;

    /**
     * The time and title views are looked up lazily by their setters and stay null if the layout
     * lacks them, in which case the setters do nothing.
     */
    private TextView timeTotalView;

    /**
     * Nulled by playPosition and onStop; updateProgress takes a null value as the cue to reload
     * the title from the service, and setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    // Position updater
    PositionUpdater positionUpdater = new PositionUpdater(new BlinkRunnable(this));

    // Runnable to update progress
    Runnable progressRunnable = new ProgressRunnable(this);

    // SeekBar for moving through track
    SeekBar seekBar;

    // Background image and buttons
    private ImageView backgroundImage;

    /**
     * Found in onCreate or lazily in updatePlayPauseButtons; that method always shows exactly one
     * of play and pause.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    // String to keep track of playback state
    String statusText;

    // Menu item for displaying progress
    private MenuItem refreshItem;

    // Whether the activity configuration is being retained
    private boolean configRetained;

    // Connection to the AudioCacheService
    AudioCacheService cacheService;

    // Whether cacheService is bound
    boolean cacheBound;

    // Connection to the AudioCacheService
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    // Whether playlist can be expanded
    private boolean playlistExpandable;

    // Showing progress for refresh?
    private boolean progressWhenReady;

    // Need Refresh action?
    private boolean needRefreshAction;

    /**
     * Get description of item
     * 
     * @param item
     * @return The "listening to" text for the item
     */
    private String describeItem(AudioItem item)
    {
        // Stays empty for a null item, so the result is then the listening-to text wrapped around
        // an empty string.
        String description = "";

        if (item != null)
        {
            // Get text to display based on current item
            description = item.getTitle();
            // Without a title the URI stands in, with no details added; with a title, any artist,
            // album and year follow in parentheses joined by commas, skipping the missing ones.
            if (description == null || description.length() <= 0)
            {
                String uri = item.getUri();
                if (uri == null || uri.length() <= 0)
                {
                    description = "";
                }
                else
                {
                    description = item.getUri();
                }
            }
            else
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); with
                // only an album it gives Song (Album); with no details just Song.
                if (haveArtist || haveAlbum || haveYear)
                {
                    description += " (";
                    if (haveArtist)
                    {
                        description += artist;
                        if (haveAlbum)
                        {
                            description += ", " + album;
                        }
                        if (haveYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        description += album;
                        if (haveYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        description += year;
                    }
                    description += ")";
                }

                // Link items also get their URI appended after a space, so a shared message
                // carries the address; this happens only on the titled path.
                if (item.isLink())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.getUri();
                }
            }
        }

        // The built text is passed as the format argument of the listening_to string resource.
        return getString(R.string.listening_to, description);
    }

    /**
     * Set a ringtone, notification, or alarm
     * 
     * @param position
     *            The position to set
     * @param type
     *            One of RingtoneManager.TYPE_RINGTONE,
     *            RingtoneManager.TYPE_NOTIFICATION, or
     *            RingtoneManager.TYPE_ALARM
     */
    private void setItemAsSound(int position, int type)
    {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Every check below ends in a long toast rather than an exception, and the ringtone
            // service starts only when storage is mounted, a playlist exists, the index is valid
            // and the item is not a stream.
            if (playlist != null)
            {
                // position is already a playlist index, since onContextItemSelected adds
                // positionOffset; an invalid index leaves item null and shows the
                // could-not-get-item toast.
                AudioItem item = null;

                // Use playlist
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    // Check whether item is a stream; can't set stream as ringtone
                    // or notification or alarm
                    if (item.getType().isStream())
                    {
                        // A stream can't be set as a sound; the toast names the type through
                        // getSoundTypeName, which throws for anything other than the three
                        // RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Disallow ringtone on Wi-Fi-only device
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        boolean phone = true;
                        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE
                        // marks a device without calls, and that blocks only the ringtone type,
                        // not notification or alarm sounds.
                        if (telephonyManager != null)
                        {
                            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                            {
                                phone = false;
                            }
                        }

                        if (!phone && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Start service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder the item lives in,
                            // and the RingtoneManager type; its RINGTONE_SET and ERROR broadcasts
                            // reach SetRingtoneReceiver, which ignores them.
                            intent.putExtra("com.taldefen.zain.rawi3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.taldefen.zain.rawi3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.taldefen.zain.rawi3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load playlist if available
     * 
     * @param ageLimitMillis
     *            Age limit for loading playlist
     */
    private void loadPlaylist(long ageLimitMillis)
    {
        // Load playlist
        Intent intent = new Intent("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.action.LOAD", null, this, Audio36422_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist; the age limit is in
        // milliseconds, and onCreate passes zero while track info is showing or being fetched.
        intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.FILENAME", "Audio36422_playlist.json");
        intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
        startService(intent);
    }

    /**
     * Update the list adapter with the loaded or expanded playlist
     * 
     * @param listView
     */
    void updateListAdapter(ListView listView)
    {
        // Update list adapter
        if (listView != null)
        {
            // The first call creates the adapter; later calls hand the existing one the new
            // playlist, so the cast relies on PlaylistAdapter being the only adapter ever set.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row and pixel offset come from the activity's own preferences written by
            // saveListPosition, defaulting to the first row at offset 0, and are reapplied on
            // every update so a refreshed list returns to the saved row.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int position = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView listview = getListView();
                listview.setSelectionFromTop(position, top);
            }
        }
    }

    /**
     * Update the shuffle indicator
     * 
     * @param mode
     *            The playlist mode
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            // Any mode other than SHUFFLE shows the off drawable; a null mode throws
            // NullPointerException in the enum switch.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    // Set indicator off
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }

                case SHUFFLE:
                {
                    // Set indicator on
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }

                default:
                {
                    // Default to sequential
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Set and store the playlist mode
     * 
     * @param mode
     *            The new playlist mode
     * @param description
     *            A description for the pop-up toast
     */
    private void setPlaylistMode(ShuffleMode mode, String description)
    {
        // Update and write through local playlist
        if (playlist != null)
        {
            // The local playlist is reshuffled on every switch to SHUFFLE, even when it was
            // already shuffled, giving it a fresh order.
            playlist.setShuffleMode(mode);
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update and write through audio service playlist
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            // The service's playlist gets the same mode; when shuffling it reshuffles only if its
            // order differs from the freshly shuffled local list, and keeps its order when
            // hasSameOrder says they already match.
            audioServicePlaylist.setShuffleMode(mode);
            if (mode == ShuffleMode.SHUFFLE)
            {
                // Reshuffle unless the local playlist has the same order
                boolean newShuffle = true;
                if (playlist != null)
                {
                    if (audioServicePlaylist.hasSameOrder(playlist))
                    {
                        newShuffle = false;
                    }
                }
                if (newShuffle)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Save
        SharedPreferences prefs = getSharedPreferences("com.taldefen.zain.rawi3.AudioActivity", MODE_PRIVATE);
        // Stored as the enum name under PLAYLIST_MODE in the file getPlaylistMode reads, so the
        // choice outlives the activity and is applied to every playlist the receivers or
        // expandPlaylist produce.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the UI thread and its boolean result is not
                // checked.
                editor.commit();
            }
        }

        // Display description if any
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Update the repeat indicator
     * 
     * @param mode
     *            The repeat mode
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            // OFF and any unlisted mode share the off drawable; ONE_TRACK and ALL_TRACKS each have
            // their own, and a null mode throws in the switch.
            switch (mode)
            {
                case OFF:
                {
                    // Set indicator off
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }

                case ONE_TRACK:
                {
                    // Set indicator to single song
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }

                case ALL_TRACKS:
                {
                    // Set indicator to repeat all
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }

                default:
                {
                    // Default to off
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Set and store the repeat mode
     * 
     * @param mode
     *            The new repeat mode
     * @param description
     *            A description for the pop-up toast
     */
    private void setRepeatMode(RepeatMode mode, String description)
    {
        // Update audio service playlist
        if (audioService != null)
        {
            // Repeat reaches the service through its own setRepeatMode rather than through the
            // service's playlist, and the local playlist is set separately so both agree.
            audioService.setRepeatMode(mode);
        }

        // Update the local playlist
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Save
        SharedPreferences prefs = getSharedPreferences("com.taldefen.zain.rawi3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved as the enum name under REPEAT_MODE, the key getRepeatMode parses back with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display description if any
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Display a pop-up toast
     * 
     * @param description
     *            The toast text
     */
    private void showToast(String description)
    {
        if (description != null && description.length() > 0)
        {
            // One Toast is created lazily and reused, so quick mode changes update the text of the
            // same toast rather than creating a new one each time.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(description);
                toast.show();
            }
        }
    }

    /**
     * Set visibility of play and pause buttons
     * 
     * @param isPlaying
     *            Whether music is currently playing
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the caller says playing and this screen's playlist is the
        // service's; in every other case play shows, so another list's playback always offers play
        // here.
        boolean playlistActive = (isPlaying && isPlaylistActive());

        // Enable play button when playlist not active
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playlistActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Enable pause button when playing
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playlistActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return true if the file for the uri is in the cache
     * 
     * @param uri
     *            The uri of the track
     * @return True if the cached file exists
     */
    boolean isCached(String uri)
    {
        // Looks for the cache service's file path for the URI on disk; false when the cache
        // service is unbound or the URI is null or empty.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Play the selected position from the playlist
     * 
     * @param position
     *            The position from the start of the playlist
     */
    private void playPosition(int position)
    {
        // position is a playlist index and the same value reads the adapter, so adapter rows are
        // taken to line up with playlist positions.
        if (playlist != null)
        {
            // Select item in playlist
            playlist.setCurrentIndex(position);
        }

        // Tell the AudioService to play
        AudioItem playlistItem = (AudioItem)getListAdapter().getItem(position);
        if (playlistItem != null)
        {
            if (audioService != null)
            {
                // Hand the playlist to the service
                audioService.setPlaylist(playlist);

                // The service gets this playlist, is told it changed and has auto-resume cleared
                // before the play intent is sent, so the start command applies to this list from
                // the chosen track.
                audioService.notifyPlaylistChanged();
                audioService.setAutoResume(false);

                // Start the service playing from the track index
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.taldefen.zain.rawi3.extra.TRACK_INDEX", position);
                startService(intent);

                // Look up the title view again
                trackTitleView = null;
                // The same play intent doubles as the bind intent when not yet connected; when
                // already connected, the progress display is refreshed at once.
                if (!serviceConnected)
                {
                    // Bind to audio service
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateProgress();
                }
            }
        }
    }

    /**
     * Hand a newly received playlist to the audio service, keeping the
     * current track selected
     * 
     * @param newPlaylist
     *            The received playlist
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens until the service is bound; after that the service always receives
        // newPlaylist unless the early return below fires.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // When isIdentical reports the service's playlist matches the activity's current
                // one, track matching is skipped and only the player state is copied across.
                if (!audioPlaylist.isIdentical(playlist))
                {
                    // A service holding a different playlist is left as it is: the method returns
                    // without copying state or calling setPlaylist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Get current track from audio service playlist
                    int itemId = audioPlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing; otherwise that item is searched in the new
                    // list, first by indexOf and then by URI, and -1 means no match.
                    if (itemId == -1 || !AudioItem.isSame(audioPlaylist.getItem(itemId), audioService.getCurrentItem()))
                    {
                        // Try to match audio service item with new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            itemId = newPlaylist.indexOf(audioItem);
                            if (itemId == -1)
                            {
                                // Example: after a re-expansion the playing item may be a new
                                // object at index 4 with the same URI, so indexOf gives -1 and
                                // indexOfUri finds 4.
                                itemId = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        }
                        else
                        {
                            itemId = -1;
                        }
                    }

                    // Select track
                    if (newPlaylist.isValidIndex(itemId))
                    {
                        // An index of -1 or one outside the new list leaves the new playlist's own
                        // current index untouched.
                        newPlaylist.setCurrentIndex(itemId);
                    }
                }

                // Copy play status
                newPlaylist.setPlayerState(audioService.getState());
            }

            // Reached both after the checks above and when the service had no playlist yet, so a
            // first sync always installs newPlaylist and notifies the service.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Sets the total-duration text, looking the view up once and doing nothing if the layout lacks
     * it.
     */
    private void setTimeTotal(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Get the name of sound type
     * 
     * @param type
     *            The sound type
     * @return The name of the type
     */
    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to their localized names; any other value throws
        // IllegalArgumentException up through setItemAsSound.
        String typeName = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    /**
     * Sets the elapsed-time text; the view it fills is also the one stopBlinking checks, so
     * stopBlinking does nothing until this or another lookup has set it.
     */
    void setTimeCurrent(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text in statusText before showing it, so receivers can compare against what is
     * displayed and onSaveInstanceState keeps it across recreation.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist for the asset path with the stored shuffle and repeat modes and sends it,
     * with the resource ids of the track file, title, description and type arrays, to the manager
     * service, asking it to save after expanding under the file name loadPlaylist uses.
     */
    final void expandPlaylist()
    {
        // Expand playlist
        Intent intent = new Intent("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.action.EXPAND", null, this, Audio36422_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist newPlaylist = builder.setPath("Audio36422/playlist_321785_270287_36422").setExpandMode(ExpandMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityName(getClass().getName()).build();

        if (newPlaylist != null)
        {
            intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.PLAYLIST", newPlaylist);
            intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio36422_track_files);
            intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio36422_track_titles);
            intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio36422_track_descriptions);
            intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio36422_track_types);
            intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.FILENAME", "Audio36422_playlist.json");
            intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // The spinner starts only when a request was sent; PlaylistManagerReceiver hides it on
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // When the builder returns null, the user is told and the adapter is refreshed with
            // whatever playlist the activity already holds.
            updateListAdapter(getListView());
        }
    }

    /**
     * Get the current repeat mode
     * 
     * @return The repeat mode
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        // Get preference for repeat mode
        SharedPreferences prefs = getSharedPreferences("com.taldefen.zain.rawi3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // The REPEAT_MODE preference written by setRepeatMode takes precedence, defaulting to
            // OFF; a stored name that is not a constant makes valueOf throw
            // IllegalArgumentException.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            // Default to the local playlist value
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                // Get saved repeat mode
                mode = audioService.getRepeatMode();
            }
            else
            {
                // Default to off if nothing else
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Get the playlist mode for this activity
     * 
     * @return The playlist mode
     */
    final ShuffleMode getPlaylistMode()
    {
        ShuffleMode mode = null;

        // Get shuffle mode preference
        SharedPreferences prefs = getSharedPreferences("com.taldefen.zain.rawi3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads the PLAYLIST_MODE name written by setPlaylistMode, defaulting to SEQUENTIAL;
            // the receivers, expandPlaylist and onCreate all take this value, so every new
            // playlist starts in the saved mode.
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            // Default to the local playlist value
            if (playlist != null)
            {
                mode = playlist.getShuffleMode();
            }
            else if (audioService != null)
            {
                // Get saved shuffle mode
                mode = audioService.getShuffleMode();
            }
            else
            {
                // Just go with sequence if nothing else
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset for updateListAdapter to restore, plus the
     * playlist's player state and current index, in the activity's private preferences.
     */
    private void saveListPosition()
    {
        // Save position in list and current track
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no child views, as in an empty list, the offset saved is 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Return true if playlist is currently playing
     * 
     * @return True if playlist is currently playing
     */
    final boolean isPlaylistActive()
    {
        // False until both the service is bound and a playlist exists; receivers and controls use
        // it to tell whether the service is playing this screen's list.
        boolean active = false;

        if (audioService != null && playlist != null)
        {
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return active;
    }

    /**
     * Builds a plain-text send intent: the service's now-playing text plus a link item's URI when
     * the service has a track, else a description of the playlist's current item, else the
     * activity title.
     */
    private Intent createShareIntent()
    {
        Intent intent = null;

        String shareText = "";

        // Use AudioService if it has a track
        if (audioService != null && audioService.hasTrack())
        {
            // Get name of current track
            String trackName = audioService.getNowPlayingText();
            // The no-track placeholder is never shared, so for a link item with no text the URI
            // alone becomes the message.
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, trackName);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (item.isLink())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.getUri();
                }
            }
        }
        else
        {
            // Not playing a track
            // Get name of current track
            if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
            }
        }
        // Fallback example: with no service track and no current index, the text becomes
        // listening_to formatted with this activity's title from ActivityHelper.
        if (shareText.length() == 0)
        {
            // Use application name instead
            String appName = ActivityHelper.getActivityTitle(this, activityIndex);
            shareText = getString(R.string.listening_to, appName);
        }

        // Create share intent
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    /**
     * Puts the spinner view on the refresh item, or, before the options menu exists, sets
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress()
    {
        // Display progress throbber
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and the pending flag so a menu created later won't show it; it also works
     * before any menu exists.
     */
    final void hideRefreshProgress()
    {
        // Hide progress throbber
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        // Make sure it won't show when ready
        progressWhenReady = false;
    }

    /**
     * Stop blinking the current time and show it
     */
    void stopBlinking()
    {
        // Needs timeCurrentView to have been looked up, otherwise the updater keeps running;
        // removing the posted runnable and clearing running lets startBlinking post again, and the
        // time is left visible.
        if (positionUpdater != null && timeCurrentView != null)
        {
            PositionUpdater updater = positionUpdater;
            updater.handler.removeCallbacks(updater.runnable);
            updater.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the current time
     */
    void startBlinking()
    {
        // The running flag stops a second post, so repeated Paused broadcasts don't stack
        // runnables on the updater's handler; the first blink step waits the updater's interval.
        if (positionUpdater != null)
        {
            PositionUpdater updater = positionUpdater;
            if (!updater.running)
            {
                updater.handler.postDelayed(updater.runnable, updater.interval);
                updater.running = true;
            }
        }
    }

    /**
     * Reset the seek bar and current time
     */
    void resetProgress()
    {
        // Zeroes the seek bar and sets the clock to 0:00 without touching the bar's max or enabled
        // state, which updateProgress owns.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Update shuffle and repeat indicators from the stored modes
     */
    void updateIndicators()
    {
        // Both modes come from preferences, so the icons follow the stored choice, the same one
        // the receivers just applied to the playlist.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Make the progress groups visible
     */
    final void updateProgress()
    {
        // Show progress
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The bar is looked up afresh on every call, replacing the reference onStop clears; it is
        // enabled only when this playlist is the service's, and otherwise just disabled with its
        // progress unchanged.
        if (seekBar != null)
        {
            // If playlist not active, disable progress controls
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration, in the same units the service reports
                    // through getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is nulled by playPosition and onStop, so after those the
                    // title is reloaded from the service's now-playing text.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // -1 from getPosition or getDuration means no known value and shows 0:00
                    // instead of a formatted time.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setTimeCurrent(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }
                    // progressRunnable is posted once, a second later, only while the service is
                    // playing; a paused or stopped track keeps the values set above.
                    if (audioService.isPlaying())
                    {
                        // Display time progress
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Set SeekBar change listener
                SeekBar.OnSeekBarChangeListener seekListener = new SeekListener(this);
                // A new SeekListener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(seekListener);

                // Enable play/pause button as appropriate
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled while the service is unbound or holds another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends the current playlist object to the manager service to be written under the shared file
     * name; the PLAYLIST_SAVED broadcast is ignored by the receiver.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.action.SAVE", null, this, Audio36422_PlaylistManager.class);
        intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.FILENAME", "Audio36422_playlist.json");
        intent.putExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The hook runs before the superclass back handling, which finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play always reinstalls this playlist in the service and starts from its current
                // index, or 0 without a playlist; unlike playPosition it leaves auto-resume as it
                // is and passes PLAYER_TYPE 0.
                if (audioService != null)
                {
                    // Set new playlist
                    audioService.setPlaylist(playlist);

                    // Start the service
                    audioService.notifyPlaylistChanged();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.taldefen.zain.rawi3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.taldefen.zain.rawi3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                // Send a pause intent
                if (audioService != null)
                {
                    // Pause and stop go to whatever the service is playing, even when it holds
                    // another playlist.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                // Send a stop intent
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Check whether already playing
                if (isPlaylistActive())
                {
                    // audioService is non-null here because isPlaylistActive requires it.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Set playlist pointer to prior position
                    if (playlist != null)
                    {
                        // When this playlist isn't playing, previous and next only move the
                        // playlist's current index and redraw the rows; nothing starts playing.
                        playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Check whether already playing
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Set playlist pointer to next position
                    if (playlist != null)
                    {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Get shuffle mode
                ShuffleMode mode = getPlaylistMode();

                // Toggles between the two modes, toasting fixed text rather than string resources.
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(ShuffleMode.SHUFFLE, "Shuffle is on.");
                }
                else
                {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Get repeat mode
                RepeatMode mode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved, applied
                // and toasted by setRepeatMode; an unlisted mode is left alone.
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item ids carry the list row and group ids pick the action; the row becomes a playlist index
     * by adding positionOffset before any group runs.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean returnValue = false;

        int index = item.getItemId();
        // An id of -1 goes straight to the superclass.
        if (index != -1)
        {
            // The item id is the list position; convert to playlist position
            index += positionOffset;

            // onCreateContextMenu adds only groups 1 to 4 and 6; groups 11 to 19 are handled here
            // as well, and any other group returns the superclass result.
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Each flag is checked again here, so a disabled action is consumed without
                    // doing anything.
                    if (ringtoneEnabled)
                    {
                        setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    returnValue = true;
                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    returnValue = true;
                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    returnValue = true;
                    break;
                }

                case 4:
                {
                    if (shareEnabled)
                    {
                        // Share item
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem itemToShare = playlist.getItem(index);
                            // A null item shows the could-not-get-item toast and no share activity
                            // starts.
                            if (itemToShare != null)
                            {
                                String shareText = describeItem(itemToShare);
                                // An empty description falls back to the activity title, as in
                                // createShareIntent.
                                if (shareText.length() == 0)
                                {
                                    // Use application name instead
                                    String appName = ActivityHelper.getActivityTitle(this, activityIndex);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    returnValue = true;
                    break;
                }

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem itemForIntent = playlist.getItem(index);
                        if (itemForIntent != null)
                        {
                            // Track info is fetched when the progress dialog is prepared
                            trackInfoItem = itemForIntent;
                            // The item waits in trackInfoItem for onPrepareDialog, which starts
                            // the fetch when dialog 3 is shown; onSaveInstanceState keeps it
                            // across recreation.
                            showDialog(3);
                        }
                    }
                    returnValue = true;
                    break;
                }

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem itemForIntent = playlist.getItem(index);
                        // Downloads need a downloadable, non-stream item; groups 11 and 12 differ
                        // only in whether playback starts once the file is cached.
                        if (itemForIntent != null && itemForIntent.isDownloadable())
                        {
                            // Save file in cache
                            boolean isStream = itemForIntent.getType().isStream();
                            if (!isStream)
                            {
                                if (cacheService != null)
                                {
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent starts it with the same URI and
                                    // autoplay flag.
                                    cacheService.download(itemForIntent.getUri(), false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.taldefen.zain.rawi3.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", itemForIntent.getUri());

                                    // Start playing when we get file
                                    intent.putExtra("com.taldefen.zain.rawi3.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    returnValue = true;
                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem itemForIntent = playlist.getItem(index);
                        if (itemForIntent != null && itemForIntent.isDownloadable())
                        {
                            // Save file in cache
                            boolean isStream = itemForIntent.getType().isStream();
                            if (!isStream)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(itemForIntent.getUri(), false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.taldefen.zain.rawi3.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", itemForIntent.getUri());

                                    // Don't start playing when we get file
                                    intent.putExtra("com.taldefen.zain.rawi3.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    returnValue = true;
                    break;
                }

                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem itemForIntent = playlist.getItem(index);
                        if (itemForIntent != null)
                        {
                            // Export needs a bound cache service and does nothing otherwise.
                            cacheService.export(itemForIntent.getUri());
                        }
                    }
                    returnValue = true;
                    break;
                }

                // Groups 14 and 15 both play the item at the playlist index.
                case 14:
                {
                    // Play picked item
                    playPosition(index);
                    returnValue = true;
                    break;
                }

                case 15:
                {
                    // Play picked item
                    playPosition(index);
                    returnValue = true;
                    break;
                }

                case 16:
                {
                    // Pause if the item is the current one of the active playlist
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        // Acts only when the item is the current one of the playlist the service
                        // holds; the service is told its playlist changed and auto-resume is
                        // cleared before the pause or stop intent.
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    returnValue = true;
                    break;
                }

                case 17:
                {
                    // Stop if the item is the current one of the active playlist
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    returnValue = true;
                    break;
                }

                case 18:
                {
                    // Reset the stored position of the item
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistChanged = false;
                        // For the playing item both the service position and the cached progress
                        // go to 0; for any other item only the cached progress is reset, which
                        // needs a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.setPosition(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            playlistChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);

                            playlistChanged = true;
                        }

                        // Rows are redrawn only when a reset took place.
                        if (playlistChanged)
                        {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    returnValue = true;
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem itemForIntent = playlist.getItem(index);
                        if (itemForIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // Delete uses the bound cache service or, if unbound, a DELETE
                                // intent carrying the item's URI.
                                cacheService.deleteItem(itemForIntent.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.taldefen.zain.rawi3.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", itemForIntent.getUri());
                                startService(intent);
                            }
                        }
                    }
                    returnValue = true;
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            returnValue = super.onContextItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Builds the views and wires listeners, finds this class in the activity list for navigation,
     * restores dialog and status state from the bundle, then decides how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Display title page
        setContentView(R.layout.audio_list);

        // Install music controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The controls layout is inflated into the stub, and NO_ID keeps the inflated root's
            // own id so its children are found by findViewById below.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Get class name and match to see which one we are in
        if (activityIndex == -1)
        {
            // Finds this class's position in activity_classes by prefixing each entry with the
            // package name plus a dot; the index picks the navigation item and the share fallback
            // title.
            String[] activityClasses = getResources().getStringArray(R.array.activity_classes);
            String activityName = this.getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int classCount = activityClasses.length;
            activityIndex = -1;
            for (int index = 0; index < classCount; ++index)
            {
                String activityClassName = packagePrefix + activityClasses[index];
                if (activityName.equals(activityClassName))
                {
                    activityIndex = index;
                    break;
                }
            }
        }

        // Set up navigation items in action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityHelper.configureActionBar(actionBar, false);

            // Get index
            int index = activityIndex;
            // Fails with an assertion error when this class is missing from activity_classes,
            // since -1 can't select a navigation item.
            Assert.assertTrue(index >= 0);

            // Enable drop-down menu/tabs
            if (actionBar != null)
            {
                Context context = actionBar.getThemedContext();
                // The drop-down shows activity_titles, so its entries have to line up index for
                // index with activity_classes.
                ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(context, R.array.activity_titles, R.layout.sherlock_spinner_dropdown_item);
                list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setListNavigationCallbacks(list, new NavigationListener(context, index, actionBar));
            }
        }

        // Register list for context menu
        ListView listView = getListView();
        registerForContextMenu(listView);

        // Set background image
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio36422_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
        {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        // Restore track info state
        boolean gettingTrackInfoFlag = false;

        boolean showingTrackInfoFlag = false;

        // Saved state restores the track info fields, the status title and the refresh flags; a
        // saved trackInfoItem means a fetch was under way.
        if (savedInstanceState != null)
        {
            // View state saved
            // Is track info dialog showing?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoFlag = showingTrackInfo;

            // Getting track info?
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingTrackInfoFlag = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Show status
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Showing progress?
            if (savedInstanceState.getBoolean("StartProgressWhenActionReady"))
            {
                // progressWhenReady only defers the spinner until onCreateOptionsMenu runs; it
                // starts no expansion.
                progressWhenReady = true;
            }
            if (savedInstanceState.getBoolean("NeedRefreshAction"))
            {
                needRefreshAction = true;
            }

            // Were we able to expand?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager service is idle, an expandable playlist is loaded from its saved file
        // and any other is built directly; while it is loading or expanding, its broadcast
        // delivers the playlist, so only the flags and spinner are set here.
        if (!Audio36422_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Allow expansion
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
            }

            if (playlistExpandable)
            {
                // Load playlist; no age limit while track info is involved
                long ageLimit;
                // The limit is in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, one day; 0 is
                // passed while the track info dialog is showing or being fetched.
                if (showingTrackInfoFlag || gettingTrackInfoFlag)
                {
                    ageLimit = 0;
                }
                else
                {
                    ageLimit = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(ageLimit);
            }
            else
            {
                // Create playlist
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously and shown at once, with no
                // round trip through the manager service.
                playlist = builder.setPath("Audio36422/playlist_321785_270287_36422").setContext(this).setExpandMode(ExpandMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityName(getClass().getName()).build();

                // Update list adapter
                updateListAdapter(listView);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // New activity instance
                playlistExpandable = Playlist.isExpandable(this);
                // Only a fresh instance recomputes these; a recreated one keeps the values
                // restored from the bundle above.
                needRefreshAction = playlistExpandable;
            }

            if (Audio36422_PlaylistManager.isExpanding(this))
            {
                // An expansion still running shows the spinner, deferred to the options menu if it
                // isn't built yet.
                showRefreshProgress();
            }
        }

        // For volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // For hooks
        ActivityHooks.onCreate(this);

        // Call startup helper
        StartupHelper.run(this);
    }

    /**
     * Adds items only for a valid playlist index; each item id is the raw list row, and
     * onContextItemSelected adds positionOffset back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Create context menu for list items
        // See if the click is on a valid list item
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the registered list view, whose menu info is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = adapterMenuInfo.position;
        index += positionOffset;

        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.getTitle());
                    // Track info is offered only when the item exists, while the sound and share
                    // items depend only on their flags.
                    menu.add(6, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled)
                {
                    menu.add(1, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(2, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 3 is the indeterminate progress shown while track info is fetched, dialog 2 the
        // info dialog whose view is kept for onPrepareDialog to fill, and dialog 0 comes from
        // DialogFactory.
        switch (id)
        {
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }

            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced whenever dialog 2 is created, so onPrepareDialog and
                // onSaveInstanceState read the current dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new OkClickListener(this));
                builder.setOnCancelListener(new InfoCancelListener(this));
                dialog = builder.create();
                break;
            }

            case 0:
            {
                dialog = DialogFactory.createDialog(this);
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up share action
        if (shareActionEnabled)
        {
            // The share provider gets an intent built now, so its text reflects the track at the
            // moment the menu is created.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();

                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the share setup and appended to the same menu.
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // Add refresh item and progress when display is specified
        if (needRefreshAction)
        {
            // refreshItem is kept only when refresh is wanted, and a spinner requested before the
            // menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        // Any running info fetch is cancelled, and the references to the item, the service and the
        // background drawables are dropped after the superclass teardown.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Let go of current track
        trackInfoItem = null;

        audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // When one of the items is selected, play it
        int index = position + positionOffset;

        // Example: with positionOffset 2, tapping row 0 plays playlist index 2; a negative index
        // plays nothing.
        if (index >= 0)
        {
            playPosition(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = false;

        switch (item.getItemId())
        {
            case R.id.stop:
            {
                // Send a stop intent
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnValue = true;
                break;
            }

            case R.id.share:
            {
                // Share view
                Intent shareIntent = createShareIntent();
                // Starts the send intent directly, with text built afresh at tap time.
                startActivity(shareIntent);
                returnValue = true;
                break;
            }

            // Saves the scroll position first so updateListAdapter can restore it once the
            // re-expanded list arrives.
            case R.id.refresh:
            {
                // Save playlist position
                saveListPosition();

                // Expand playlist again
                expandPlaylist();
                returnValue = true;
                break;
            }

            case R.id.goto_current_track:
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Scrolls the list to the current track's index.
                    getListView().setSelection(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                returnValue = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat choices are handled here only when a playlist exists; otherwise the item
                // goes on to the helper and the superclass.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            default:
            {
                break;
            }
        }

        // Let helper and parent try
        return returnValue || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Hooks run before the superclass pause, and the list position and track are saved after
        // it.
        ActivityHooks.beforePause();
        ActivityHooks.onPause(this);
        super.onPause();

        // Save position in list and current track
        saveListPosition();
        // Cleared on every pause; onRetainNonConfigurationInstance sets it again during a
        // configuration change.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Update dialog
        if (id == 2)
        {
            // Dialog 2 is filled only while showingTrackInfo is set; each section's heading, line
            // and text are shown together when its string is non-empty and hidden together
            // otherwise.
            if (showingTrackInfo)
            {
                // Set items in track info dialog
                if (trackInfoView != null)
                {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing title shows a placeholder string instead of hiding the row.
                    if (title != null)
                    {
                        // Set title
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // Set album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Update the scroll view once it is laid out
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new ScrollRunnable(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Get track info
            AudioItem info = trackInfoItem;
            // Preparing dialog 3 starts the fetch: streams run StreamInfoTask on the URI, assets
            // open a descriptor under the playlist folder, and other items run FileInfoTask; the
            // task is kept in infoTask so onDestroy can cancel it.
            if (info != null)
            {
                boolean isStream = info.getType().isStream();
                if (isStream)
                {
                    // Connect
                    StreamInfoCallback callback = new StreamInfoCallback(this, info);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    infoTask = task;
                    String uri = info.getUri();
                    task.execute(new String[] { uri });
                }
                else
                {
                    TrackInfoCallback callback = new TrackInfoCallback(this, info);
                    if (info.isAsset())
                    {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String filename = info.getUri();
                            // Recreated while fetching, the playlist may still be loading
                            String playlistFolder = playlist != null ? playlist.getFolder() : "Audio36422/playlist_321785_270287_36422";
                            String path = filename;
                            if (playlistFolder != null && !"".equals(playlistFolder))
                            {
                                path = playlistFolder + "/" + filename;
                            }
                            AssetFileDescriptor assetFd;
                            assetFd = getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch (IOException e)
                        {
                            // If the asset can't be opened, the fetch state is cleared and
                            // FailedLoadRunnable is posted to run after dialog preparation
                            // returns.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new FailedLoadRunnable(this, info));
                            }
                        }
                    }
                    else
                    {
                        // File on storage
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { info.getUri() });
                    }
                }
            }
            else
            {
                // Report that there is no item
                if (uiHandler != null)
                {
                    // With no item, NoItemRunnable is posted the same way.
                    uiHandler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Handle shuffle item
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                // Checks the submenu item matching the stored shuffle mode each time the menu is
                // shown.
                ShuffleMode shuffleMode = getPlaylistMode();
                int reference = R.id.shuffle_mode_off;
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    reference = R.id.shuffle_mode_off;
                }
                else
                {
                    reference = R.id.shuffle_mode_on;
                }
                MenuItem shuffleSelectionItem = shuffleModeSubMenu.findItem(reference);
                if (shuffleSelectionItem != null)
                {
                    shuffleSelectionItem.setChecked(true);
                }
            }
        }

        // Handle repeat item
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int reference = R.id.repeat_mode_off;
                // Repeat choices map one to one; an unlisted mode keeps the off item checked.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        reference = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        reference = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        reference = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatSelectionItem = repeatModeSubMenu.findItem(reference);
                if (repeatSelectionItem != null)
                {
                    repeatSelectionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked: an EXPANDED status re-runs expansion and SAVED
        // reloads with a one-day limit of 86,400,000 ms; other statuses leave the playlist as it
        // is.
        if (playlistExpandable)
        {
            ActivityHooks.onRestart();

            // Check status
            PlaylistStatus status = Audio36422_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Playlist saved, load it
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore list instance
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restore position in list
        if (listState != null)
        {
            // Applied once and then cleared so later resumes keep the current scroll; the value
            // comes from onRestoreInstanceState or onSaveInstanceState.
            getListView().onRestoreInstanceState(listState);

            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag again.
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save list position
        listState = getListView().onSaveInstanceState();
        // The list state is also kept in the field, so onResume applies it if the activity resumes
        // without being recreated.
        outState.putParcelable("listState", listState);

        // Save current track info
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // The scroll offset is read only while the dialog shows; otherwise no offset
                    // is written.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save showing progress
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save flag for expanding playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // activityIndex was asserted non-negative in onCreate, so it selects this screen's
            // entry in the drop-down.
            actionBar.setSelectedNavigationItem(activityIndex);
        }

        // Get streaming type
        streamType = PodcastPreferences.getStreamType(this);

        // Bind the audio service if it is not already bound
        if (!serviceConnected && !serviceBinding)
        {
            // serviceBinding blocks a second bind until onStop clears it; PLAYER_TYPE 0 matches
            // the value the play button sends.
            serviceBinding = true;
            Intent intent = new Intent("com.taldefen.zain.rawi3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taldefen.zain.rawi3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound records whether bindService succeeded, so onStop unbinds only a
            // connection that was made.
            cacheBound = bindService(new Intent("com.taldefen.zain.rawi3.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Add receivers
        IntentFilter filter;
        if (audioReceiver == null)
        {
            filter = new IntentFilter("com.taldefen.zain.rawi3.broadcast.STATE_CHANGED");
            filter.addAction("com.taldefen.zain.rawi3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taldefen.zain.rawi3.broadcast.POSITION_CHANGED");
            filter.addAction("com.taldefen.zain.rawi3.broadcast.TRACK_CHANGED");
            filter.addAction("com.taldefen.zain.rawi3.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so broadcasts match with no category or with this
            // one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio36422$AudioServiceReceiver(this);
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.taldefen.zain.rawi3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taldefen.zain.rawi3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio36422$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            filter = new IntentFilter("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taldefen.zain.rawi3.Audio36422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio36422$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Progress is drawn now with whatever service is bound; before the connection exists
        // isPlaylistActive is false and the seek bar stays disabled.
        updateProgress();
    }

    @Override
    protected void onStop()
    {
        // The playlist is saved on stop unless the manager service is saving or expanding at the
        // time.
        super.onStop();

        // Save playlist now
        if (playlistExpandable && !Audio36422_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (playlistTask != null)
        {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Unbind the audio service if it is bound
        if (serviceConnected)
        {
            // Only a completed connection is unbound, and both flags are cleared so the next
            // onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioReceiver != null)
        {
            // Receivers are unregistered and nulled, so onStart registers fresh ones.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so updateProgress and setTrackTitle look them up again;
        // hiding the spinner also clears progressWhenReady.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityHooks.onStop();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
