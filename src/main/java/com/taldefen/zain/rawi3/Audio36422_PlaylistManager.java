/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and stores a status name in private SharedPreferences so
 * other components can poll it through the static helpers. A load reads a serialized file and
 * rejects it if it is older than a maximum age. An expand rebuilds a playlist from four
 * string-array resources and can chain into a save. A cancel is caught in onStartCommand on the
 * main thread, which sets a volatile flag and cancels the current serializer or builder; the
 * worker checks these after its work returns.
 */
package com.taldefen.zain.rawi3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio36422_PlaylistManager extends IntentService {

    private static final String TAG = "PlaylistManager";
    /**
     * PREFS_NAME names the preferences file and prefixes every action string, so changing it moves
     * the stored status and changes the actions that senders and receivers must match.
     */
    private static final String PACKAGE_NAME = Audio36422_PlaylistManager.class.getPackage().getName();
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audio36422.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    static final String ACTION_LOAD_PLAYLIST = PREFS_NAME + ".action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = PREFS_NAME + ".action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = PREFS_NAME + ".action.SAVE";
    static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

    /**
     * Outcome broadcasts are sent with CATEGORY_DEFAULT, so receiver filters must match these
     * exact action strings.
     */
    static final String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_ERROR = PREFS_NAME + ".broadcast.ERROR";

    // extras use the package name without the ".Audio36422" part
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST = EXTRA_PREFIX + "PLAYLIST";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A long extra read by the load request; a value of zero or less turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of four string arrays, looked up with getStringArray during an expand and
     * passed together to setTracks; each defaults to 0 when the extra is absent.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, so volatile makes each thread see the other's latest writes. A
     * new serializer or builder replaces the old one per request, so a cancel reaches only the
     * most recent object.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * read it for EXTRA_STATUS, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio36422_PlaylistManager() {
        super("Audio36422_PlaylistManager");
    }

    /**
     * Returns a playlist only when the serializer finished without error or cancellation and the
     * file is recent enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves LOADING unchanged on cancel. Example: with a max age of 86,400,000 ms and a
     * timestamp 90,000,000 ms before now, age exceeds the limit and the result is STALE.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist filledPlaylist = null;
        serializer = new PlaylistSerializer();
        if (null != serializer) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long nowMillis = System.currentTimeMillis();
                serializer.load(this, filename);
                boolean success = !serializer.isCancelled() && serializer.state != SerializerState.ERROR;
                if (success) {
                    long age = nowMillis - serializer.timestamp;
                    // A negative age means the saved timestamp is later than now, and it is
                    // treated as stale as well.
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        filledPlaylist = new Playlist(serializer, this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                } else if (!serializer.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return filledPlaylist;
    }

    /**
     * Can be called from any context, so components outside the service can query progress. It
     * returns UNKNOWN when nothing has been stored. valueOf accepts the stored string because
     * setStatus always writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String stringStatus = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stringStatus);
            }
        }
        return status;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING with no write attempted.
     * Otherwise the playlist is written through a buffered DataOutputStream into an app-private
     * file, and MODE_PRIVATE replaces any existing file of that name.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            try {
                if (null != serializer) {
                    // The state is set to RUNNING before the file opens, so a cancel from
                    // onStartCommand during the write can switch it to CANCELLED.
                    serializer.state = SerializerState.RUNNING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream(
                                new BufferedOutputStream(
                                        this.openFileOutput(filename, Context.MODE_PRIVATE)));
                        serializer.write(dos);
                        serializer.state = SerializerState.DONE;
                    } catch (IOException e) {
                        serializer.state = SerializerState.ERROR;
                        throw e;
                    } finally {
                        // The nested try makes close run even if flush throws. Any exception from
                        // either goes to the outer catch as ERROR_SAVING, and it replaces an
                        // exception already thrown by write.
                        if (null != dos) {
                            try {
                                try {
                                    dos.flush();
                                } finally {
                                    dos.close();
                                }
                            } catch (IOException e) {
                                throw e;
                            }
                        }
                    }
                    // Reached only when write, flush and close all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller sends its next
     * broadcast and before any helper polls it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                this.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers set it first. Filename and playlist id are added
     * only when non-null: load and save failures pass the filename, expand failures pass the id.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistID) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(intent);
    }

    /**
     * Sends nothing for a null playlist; the playlist travels as a Parcelable extra together with
     * its source filename.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The playlist id goes into a separate extra next to the Parcelable playlist; nothing is sent
     * for null.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the stored status, so they report whatever setStatus last wrote, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left running. Otherwise a pending or running serializer is marked
     * CANCELLED. A pending or running builder is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status == PlaylistStatus.SAVING) {
            // a save in progress is left to finish
        } else if (null != serializer) {
            if (serializer.state == SerializerState.PENDING
                    || serializer.state == SerializerState.RUNNING) {
                serializer.state = SerializerState.CANCELLED;
            }
        }
        if (null != builder) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService worker thread calls this once per queued intent, in the order the intents
     * arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                Playlist loadedPlaylist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadSavedPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is detected three ways: the flag set by onStartCommand, a
                    // cancelled serializer, or a cancelled builder. The builder field keeps its
                    // value from an earlier expand, so a builder cancelled then also marks this
                    // load as CANCELLED_LOADING.
                    if (!cancelled
                            && (null == serializer || !serializer.isCancelled())
                            && (null == builder || !builder.isCancelled())
                            ) {
                        if (null != loadedPlaylist) {
                            broadcastLoaded(loadedPlaylist, filename);
                        } else {
                            // not cancelled, but serializer failed to load loadedPlaylist
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A missing playlist extra gives ERROR_EXPANDING, broadcast with neither filename
                // nor id.
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (null != playlist) {
                    String playlistID = playlist.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the extra set to true and a non-empty filename. A null
                    // filename still passes this check and is then rejected by savePlaylist as
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                            Audio36422_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist expandedPlaylist = null;
                    // A cancel already seen before building is reported here with the playlist id,
                    // and the build is skipped.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (null != playlist) {
                        // The new playlist keeps the id, activity class name, title, description,
                        // current track and repeat mode of the incoming one; only its tracks are
                        // replaced by the four resource arrays.
                        Resources resources = this.getResources();
                        if (null != resources) {
                            builder = new PlaylistBuilder(
                                    playlist.getId(), playlist.getActivityClassName());
                            if (null != builder) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandedPlaylist = builder
                                        .setTitle(playlist.getTitle())
                                        .setDescription(playlist.getDescription())
                                        .setCurrentTrack(playlist.getCurrentTrack())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .setTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build because a CANCEL on the main thread may have cancelled
                    // the builder during the build. A CANCEL seen before the build is reported
                    // above.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already broadcast
                    } else if (null != builder && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        // A null build result is reported as ERROR_EXPANDING with the playlist id.
                        if (null != expandedPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastExpanded(expandedPlaylist);
                            // Saving happens after the EXPANDED broadcast, so receivers get the
                            // playlist first. savePlaylist then overwrites the status with SAVING
                            // and then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is stored before the extras are read; savePlaylist stores it again or
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The intent is still passed to super, so it is also queued and reaches
     * onHandleIntent, where it does nothing. stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (Audio36422_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // flag any running work as cancelled
                cancelled = true;
                // The field may hold the serializer of a request that already finished; only that
                // object's state changes.
                if (null != serializer) serializer.state = SerializerState.CANCELLED;
                if (null != builder) builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
