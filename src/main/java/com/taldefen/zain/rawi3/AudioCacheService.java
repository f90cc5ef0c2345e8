/*
 * An Android service, both bound and started, that fronts a map from URIs to cached audio files
 * and coordinates background services for downloading, saving and loading that map. Requests
 * arrive as onStartCommand actions or as direct calls, and the work is handed off with
 * startService. The three receivers registered in onCreate apply the results to this service's
 * shared fields and re-announce them as AudioCache broadcasts. The fields saving/saveFileName,
 * loading/loadFileName, autoSaveFile and pendingFile order the saves and loads: switching to
 * another file saves the current one first, and the load starts once the save reports back.
 */
package com.taldefen.zain.rawi3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    private final Handler handler = new Handler();
    CacheListener listener;
    /**
     * Null only after onDestroy, and then every delegating accessor falls back to an empty value.
     * The loader receiver replaces it wholesale after a successful load.
     */
    AudioCache cacheMap;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight. The saver receiver acts only on replies that name it.
     */
    String saveFileName;
    boolean saving;
    /**
     * The file the current map came from, set only by a successful load. While it is empty,
     * requestCache loads directly with no save first, and onDestroy saves nothing.
     */
    String autoSaveFile = "";
    /**
     * A file whose load is waiting for the save of autoSaveFile to report back. It is empty when
     * nothing is waiting.
     */
    String pendingFile = "";
    /**
     * Name of the load in flight. Only loader broadcasts that name it are applied.
     */
    String loadFileName;
    boolean loading;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
        // The map exists from construction on. onCreate keeps it unless it is null or the EMPTY
        // instance.
        cacheMap = new AudioCacheMap();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU on, receivers are registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach them. Earlier versions lack that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Announces that the cached file at filePath for localPath was removed. It uses the same
     * FROM_URI and TO_PATH extras as the download broadcasts.
     */
    final void broadcastDeleted(String localPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", localPath);
        intent.putExtra("com.taldefen.zain.rawi3.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * The generic failure signal: an ERROR broadcast whose FILE extra is empty, which tells it
     * apart from broadcastErrorFile.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.ERROR");

        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.taldefen.zain.rawi3.extra.FILE", "");

        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.ERROR");

        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.taldefen.zain.rawi3.extra.FILE", fileName);

        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String filePath, CacheStatus status) {
        Intent intent = new Intent();

        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.STATUS_CHANGE");

        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.taldefen.zain.rawi3.extra.STATUS", status.name());
        intent.putExtra("com.taldefen.zain.rawi3.extra.FILE", filePath);

        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String localPath, String filePath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", localPath);
        intent.putExtra("com.taldefen.zain.rawi3.extra.TO_PATH", filePath);
        intent.putExtra("com.taldefen.zain.rawi3.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String localPath, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", localPath);
        intent.putExtra("com.taldefen.zain.rawi3.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    /**
     * Unlike the other two ERROR senders, this one adds ERROR_MESSAGE and puts the URI in FILE.
     * export reports its failures through it.
     */
    final void broadcastErrorMessage(String localPath, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.ERROR");

        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.taldefen.zain.rawi3.extra.ERROR_MESSAGE", errorMessage);

        intent.putExtra("com.taldefen.zain.rawi3.extra.FILE", localPath);

        sendBroadcast(intent);
    }

    final void broadcastSaved(String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.SAVED");

        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.taldefen.zain.rawi3.extra.FILENAME", filePath);

        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.LOADED");

        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.taldefen.zain.rawi3.extra.FILENAME", filePath);

        sendBroadcast(intent);
    }

    /**
     * Both the loader and the saver receivers send this, so a listener can't tell from the action
     * alone which operation was cancelled.
     */
    final void broadcastCancelled(String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.CANCELLED");

        intent.addCategory("android.intent.category.DEFAULT");

        intent.putExtra("com.taldefen.zain.rawi3.extra.FILENAME", filePath);

        sendBroadcast(intent);
    }

    @Override
    public final CacheItem getItem(String localPath) {
        // The AudioCache methods below forward to cacheMap. Once onDestroy has nulled it, they
        // return an empty item, false, "" or NONE, or do nothing.
        return (cacheMap != null ? cacheMap.getItem(localPath) : CacheItem.empty());
    }

    @Override
    public final boolean hasItem(String localPath) {
        return (cacheMap != null ? cacheMap.hasItem(localPath) : false);
    }

    @Override
    public final String getFileName(String localPath) {
        return (cacheMap != null ? cacheMap.getFileName(localPath) : "");
    }

    @Override
    public final CacheStatus getStatus(String localPath) {
        return (cacheMap != null ? cacheMap.getStatus(localPath) : CacheStatus.NONE);
    }

    @Override
    public final String getFilePath(String localPath) {
        return (cacheMap != null ? cacheMap.getFilePath(localPath) : "");
    }

    @Override
    public final String getCacheDirPath() {
        return (cacheMap != null ? cacheMap.getCacheDirPath() : "");
    }

    @Override
    public final boolean isDownloaded(String localPath) {
        return (cacheMap != null ? cacheMap.isDownloaded(localPath) : false);
    }

    @Override
    public final void setFilePath(String localPath, String filePath) {
        if (cacheMap != null)
            cacheMap.setFilePath(localPath, filePath);
    }

    @Override
    public final void setProgress(String localPath, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(localPath, progress);
    }

    @Override
    public final void setProgress(String localPath, int progress, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgress(localPath, progress, status);
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setStatus(String localPath, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(localPath, status);
    }

    @Override
    public final void setCompleted(String localPath, boolean completed) {
        if (cacheMap != null)
            cacheMap.setCompleted(localPath, completed);
    }

    @Override
    public final String createFilePath(String localPath) {
        return (cacheMap != null ? cacheMap.createFilePath(localPath) : "");
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, so cacheMap must be an
     * AudioCacheMap for the cast to succeed. A request for the name already being saved is
     * dropped. A different name starts another save and overwrites saveFileName, so only the
     * newest save's replies are applied.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (this.cacheMap != null
                && !fileName.equals(this.saveFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.taldefen.zain.rawi3.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.taldefen.zain.rawi3.extra.FILENAME", fileName);

            this.saving = true;
            // The saver receiver accepts the reply only while saveFileName holds this name.
            this.saveFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Package-private so that the saver receiver can start a deferred load. It doesn't wait for a
     * running save, and a repeat request for the name already loading is dropped.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (this.cacheMap != null
                && !fileName.equals(this.loadFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.taldefen.zain.rawi3.extra.FILENAME", fileName);

            this.loading = true;
            this.loadFileName = fileName;
            startService(intent);

            // Loading the pending file directly fulfils that request, so it is cleared.
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Examples: with autoSaveFile empty, "b.dat" loads at once. With autoSaveFile "a.dat", "b.dat"
     * becomes pendingFile, "a.dat" is saved, and the saver receiver loads "b.dat" afterwards.
     * Requesting "a.dat" itself changes nothing.
     */
    public final void requestCache(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (this.autoSaveFile == null || this.autoSaveFile.length() == 0)
            loadCache(fileName);
        else if (!fileName.equals(this.autoSaveFile)) {
            pendingFile = fileName;
            saveCache(autoSaveFile);
        } else {
            // Asking for the file already loaded keeps the map as it is and cancels any switch
            // that is waiting.
            pendingFile = "";
        }
    }

    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL request to FileDownloader; QUEUED and
     * other items are left alone. The new status arrives later through the downloader receiver's
     * CANCELLED branch.
     */
    public final void cancelDownload(String localPath) {
        if ((this.cacheMap != null)
                && (localPath != null)
                && (localPath.length() > 0)) {
            CacheStatus status = this.cacheMap.getStatus(localPath);

            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.taldefen.zain.rawi3.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", localPath);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, or a download is needed while offline.
     * Otherwise it returns true once a download is queued or the cached copy has been announced.
     * Example: isDownloaded is true but the file is gone, so the method calls itself with
     * requestRedownload true. That call takes the first branch, so the recursion goes at most one
     * level deep.
     */
    public final boolean download(String localPath, boolean requestRedownload, boolean autoPlay) {
        if (this.cacheMap == null || localPath == null || localPath.length() <= 0)
            return false;

        if (requestRedownload || !cacheMap.isDownloaded(localPath) ) {
            // file isn't downloaded or it needs redownloading, continue
            if (!NetworkUtil.isOnline())
                return false;

            // The status is QUEUED until the downloader reports DOWNLOADING, and cancelDownload
            // ignores QUEUED items.
            cacheMap.setStatus(localPath, CacheStatus.QUEUED);

            File cacheDir = new File(cacheMap.getCacheDirPath());
            // The cache folder is created so that the downloader can write the target path inside
            // it.
            cacheDir.mkdirs();

            // A fresh target path is generated and stored even on a redownload, and TO_PATH below
            // is read back from the map.
            String filePath = cacheMap.createFilePath(localPath);
            cacheMap.setFilePath(localPath, filePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", localPath);
            intent.putExtra("com.taldefen.zain.rawi3.extra.TO_PATH", cacheMap.getFilePath(localPath));
            intent.putExtra("com.taldefen.zain.rawi3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.taldefen.zain.rawi3.extra.AUTOPLAY", autoPlay);
            // In this service's own DOWNLOAD action, OVERWRITE means redownload. Here it is sent
            // to the downloader as false.
            intent.putExtra("com.taldefen.zain.rawi3.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.taldefen.zain.rawi3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);
        } else {
            String filePath = cacheMap.getFilePath(localPath);
            File file = new File(filePath);

            // The map says the item is downloaded but the file is missing, so it is fetched again.
            if (!file.exists()) {
                return download(localPath, true, autoPlay);
            } else {
                // Announced with the same extras as DOWNLOADED, including autoPlay, so listeners
                // can treat a cache hit like a finished download.
                cacheMap.setStatus(localPath, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.taldefen.zain.rawi3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.taldefen.zain.rawi3.extra.FROM_URI", localPath);
                intent.putExtra("com.taldefen.zain.rawi3.extra.TO_PATH", filePath);
                intent.putExtra("com.taldefen.zain.rawi3.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
            }
        }
        return true;
    }

    public final boolean deleteItem(String localPath) {
        // Returns false when there is no map or URI, the device is offline, or the item isn't
        // downloaded. Otherwise it returns true, whether the file is deleted in the background or
        // was already gone. With an empty stored path, nothing changes.
        if (this.cacheMap == null || localPath == null || localPath.length() <= 0
                || !NetworkUtil.isOnline() || !cacheMap.isDownloaded(localPath))
            return false;

        String filePath = cacheMap.getFilePath(localPath);
        if (filePath != null && filePath.length() > 0) {
            if ((new File(filePath).exists())) {
                // file exists, continue with deleting
                new DeleteFileTask(new CacheDeleteCallback(this, localPath, filePath)).execute(filePath);
            } else {
                // pretend like it was deleted
                cacheMap.setCompleted(localPath, false);
                // A missing file counts as deleted: completed is cleared and the status is reset
                // to READY, with no DELETED broadcast from here.
                cacheMap.setStatus(localPath, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Copies the cached file of the uri into the shared Music folder, named by the uri's last path
     * segment. A failure, such as a file not in the cache, is broadcast as an error.
     */
    public final void export(String localPath) {
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // If the folder can't be made, opening the output stream fails and ends in the catch
        // below.
        musicDir.mkdirs();
        File target = new File(musicDir, Uri.parse(localPath).getLastPathSegment());
        // When there is no map, getFilePath gives "", and opening "" throws FileNotFoundException,
        // which the catch reports.
        try (InputStream in = new FileInputStream(getFilePath(localPath));
                OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KiB chunks. try-with-resources closes both streams even when the copy
            // fails.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            broadcastErrorMessage(localPath, getString(R.string.cache_export_failed, localPath, e.getMessage()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built on this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY one is replaced with a fresh map before a listener is
        // attached.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap();
        this.cacheMap.setListener(new ServiceCacheListener(this));

        // registers receivers if necessary
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldefen.zain.rawi3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldefen.zain.rawi3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldefen.zain.rawi3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldefen.zain.rawi3.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null)
                registerAppReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldefen.zain.rawi3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldefen.zain.rawi3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldefen.zain.rawi3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, filter);
                // A newly registered receiver starts with no save or load in flight.
                this.saving = false;
                this.saveFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldefen.zain.rawi3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.saveFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadFileName = "";
        }

        // saveFileName was cleared just above, so this save goes ahead even if a save of the same
        // file was in flight. Its reply isn't handled here, because the saver receiver is already
        // unregistered. When no file was loaded, autoSaveFile is empty and nothing is saved.
        saveCache(this.autoSaveFile);

        if (this.cacheMap != null)
            this.cacheMap.setListener(null);
        // With the listener detached and the map dropped, the delegating methods return their
        // defaults from now on.
        this.cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with a non-null action, since equals is called on it. START only makes
        // sure the service is running, and SET_ITEM does nothing.
        String action = intent.getAction();
        if (!action.equals("com.taldefen.zain.rawi3.AudioCache.action.START")) {
            if (action.equals("com.taldefen.zain.rawi3.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
                // SAVE_CACHE and LOAD_CACHE fall back to this default file name when none is
                // given.
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.taldefen.zain.rawi3_cache.dat";
                saveCache(fileName);
            } else if (action.equals("com.taldefen.zain.rawi3.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.taldefen.zain.rawi3_cache.dat";
                loadCache(fileName);
            } else if (action.equals("com.taldefen.zain.rawi3.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.taldefen.zain.rawi3.AudioCache.action.DOWNLOAD")) {
                String localPath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FROM_URI");
                boolean requestRedownload = intent.getBooleanExtra("com.taldefen.zain.rawi3.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.taldefen.zain.rawi3.extra.AUTOPLAY", false);
                download(localPath, requestRedownload, autoPlay);
            } else if (action.equals("com.taldefen.zain.rawi3.AudioCache.action.DELETE")) {
                String localPath = intent.getStringExtra("com.taldefen.zain.rawi3.extra.FROM_URI");
                deleteItem(localPath);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it isn't recreated unless start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

}
