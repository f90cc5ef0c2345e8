/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item, its
 * assets folder and the sound type from extras, setSound does the work, and a broadcast reports
 * the outcome. setSound chooses the public folder and the media-store flag for the type, opens the
 * audio from the app's assets or from a file path, inserts a media-store row, copies the bytes
 * into it and makes that row the default sound of the type. Any IOException or RuntimeException
 * along the way turns the reply into ERROR.
 */
package com.taldefen.zain.rawi3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's audio into the shared folder for ringtones, notification sounds or alarms,
 * adds it to the media store as such a sound and makes it the device's default one; broadcasts
 * RINGTONE_SET, or ERROR when a step fails
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.taldefen.zain.rawi3.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Types other than notification or alarm use the ringtone folder and flag, but the raw
        // type is still what is passed to setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as success; only the catch below changes it, so the reply carries no detail
        // beyond what is logged.
        String action = PREFIX + "RINGTONE_SET";
        try
        {
            setSound(item, folder, type);
        }
        catch (IOException | RuntimeException e)
        {
            Log.e("SetRingtoneService", "Could not set " + item.getUri(), e);
            action = PREFIX + "ERROR";
        }

        Intent reply = new Intent(action);
        // Every category of a broadcast must appear in a receiver's filter, so listening receivers
        // have to declare CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.Media.IS_RINGTONE;
        // Example: TYPE_NOTIFICATION gives DIRECTORY_NOTIFICATIONS with IS_NOTIFICATION, and
        // TYPE_ALARM gives DIRECTORY_ALARMS with IS_ALARM.
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        }

        InputStream in;
        if (item.isAsset())
        {
            String path = item.getUri();
            // A null or empty folder opens the uri from the assets root; folder "pl" with uri
            // "a.mp3" opens "pl/a.mp3".
            if (folder != null && folder.length() > 0)
            {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        }
        else
        {
            in = new FileInputStream(item.getUri());
        }

        try
        {
            // Only the last path segment names the new file and supplies the extension used for
            // the MIME type.
            String name = new File(item.getUri()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // getFileExtensionFromUrl takes the text after the last dot, such as "mp3"; an unknown
            // extension maps to a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(column, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // From Android 10 the store names the file in the folder itself and refuses a _data path
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                // The public folder is created first so the _data path points into an existing
                // directory.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }

            ContentResolver resolver = getContentResolver();
            // The returned content uri is both the target of the copy and the value later made the
            // default sound.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(uri);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8192-byte chunks until end of stream; out is closed in its own finally
                // before the default is set, so the file is complete by then.
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }

            // Changing a default sound needs permission to write system settings; without it a
            // SecurityException, being a RuntimeException, turns the reply into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        finally
        {
            in.close();
        }
    }
}
