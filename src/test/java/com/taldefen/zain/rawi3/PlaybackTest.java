/*
 * Drives playback through the screen under Robolectric. setUp launches the activity through
 * ServiceHost and takes its AudioService. Each helper performs a tap, click, menu action or
 * main-looper idle, then drains ServiceHost so the service catches up. Tests read state and the
 * current item from the service, and labels, rows, drawables, toasts and preferences from the
 * screen. The playlist holds Morning, Noon and Evening, each ServiceHost.TRACK_MILLIS long, so
 * idling that long ends a track.
 */
package com.taldefen.zain.rawi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private Audio36422 activity;

    private AudioService service;

    @Before
    public void setUp()
    {
        activity = ServiceHost.launch().get();
        service = ServiceHost.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        ServiceHost.reset();
    }

    private void tap(int position)
    {
        ListView list = activity.getListView();
        // performItemClick needs the row's child view, so only rows already laid out can be
        // tapped; the id passed equals the position.
        list.performItemClick(list.getChildAt(position), position, position);
        ServiceHost.drain();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        ServiceHost.drain();
    }

    private void idle(long millis)
    {
        // Advances the main looper's clock and runs what falls due, such as ProgressRunnable's
        // one-second repost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ServiceHost.drain();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private String row(int position)
    {
        // Rows are plain TextViews whose text carries a marker for the current or playing track.
        return ((TextView)activity.getListView().getChildAt(position)).getText().toString();
    }

    @Test
    public void tapPlaysTrackAndControlsFollow()
    {
        tap(1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Noon", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // One second of idling lets ProgressRunnable move the elapsed label to 0:01, and the
        // playing row gets a play-arrow prefix.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("\u25B6 Noon", row(1));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused the elapsed label blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        int pausedAt = service.getPosition();
        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        // Resuming must keep the paused position, with under 100 ms of drift.
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 100);
    }

    private static android.view.MenuItem contextItem(int group, int position)
    {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void option(int id)
    {
        // Fires an options-menu item as if it were chosen from the panel.
        activity.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, id, 0);
        ServiceHost.drain();
    }

    @Test
    public void nextPreviousStopAndSeek()
    {
        // Stopped: next and previous move the playlist's pointer, stopping at the ends
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, activity.playlist.getCurrentIndex());
        // When stopped, a bullet marks the current row instead of the play arrow used while
        // playing.
        assertEquals("Morning \u2022 Noon", row(0) + " " + row(1));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, activity.playlist.getCurrentIndex());
        assertEquals("\u2022 Morning Noon", row(0) + " " + row(1));
        assertEquals(PlaybackState.Stopped, service.getState());

        // Playing: they move the service's track
        tap(0);
        click(R.id.next);
        assertEquals("Noon", service.getCurrentItem().getTitle());
        assertEquals(PlaybackState.Playing, service.getState());
        click(R.id.prev);
        assertEquals("Morning", service.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track length; a user change to 2000 goes through SeekListener
        // to the service and the label.
        assertEquals(ServiceHost.TRACK_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ServiceHost.drain();
        assertEquals(2, service.getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        // Stopping also clears the title label.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndFollowsRepeatMode()
    {
        // Evening is the last track, so with the default repeat mode its end stops playback.
        tap(2);
        idle(ServiceHost.TRACK_MILLIS);
        assertEquals(PlaybackState.Stopped, service.getState());

        // With a single track repeating, the end of Evening starts Evening again.
        option(R.id.repeat_mode_single);
        tap(2);
        idle(ServiceHost.TRACK_MILLIS);
        assertEquals("Evening", service.getCurrentItem().getTitle());
        assertEquals(PlaybackState.Playing, service.getState());

        // With all tracks repeating, playback wraps from Evening to Morning and then moves on to
        // Noon.
        option(R.id.repeat_mode_all);
        idle(ServiceHost.TRACK_MILLIS);
        assertEquals("Morning", service.getCurrentItem().getTitle());
        idle(ServiceHost.TRACK_MILLIS);
        assertEquals("Noon", service.getCurrentItem().getTitle());
    }

    @Test
    public void contextGroupsPlayPauseAndStopTheCurrentItem()
    {
        // Each group acts on the item at its position: 14 makes Evening current, 16 plays and then
        // pauses on its second call, 15 switches to Noon and 17 stops.
        activity.onContextItemSelected(contextItem(14, 2));
        ServiceHost.drain();
        assertEquals("Evening", service.getCurrentItem().getTitle());
        activity.onContextItemSelected(contextItem(16, 0));
        ServiceHost.drain();
        assertEquals(PlaybackState.Playing, service.getState());
        activity.onContextItemSelected(contextItem(16, 2));
        ServiceHost.drain();
        assertEquals(PlaybackState.Paused, service.getState());
        activity.onContextItemSelected(contextItem(15, 1));
        ServiceHost.drain();
        assertEquals("Noon", service.getCurrentItem().getTitle());
        activity.onContextItemSelected(contextItem(17, 1));
        ServiceHost.drain();
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatIndicatorsMenusAndPreferences()
    {
        // The modes are kept in a preferences file named after AudioActivity; mode 0 is
        // MODE_PRIVATE.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("com.taldefen.zain.rawi3.AudioActivity", 0);
        android.widget.ImageView shuffle = (android.widget.ImageView)activity.findViewById(R.id.indicator_shuffle);
        android.widget.ImageView repeat = (android.widget.ImageView)activity.findViewById(R.id.indicator_repeat);

        // A tap on the shuffle box must store SHUFFLE, swap the icon, show a toast and reach the
        // service; the menu item then turns it off again.
        click(R.id.indicator_shuffle_box);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        assertEquals("Shuffle is on.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_indicator_shuffle_off, shadowOf(shuffle.getDrawable()).getCreatedFromResId());

        int[] drawables = { R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off };
        String[] toasts = { "Repeating current song.", "Repeating all songs.", "Repeat is off." };
        // Each tap on the repeat box steps from off to one track, to all tracks, and back to off,
        // checked by icon and toast.
        for (int tap = 0; tap < 3; tap++)
        {
            click(R.id.indicator_repeat_box);
            assertEquals(drawables[tap], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(toasts[tap], org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shuffledPlayStartsAtTheCurrentTrackAndVisitsEachOnce()
    {
        // Turning shuffle on during Noon must play the other two tracks once each and then stop.
        tap(1);
        click(R.id.indicator_shuffle_box);
        java.util.Set<String> heard = new java.util.HashSet<>();
        heard.add(service.getCurrentItem().getTitle());
        for (int track = 0; track < 2; track++)
        {
            idle(ServiceHost.TRACK_MILLIS);
            assertEquals(PlaybackState.Playing, service.getState());
            heard.add(service.getCurrentItem().getTitle());
        }
        assertEquals(3, heard.size());
        idle(ServiceHost.TRACK_MILLIS);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void refreshedPlaylistPlaysInTheStoredShuffleOrder() throws Exception
    {
        click(R.id.indicator_shuffle_box);
        // A seeded source of shuffle orders whose first order of three tracks is 1, 0, 2
        java.lang.reflect.Field random = Playlist.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new java.util.Random(5));
        option(R.id.refresh);
        StringBuilder order = new StringBuilder();
        for (int track = 0; track < 3; track++)
        {
            // The index reached by each next is appended as a digit, so the string spells out the
            // seeded order.
            click(R.id.next);
            order.append(service.getPlaylist().getCurrentIndex());
        }
        assertEquals(ShuffleMode.SHUFFLE, service.getPlaylist().getShuffleMode());
        assertEquals("102", order.toString());
        // Saved as the screen does on stop, then loaded again within a day, it keeps its shuffled order
        Playlist shuffled = service.getPlaylist();
        activity.savePlaylist();
        ServiceHost.drain();
        // A fresh launch reloads the saved playlist, and its order must match the shuffled one.
        assertTrue(ServiceHost.launch().get().playlist.hasSameOrder(shuffled));
    }

    @Test
    public void focusLossPausesAndAutoResumesUnlessTurnedOff()
    {
        tap(0);
        // A transient focus loss pauses playback and regaining focus resumes it.
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        ServiceHost.drain();
        assertEquals(PlaybackState.Paused, service.getState());
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.getState());

        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After a second loss, the group 16 action taken before focus returns must leave playback
        // paused when focus comes back.
        activity.onContextItemSelected(contextItem(16, 0));
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.getState());
    }
}
