/*
 * Tests the screen's context-menu items for setting a track as ringtone (item 1), notification
 * sound (item 2) or alarm (item 3). A successful set broadcasts RINGTONE_SET, writes the file
 * under the matching storage folder, records a media row and makes it the default. A stream,
 * missing storage or a ringtone on a device without a phone gives a toast and no broadcast. A
 * missing asset broadcasts ERROR. Broadcasts pile up over a test, so each check compares the whole
 * list so far.
 */
package com.taldefen.zain.rawi3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone, notification sound or alarm from the context menu, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix of the service's broadcast actions; sent() strips it to leave names such as
     * RINGTONE_SET.
     */
    private static final String SET = "com.taldefen.zain.rawi3.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        ServiceHost.reset();
    }

    @Test
    public void setsRingtone() throws Exception
    {
        assertSetAs(1, RingtoneManager.TYPE_RINGTONE, "is_ringtone", Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void setsAlarm() throws Exception
    {
        assertSetAs(3, RingtoneManager.TYPE_ALARM, "is_alarm", Environment.DIRECTORY_ALARMS);
    }

    /**
     * menuItem picks the context-menu entry; type, column and folder are the matching
     * RingtoneManager type, media flag column and storage folder.
     */
    private void assertSetAs(int menuItem, int type, String column, String folder) throws Exception
    {
        Audio36422 activity = ServiceHost.launch().get();
        pick(activity, menuItem);
        assertEquals("[RINGTONE_SET]", sent());
        // The new default for this type must point to a media row flagged for that use, stored
        // under the folder and titled after the first row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column, "_data", "title"}, null, null, null))
        {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), new File(c.getString(1)).getParentFile());
            assertEquals(((AudioItem)activity.getListView().getAdapter().getItem(0)).getTitle(), c.getString(2));
        }
        // The stored sound must be the same bytes as the first track's asset.
        assertArrayEquals(read(app.getAssets().open("Audio36422/playlist_321785_270287_36422/track1.wav")), read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void refusesStream() throws Exception
    {
        // A single STREAM item, to check that live streams are refused.
        PlaylistFixture.save("{\"uri\":\"live\",\"title\":\"Live\",\"type\":\"STREAM\"}");
        Audio36422 activity = ServiceHost.launch().get();
        pick(activity, 1);
        assertRefused(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)));
    }

    @Test
    public void refusesWithoutStorageAndRingtoneWithoutPhone()
    {
        Audio36422 activity = ServiceHost.launch().get();
        // Storage is unmounted after launch, so only the set attempt finds it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(activity, 3);
        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(activity, 1);
        // The earlier refusal broadcast nothing either, so sent() is still empty here.
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        pick(activity, 2);
        // A device without a phone still accepts item 2, the notification sound, since only
        // ringtones need a phone.
        assertEquals("[RINGTONE_SET]", sent());
    }

    @Test
    public void missingAssetBroadcastsError() throws Exception
    {
        // The item names an asset that does not exist in the folder.
        PlaylistFixture.save("{\"uri\":\"missing.wav\",\"title\":\"Gone\",\"type\":\"ASSET\"}");
        pick(ServiceHost.launch().get(), 1);
        assertEquals("[ERROR]", sent());
        // The failed copy leaves no default ringtone set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Long-press the first row, choose the context menu's item and let what it starts run. */
    private void pick(Audio36422 activity, int menuItem)
    {
        activity.getListView().getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
        ServiceHost.drain();
    }

    private void assertRefused(String toast)
    {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // "[]" means no broadcast from this service at any point in the test so far, not just
        // since the last pick.
        assertEquals("[]", sent());
    }

    /** The service's broadcasts so far, by action. */
    private String sent()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            // Only this service's actions with the default category are counted; other broadcasts
            // from the app are ignored.
            if (intent.getAction().startsWith(SET) && intent.hasCategory(Intent.CATEGORY_DEFAULT))
            {
                actions.add(intent.getAction().substring(SET.length()));
            }
        }
        return actions.toString();
    }

    private static byte[] read(InputStream in) throws Exception
    {
        // Reads the whole stream and always closes it, including the content-resolver stream
        // passed in.
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }
}
