/*
 * Robolectric tests drive the track-info flow of the Audio36422 screen. Each test long-presses a
 * row, picks the first context item and checks that the progress dialog is up, then lets
 * ServiceHost.drain() finish the work before inspecting the info dialog or toast. Asset and file
 * tags come from ShadowMediaMetadataRetriever entries registered under the same keys the app
 * reads. Stream items talk to a local HttpServer whose answer depends on the path and the
 * Icy-MetaData header. The answer latch is shared between that server's handler and the cancel
 * test, and tearDown resets ServiceHost and stops any server after each test.
 */
package com.taldefen.zain.rawi3;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from the context menu: progress dialog, the info tasks, the info dialog, cancel and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * asset() opens files from this folder, so the offsets it registers match the app's own openFd
     * only when the app reads the same files.
     */
    private static final String FOLDER = "Audio36422/playlist_321785_270287_36422";

    /**
     * Stays null in tests that never call startServer, which is why tearDown checks it before
     * stopping.
     */
    private HttpServer server;

    /**
     * Holds one count: the /slow handler waits on it, and counting it down lets that request
     * answer; JUnit builds a new instance per test, so each test gets a fresh latch.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @After
    public void tearDown()
    {
        ServiceHost.reset();
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** The host's part: the asset's data source, keyed by its offset so the app's own openFd matches. */
    private static DataSource asset(String name) throws Exception
    {
        // Keys a descriptor by its offset alone, so two separate opens of the same asset map to
        // one DataSource; an asset starting at offset 1024 becomes "apk-offset:1024" both here and
        // in the app.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk-offset:" + offset);
        // Closing the descriptor after building the source is harmless, because the key keeps only
        // the offset.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + name))
        {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** A server on 127.0.0.1 whose /radio answers with ICY headers, /slow once the test lets it; others are not found. */
    private String startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which the returned URL then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow"))
            {
                try
                {
                    // Only /slow blocks here, and for at most 10 seconds even if the latch is
                    // never released, since the await result is ignored.
                    answer.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // The handler may throw only IOException, so an interruption is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
            // A request counts as a radio only when it sends Icy-MetaData: 1 and is not /none, so
            // /none always gets 404, and so does any path asked without that header.
            boolean radio = !path.equals("/none") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            exchange.getResponseHeaders().add("icy-genre", "Jazz");
            // ICY headers go out with both 200 and 404; length -1 means no response body.
            exchange.sendResponseHeaders(radio ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        // The base URL has no trailing slash, so callers append paths such as "/radio".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Save a playlist of these items, as the playlist manager writes it, and open the screen. */
    private static Audio36422 launchWith(String items) throws Exception
    {
        PlaylistFixture.save(items);
        return ServiceHost.launch().get();
    }

    /** Long-press a row and pick "Track info": the progress dialog shows while the task runs. */
    private static AlertDialog trackInfo(Audio36422 activity, int row)
    {
        // True means the long press was handled and a context menu opened; item 0 of that menu is
        // the track-info entry.
        assertTrue(activity.getListView().getChildAt(row).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    private static String text(AlertDialog dialog, int id)
    {
        // Fails with an exception if the dialog has no view with this id.
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void assetInfoShowsTagsAndDescriptionUntilOk() throws Exception
    {
        // Tags must be registered before launch so they exist when the app reads this asset.
        DataSource track = asset("track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_YEAR, "1999");
        // No playlist is saved here, so row 0 must be the track1.wav asset for the registered tags
        // to appear.
        Audio36422 activity = ServiceHost.launch().get();
        AlertDialog progress = trackInfo(activity, 0);
        ServiceHost.drain();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing() && activity.showingTrackInfo);
        assertEquals("Song Singer Album 1999", text(info, R.id.title_text) + " " + text(info, R.id.artist_text) + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
        assertEquals(activity.playlist.getItem(0).getDescription(), text(info, R.id.description_text));
        // The task reference is cleared once its result is shown.
        assertNull(activity.infoTask);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.drain();
        assertFalse(info.isShowing() || activity.showingTrackInfo);

        // The next row's info shows its own details
        trackInfo(activity, 1);
        ServiceHost.drain();
        assertEquals("Noon", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.title_text));
    }

    @Test
    public void streamInfoShowsWhatTheServerSaysAndTheItemsTitle() throws Exception
    {
        // The server starts first so its URL can be embedded in the saved item.
        Audio36422 activity = launchWith("{\"uri\":\"" + startServer() + "/radio\",\"title\":\"My Radio\",\"type\":\"STREAM\"}");
        trackInfo(activity, 0);
        ServiceHost.drain();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        // The title comes from the item, while the server's icy-name only appears in the shoutcast
        // text.
        assertEquals("My Radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("name: Test Radio"));
        // Cancelling the dialog must clear showingTrackInfo just as OK does.
        info.cancel();
        ServiceHost.drain();
        assertFalse(info.isShowing() || activity.showingTrackInfo);
    }

    @Test
    public void fileInfoShowsTheFilesTagsAndTheItemsDescription() throws Exception
    {
        // A file is keyed by its path string, which must equal the item's uri.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_YEAR, "2001");
        Audio36422 activity = launchWith("{\"uri\":\"/sdcard/Music/song.mp3\",\"title\":\"Own Title\",\"description\":\"Notes\",\"type\":\"FILE\"}");
        trackInfo(activity, 0);
        ServiceHost.drain();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The item's title and description show alongside the year read from the file.
        assertEquals("Own Title 2001 Notes", text(info, R.id.title_text) + " " + text(info, R.id.year_text) + " " + text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDropsTheTask() throws Exception
    {
        Audio36422 activity = launchWith("{\"uri\":\"" + startServer() + "/slow\",\"title\":\"Slow\",\"type\":\"STREAM\"}");
        AlertDialog progress = trackInfo(activity, 0);
        // Cancel before the server answers; idling the main looper runs the cancel, and only then
        // is the request released, so its late result must open no dialog and raise no toast.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        answer.countDown();
        ServiceHost.drain();
        assertNull(activity.infoTask);
        assertNull(activity.trackInfoItem);
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        // Asked again, the info is fetched afresh
        trackInfo(activity, 0);
        ServiceHost.drain();
        assertEquals("Slow", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.title_text));
    }

    @Test
    public void failuresCloseTheProgressAndTellTheUser() throws Exception
    {
        // The retriever now throws for track2.wav, giving the unreadable-tags case.
        ShadowMediaMetadataRetriever.addException(asset("track2.wav"), new IllegalArgumentException("unreadable"));
        String url = startServer();
        Audio36422 activity = launchWith("{\"uri\":\"missing.wav\",\"title\":\"Gone\",\"type\":\"ASSET\"},{\"uri\":\"track2.wav\",\"title\":\"Bad\",\"type\":\"ASSET\"},"
            + "{\"uri\":\"" + url + "/none\",\"title\":\"Off Air\",\"type\":\"STREAM\"}");
        // Indexed by row: a missing asset, an asset whose tags can't be read, and a stream
        // answering 404.
        String[] toasts = { "Unable to open Gone.", "Unable to read the track info of Bad.", "Unable to reach the stream Off Air." };
        for (int row = 0; row < 3; row++)
        {
            AlertDialog progress = trackInfo(activity, row);
            ServiceHost.drain();
            assertFalse(progress.isShowing() || activity.showingTrackInfo);
            assertEquals(toasts[row], ShadowToast.getTextOfLatestToast());
            assertNull(activity.trackInfoItem);
        }
        // trackInfoItem was cleared by the loop, so asking for the dialog directly must close it
        // at once and toast instead of showing stale info.
        activity.showDialog(3);
        ServiceHost.drain();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
    }
}
