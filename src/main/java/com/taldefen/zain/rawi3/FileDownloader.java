/*
 * Runs download requests one at a time on a single worker thread. onHandleIntent opens the
 * connection, checks the answer's MIME type and hands the body to copy, which polls the cancelled
 * flag between buffers; broadcast then reports the outcome with the request's extras. The volatile
 * currentUri and cancelled fields are the only state shared between the main thread and the
 * worker. Whatever the outcome other than DOWNLOADED, the file at TO_PATH is deleted, so the early
 * check for an existing file can treat it as finished.
 */
package com.taldefen.zain.rawi3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. An answer of an unacceptable MIME type is refused, and an
 * existing file is kept unless OVERWRITE is set. CANCEL is acted on in onStartCommand on the main
 * thread, so it stops the download under way.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.taldefen.zain.rawi3.FileDownloader.action.CANCEL";
    /**
     * A reply's action is this prefix plus the result, e.g. BROADCAST + "DOWNLOADED", and every
     * extra key is EXTRA plus a name such as "FROM_URI".
     */
    private static final String BROADCAST = "com.taldefen.zain.rawi3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.taldefen.zain.rawi3.extra.";

    /**
     * Uri of the download under way and whether it is to stop. The worker thread sets them and
     * onStartCommand reads or sets them on the main thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * CANCEL also goes to the queue, where onHandleIntent skips it, so the service stops once
     * the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a cancel whose FROM_URI equals the download under way sets the flag. A cancel for a
        // request still waiting in the queue leaves that request to run later, because
        // onHandleIntent clears the flag when it starts.
        if (ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA + "FROM_URI").equals(currentUri))
            cancelled = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file without OVERWRITE ends at once with DOWNLOADED, and no DOWNLOADING
        // broadcast is sent first.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        // currentUri must be set before the transfer so a CANCEL for it matches, and cancelled is
        // cleared so a cancel of an earlier download does not stop this one.
        currentUri = fromUri;
        cancelled = false;
        broadcast(intent, "DOWNLOADING", null);
        String result;
        String errorMessage = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                // Throws for an HTTP error status
                InputStream in = connection.getInputStream();
                // Parameters after ';' are dropped, so "audio/mpeg; charset=UTF-8" gives
                // "audio/mpeg"; a missing content type becomes the string "null".
                String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    // copy is not called on this path, so the stream it would have closed is
                    // closed here.
                    in.close();
                    result = "ERROR";
                    errorMessage = getString(R.string.download_refused, fromUri, mimeType);
                } else {
                    result = copy(in, file) ? "DOWNLOADED" : "CANCELLED";
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            result = "ERROR";
            errorMessage = getString(R.string.download_failed, fromUri, e.getMessage());
        }
        // A partial file is not kept, so an existing file is always a whole one.
        if (!result.equals("DOWNLOADED"))
            file.delete();
        // Cleared so that a CANCEL arriving after this download matches nothing.
        currentUri = null;
        broadcast(intent, result, errorMessage);
    }

    /**
     * Copies until the end or a cancel, and returns false when cancelled.
     */
    private boolean copy(InputStream in, File file) throws IOException {
        // try-with-resources closes the output before the finally closes the input, on every path
        // including a cancel.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The flag is checked after each read and before its write, so a cancel stops
                // within one 8192-byte buffer; the partial file is left for onHandleIntent to
                // delete.
                if (cancelled)
                    return false;
                out.write(buffer, 0, count);
            }
            return true;
        } finally {
            in.close();
        }
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        // The reply repeats FROM_URI, TO_PATH and AUTOPLAY from the request so a receiver can tell
        // which download it concerns; errorMessage is non-null only for ERROR.
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        reply.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (errorMessage != null)
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(reply);
    }
}
