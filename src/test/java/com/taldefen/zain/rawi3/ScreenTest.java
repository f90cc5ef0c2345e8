/*
 * Drives the Audio36422 screen through ServiceHost as a user would. It opens it, refreshes,
 * shares, picks tracks, and stops, restarts or recreates it. It checks the list, action bar,
 * dialogs and the playlist file. Helpers read the adapter and the manager's status, fire
 * options-menu items and search the view tree for a visible progress bar. Each launch reads or
 * rewrites the same private playlist file. reset() in tearDown clears services between tests.
 */
package com.taldefen.zain.rawi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * Same file name that PlaylistFixture writes, so tests can read, edit or corrupt the saved
     * playlist.
     */
    private static final String PLAYLIST_FILE = "Audio36422_playlist.json";

    @After
    public void tearDown()
    {
        ServiceHost.reset();
    }

    private static String title(Audio36422 activity, int position)
    {
        return ((AudioItem)activity.getListView().getAdapter().getItem(position)).getTitle();
    }

    private static PlaylistStatus status()
    {
        return Audio36422_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    private static File playlistFile()
    {
        return RuntimeEnvironment.getApplication().getFileStreamPath(PLAYLIST_FILE);
    }

    /**
     * Runs the options-menu item by id, as if it were picked from the menu.
     */
    private static void option(Audio36422 activity, int id)
    {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    /**
     * Depth-first search for a shown view whose class is exactly ProgressBar, so subclasses are
     * not matched. Returns null if none is visible.
     */
    private static ProgressBar findProgress(View view)
    {
        if (view.getClass() == ProgressBar.class && view.isShown())
        {
            return (ProgressBar)view;
        }
        // The instanceof check in the condition ends the loop at once for views that are not
        // groups.
        for (int child = 0; view instanceof ViewGroup && child < ((ViewGroup)view).getChildCount(); child++)
        {
            ProgressBar found = findProgress(((ViewGroup)view).getChildAt(child));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    @Test
    public void opensWithNavigationControlsAndTheExpandedPlaylistSaved()
    {
        Audio36422 activity = ServiceHost.launch().get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        // One navigation entry in the action bar's list mode.
        assertEquals(1, bar.getNavigationItemCount());
        ListView list = activity.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Evening", title(activity, 2));
        // The second row's view is a TextView carrying the item's title.
        assertEquals("Noon", ((TextView)list.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertNotNull(((android.widget.ImageView)activity.findViewById(R.id.background_image)).getDrawable());
        // By the end of launch's drain the expanded playlist has been written, so the status is
        // SAVED and the file exists.
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(playlistFile().exists());
        // The welcome dialog shows on the first start only
        assertEquals(activity.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Clears the recorded dialog so the null check sees only what the second launch shows.
        ShadowAlertDialog.reset();
        ServiceHost.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savedPlaylistLoadsWithinADayElseIsExpandedAgain() throws Exception
    {
        // A first launch creates the saved file that the rest of the test edits.
        ServiceHost.launch();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        saved.getJSONArray("items").getJSONObject(0).put("title", "Dawn");
        write(saved.toString());
        // A fresh file is loaded as saved rather than expanded again, so the edited title Dawn
        // appears.
        assertEquals("Dawn", title(ServiceHost.launch().get(), 0));
        assertEquals(PlaylistStatus.SAVED, status());

        // 25 hours is past the one-day limit, so the next launch expands the folder again and the
        // title reverts to Morning.
        saved.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        write(saved.toString());
        assertEquals("Morning", title(ServiceHost.launch().get(), 0));

        // A file that is not JSON also leads to a fresh expansion, and the file is then rewritten
        // with an items array.
        write("not a playlist");
        assertEquals("Morning", title(ServiceHost.launch().get(), 0));
        assertTrue(new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8)).has("items"));
    }

    private static void write(String text) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(playlistFile()))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void refreshExpandsAgainWithProgressInTheActionBar()
    {
        Audio36422 activity = ServiceHost.launch().get();
        View decor = activity.getWindow().getDecorView();
        assertNull(findProgress(decor));
        option(activity, R.id.refresh);
        // Only the main looper is idled here, not drain(), so the expansion is still running and
        // its progress bar is visible.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(findProgress(decor));
        // Once the workers finish, the bar goes away and the new expansion is saved.
        ServiceHost.drain();
        assertNull(findProgress(decor));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void goToCurrentTrackAndShare() throws Exception
    {
        Audio36422 activity = ServiceHost.launch().get();
        option(activity, R.id.goto_current_track);
        // Nothing has played yet, so going to the current track shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        option(activity, R.id.share);
        // With no track playing, the share text names the app instead of a track.
        assertEquals("Listening to Rawi", sharedText(activity));
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ServiceHost.drain();
        option(activity, R.id.share);
        assertEquals("Listening to Noon", sharedText(activity));

        assertTrue(list.getChildAt(2).performLongClick());
        // The fifth context-menu item shares the long-pressed row (Evening), not the playing track
        // (Noon).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("Listening to Evening", sharedText(activity));

        // In a list longer than the screen, the 13th of 14 tracks plays and comes into view
        StringBuilder items = new StringBuilder();
        // Fourteen items, all using the same asset, make a list taller than the screen.
        for (int track = 1; track <= 14; track++)
        {
            items.append(track > 1 ? "," : "").append("{\"uri\":\"track1.wav\",\"title\":\"Track ").append(track).append("\",\"type\":\"ASSET\"}");
        }
        PlaylistFixture.save(items.toString());
        activity = ServiceHost.launch().get();
        list = activity.getListView();
        // Clicking position 12 plays the 13th track without scrolling to it; the next assertion
        // shows it is still out of view.
        list.performItemClick(null, 12, 12);
        ServiceHost.drain();
        assertTrue(list.getLastVisiblePosition() < 12);
        // The toast count is kept so the check below can show that jumping to a playing track
        // raises no toast.
        int toasts = ShadowToast.shownToastCount();
        option(activity, R.id.goto_current_track);
        ServiceHost.drain();
        assertTrue(list.getFirstVisiblePosition() <= 12 && list.getLastVisiblePosition() >= 12);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private static String sharedText(Audio36422 activity)
    {
        // Takes the next recorded started activity, so each call checks the share from the action
        // just before it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void stateIsKeptAcrossStopRestartAndRecreation()
    {
        ActivityController<Audio36422> controller = ServiceHost.launch();
        ListView list = controller.get().getListView();
        list.performItemClick(list.getChildAt(2), 2, 2);
        ServiceHost.drain();

        // Stopping the screen stores the player state and the current index (2) in its
        // preferences.
        controller.pause().stop();
        ServiceHost.drain();
        assertEquals("Playing", controller.get().getPreferences(0).getString("playerState", null));
        assertEquals(2, controller.get().getPreferences(0).getInt("currentTrack", -1));
        controller.restart().start().resume();
        ServiceHost.drain();
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("Evening", ((TextView)controller.get().findViewById(R.id.track_title)).getText().toString());

        assertTrue(controller.get().getListView().getChildAt(1).performLongClick());
        // Item 0 of the context menu opens the track info dialog for Noon, while Evening keeps
        // playing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ServiceHost.drain();
        controller.recreate();
        ServiceHost.drain();
        // After recreation the status text, the track-info flag and the open dialog all come back.
        assertEquals("Evening", controller.get().statusText);
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Noon", ((TextView)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals(3, controller.get().getListView().getAdapter().getCount());

        // Recreated while an asset's info is fetched, before its playlist has loaded again: Android
        // then prepares the restored progress dialog afresh, which Robolectric leaves to the test
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Long-press the first row and ask for its info again; recreate before draining so the
        // info fetch is still running.
        assertTrue(controller.get().getListView().getChildAt(0).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        controller.recreate();
        // Robolectric does not re-prepare the restored dialog, so the test shows it again by id,
        // as the comment above describes.
        controller.get().showDialog(3);
        ServiceHost.drain();
        assertEquals("Morning", ((TextView)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
