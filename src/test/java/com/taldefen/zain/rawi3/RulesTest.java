/*
 * Tests Playlist's rules for moving between tracks, parcelling a playlist, and the screen's
 * fallback without its playlist manager. Also checks the manager's LOAD and CANCEL results and
 * which playback broadcasts the screen shows. Launch tests go through ServiceHost, which must be
 * reset after each test.
 */
package com.taldefen.zain.rawi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    /**
     * Prefix shared by the manager's actions and broadcasts; each test appends "action.LOAD",
     * "broadcast.ERROR" and so on.
     */
    private static final String MANAGER = "com.taldefen.zain.rawi3.Audio36422.PlaylistManager.";

    @After
    public void tearDown()
    {
        ServiceHost.reset();
    }

    /**
     * Three tracks with uris a, b, c and titles A, B, C, and no other track data, so indices run
     * from 0 to 2.
     */
    private static Playlist playlist(RepeatMode mode)
    {
        Playlist playlist = new PlaylistBuilder("folder", "Screen").setTracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, null, null).setRepeatMode(mode).build();
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
    {
        Playlist off = playlist(RepeatMode.OFF);
        // next moves the current index as well as returning it. So this step puts the playlist on
        // 0, and previous from the first track with repeat OFF gives -1.
        assertEquals(0, off.next(AdvanceMode.MANUAL));
        assertEquals(-1, off.previous());
        off.setCurrentIndex(2);
        // At the last track with repeat OFF, next gives -1 and the current index stays at 2.
        assertEquals(-1, off.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays index 1 only when advancing automatically; a manual next still moves
        // on to 2.
        assertEquals(1, one.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, one.next(AdvanceMode.MANUAL));

        Playlist all = playlist(RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(0, all.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, all.previous());
    }

    @Test
    public void playlistSurvivesAParcel()
    {
        Playlist playlist = playlist(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        playlist.setShuffleMode(ShuffleMode.SHUFFLE);
        // The current index is set before shuffling; the copy must still report B as current, so
        // shuffle keeps the current item.
        playlist.shuffle();
        playlist.setPlayerState(PlaybackState.Paused);
        Parcel parcel = Parcel.obtain();
        playlist.writeToParcel(parcel, 0);
        // Rewind, or createFromParcel would read from the end of what was written.
        parcel.setDataPosition(0);
        Playlist copy = Playlist.CREATOR.createFromParcel(parcel);
        assertEquals(true, copy.isIdentical(playlist));
        assertEquals("B", copy.getCurrentItem().getTitle());
        assertEquals(RepeatMode.ALL_TRACKS, copy.getRepeatMode());
        assertEquals(PlaybackState.Paused, copy.getPlayerState());
    }

    @Test
    public void withoutAPlaylistManagerTheScreenBuildsThePlaylistFromItsFolder()
    {
        // With the manager component disabled, the screen has to build the list itself, taking
        // titles from the folder's file names.
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), Audio36422_PlaylistManager.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        Audio36422 activity = ServiceHost.launch().get();
        assertEquals(3, activity.getListView().getAdapter().getCount());
        assertEquals("track2.wav", activity.playlist.getItem(1).getTitle());
        // UNKNOWN because the manager never ran to record a status.
        assertEquals(PlaylistStatus.UNKNOWN, Audio36422_PlaylistManager.getStatus(activity));
    }

    @Test
    public void managerCancelAndMissingFilename()
    {
        Audio36422 activity = ServiceHost.launch().get();
        ArrayList<String> statuses = new ArrayList<>();
        activity.registerReceiver(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(android.content.Context context, Intent intent)
            {
                statuses.add(intent.getStringExtra("com.taldefen.zain.rawi3.PlaylistManager.extra.STATUS"));
            }
        }, new android.content.IntentFilter(MANAGER + "broadcast.ERROR"));

        // A LOAD intent with no file name is expected to end in ERROR_LOADING.
        activity.startService(new Intent(MANAGER + "action.LOAD", null, activity, Audio36422_PlaylistManager.class));
        ServiceHost.drain();
        // The CANCEL intent is queued before the refresh starts an expansion. One drain then
        // delivers both, and the expansion ends as CANCELLED_EXPANDING.
        activity.startService(new Intent(MANAGER + "action.CANCEL", null, activity, Audio36422_PlaylistManager.class));
        activity.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        ServiceHost.drain();
        // Only the first two broadcasts are checked, so any later ones do not fail the test.
        assertEquals(Arrays.asList("ERROR_LOADING", "CANCELLED_EXPANDING"), statuses.subList(0, 2));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio36422_PlaylistManager.getStatus(activity));
    }

    @Test
    public void screenReadsPlaybackBroadcastsOnlyForItsActivePlaylist()
    {
        Audio36422 activity = ServiceHost.launch().get();
        TextView title = (TextView)activity.findViewById(R.id.track_title);
        activity.sendBroadcast(new Intent("com.taldefen.zain.rawi3.broadcast.ERROR").putExtra("com.taldefen.zain.rawi3.extra.ERROR_MESSAGE", "Broken"));
        ServiceHost.drain();
        // While the service holds no playlist, the screen shows the error message in the title
        // view.
        assertEquals("Broken", title.getText().toString());
        activity.sendBroadcast(new Intent("com.taldefen.zain.rawi3.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        ServiceHost.drain();
        assertEquals("No track", title.getText().toString());

        // The service now holds a different playlist ("folder"), so the screen ignores the next
        // error and keeps its text.
        ServiceHost.service(AudioService.class).setPlaylist(playlist(RepeatMode.OFF));
        activity.sendBroadcast(new Intent("com.taldefen.zain.rawi3.broadcast.ERROR").putExtra("com.taldefen.zain.rawi3.extra.ERROR_MESSAGE", "Other"));
        ServiceHost.drain();
        assertEquals("No track", title.getText().toString());
    }
}
