/*
 * Exercises the cache service end to end. setUp starts a JDK HttpServer on a free loopback port
 * that counts hits, records the Accept header and returns each request's path as the body. It then
 * saves a three-item DOWNLOAD playlist pointing at that server and launches the activity. Tests
 * trigger downloads, deletes, exports and position resets through context-menu groups or service
 * intents, and drain ServiceHost so queued work finishes. They then check the service's status
 * map, the files on disk and the last broadcast of each kind. tearDown resets the host and stops
 * the server.
 */
package com.taldefen.zain.rawi3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The audio cache through the screen and AudioCacheService's intents, downloading from a server on
 * 127.0.0.1 that answers audio, or HTML under /html/.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String X = "com.taldefen.zain.rawi3.";

    private final AtomicInteger hits = new AtomicInteger();

    private volatile String accept;

    private HttpServer server;

    private Audio36422 activity;

    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, which getAddress reports back for the item
        // uris.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Each body is the request path, such as "/a.mp3", so reading a cached file shows
            // which uri it came from; paths under /html/ are sent as text/html.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html/") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length given is the string length, which equals the byte count because these
            // paths are ASCII.
            exchange.sendResponseHeaders(200, path.length());
            exchange.getResponseBody().write(path.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        JSONArray items = new JSONArray();
        for (String path : new String[] {"/a.mp3", "/b.mp3", "/html/c.mp3"})
        {
            items.put(new JSONObject().put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + path).put("title", path).put("type", "DOWNLOAD"));
        }
        String json = items.toString();
        // Only the comma-separated items, without the array's brackets, are passed to
        // PlaylistFixture.save.
        PlaylistFixture.save(json.substring(1, json.length() - 1));
        activity = ServiceHost.launch().get();
        cache = activity.cacheService;
    }

    @After
    public void tearDown()
    {
        ServiceHost.reset();
        server.stop(0);
    }

    /**
     * The uris come from the loaded playlist, so they carry the server's port.
     */
    private String uri(int position)
    {
        return activity.playlist.getUri(position);
    }

    /**
     * The item id is the list position and the group selects the action; draining lets the service
     * finish what the action started.
     */
    private void select(int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        ServiceHost.drain();
    }

    private void startCache(String action, String extra, String value)
    {
        // Action and extra names share the prefix X, for example X + "AudioCache.action.DOWNLOAD"
        // with X + "extra.FROM_URI".
        activity.startService(new Intent(X + "AudioCache.action." + action, null, activity, AudioCacheService.class).putExtra(X + "extra." + extra, value));
        ServiceHost.drain();
    }

    /** The last broadcast of an AudioCache action, and the extra named. */
    private String last(String action, String extra)
    {
        // Scans newest first, so the latest broadcast of a kind wins; String.valueOf turns a
        // missing extra into "null".
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
        {
            if (sent.get(i).getAction().equals(X + "AudioCache.broadcast." + action))
            {
                return String.valueOf(sent.get(i).getExtras().get(X + "extra." + extra));
            }
        }
        return null;
    }

    private static String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    @Test
    public void downloadsThroughTheIntentAndGroup12() throws Exception
    {
        // Item 0 goes through the DOWNLOAD intent and item 1 through group 12; both must end
        // DOWNLOADED, each with its own body on disk.
        startCache("DOWNLOAD", "FROM_URI", uri(0));
        select(12, 1);
        for (int i = 0; i < 2; i++)
        {
            assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri(i)));
            assertTrue(cache.isDownloaded(uri(i)));
            assertEquals(i == 0 ? "/a.mp3" : "/b.mp3", read(cache.getFilePath(uri(i))));
        }
        assertEquals("audio/*", accept);
        assertEquals(uri(1), last("DOWNLOADED", "FROM_URI"));
        // The last DOWNLOADED broadcast belongs to the group 12 download, which reports AUTOPLAY
        // as false.
        assertEquals("false", last("DOWNLOADED", "AUTOPLAY"));
        assertEquals("DOWNLOADED", last("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void htmlAnswerIsRefused()
    {
        // The /html/ item is answered as text/html: the download must end in ERROR, leave no file,
        // and name the content type in the FILE extra.
        select(12, 2);
        assertEquals(CacheStatus.ERROR, cache.getStatus(uri(2)));
        assertFalse(new File(cache.getFilePath(uri(2))).exists());
        assertTrue(last("ERROR", "FILE").contains("text/html"));
    }

    @Test
    public void group19DeletesTheFileOrReportsFailure() throws Exception
    {
        select(12, 0);
        String path = cache.getFilePath(uri(0));
        // Deleting must put the item back to READY and report the removed path as TO_PATH.
        select(19, 0);
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri(0)));
        assertEquals(CacheStatus.READY, cache.getStatus(uri(0)));
        assertEquals(path, last("DELETED", "TO_PATH"));

        // A folder with a file in it cannot be deleted
        select(12, 1);
        File busy = new File(cache.getFilePath(uri(1)));
        // Swapping the downloaded file for a non-empty folder makes the delete fail, which must
        // keep the item marked downloaded and report its uri as an ERROR.
        assertTrue(busy.delete() && busy.mkdir() && new File(busy, "x").createNewFile());
        select(19, 1);
        assertTrue(cache.isDownloaded(uri(1)));
        assertEquals(uri(1), last("ERROR", "FILE"));
    }

    @Test
    public void group13ExportsToMusicOrReportsFailure() throws Exception
    {
        select(12, 0);
        select(13, 0);
        // Group 13 must copy item 0 into the public Music folder under its last path segment.
        assertEquals("/a.mp3", read(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "a.mp3").getPath()));

        // Item 1 was never downloaded, so exporting it must report an error.
        select(13, 1);
        assertEquals(uri(1), last("ERROR", "FILE"));
    }

    @Test
    public void group18ResetsTheStoredPosition()
    {
        // Group 18 must bring a stored progress of 4000 back to 0.
        cache.setProgress(uri(1), 4000);
        select(18, 1);
        assertEquals(0, cache.getItem(uri(1)).progress);
    }

    @Test
    public void saveThenLoadGivesBackTheItems()
    {
        select(12, 0);
        cache.setProgress(uri(0), 1500);
        String path = cache.getFilePath(uri(0));
        startCache("SAVE_CACHE", "FILENAME", "c.dat");
        assertEquals("c.dat", last("SAVED", "FILENAME"));
        // Progress, status and completion are wiped in memory after saving, so the checks after
        // LOAD_CACHE prove the values came from c.dat.
        cache.setProgress(uri(0), 0, CacheStatus.NONE);
        cache.setCompleted(uri(0), false);

        startCache("LOAD_CACHE", "FILENAME", "c.dat");
        assertEquals("c.dat", last("LOADED", "FILENAME"));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri(0)));
        assertEquals(1500, cache.getItem(uri(0)).progress);
        assertTrue(cache.isDownloaded(uri(0)));
        assertEquals(path, cache.getFilePath(uri(0)));
        // Setting a status after the load checks that the loaded map still has a listener
        // broadcasting STATUS_CHANGE.
        cache.setStatus(uri(0), CacheStatus.READY);
        assertEquals("READY", last("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void alreadyInCacheAndOffline()
    {
        select(12, 0);
        int before = hits.get();
        // Group 11 on an item already downloaded must send no request, leave it READY and
        // broadcast ALREADY_IN_CACHE with AUTOPLAY true.
        select(11, 0);
        assertEquals(before, hits.get());
        assertEquals(CacheStatus.READY, cache.getStatus(uri(0)));
        assertEquals("true", last("ALREADY_IN_CACHE", "AUTOPLAY"));

        // A null active network must stop group 12 from sending a request or changing the status
        // from NONE.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        select(12, 1);
        assertEquals(CacheStatus.NONE, cache.getStatus(uri(1)));
        assertEquals(before, hits.get());
    }

    @Test
    public void cancelGoesToTheDownloader()
    {
        cache.setStatus(uri(1), CacheStatus.DOWNLOADING);
        cache.cancelDownload(uri(1));
        // The cancel must be forwarded as an intent to FileDownloader, read from the
        // started-service queue before draining runs it.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        ServiceHost.drain();
    }
}
