/*
 * Keeps an in-memory audio cache keyed by source URI and reports its changes to the rest of the
 * app as broadcasts. Commands arrive through onStartCommand or as direct calls on the bound
 * service. Downloading, saving and loading are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, and their result broadcasts come back to the three inner receivers
 * registered in onCreate. Those receivers update the shared cache and the loading and saving
 * state, then re-broadcast under the AudioCache action names. A load requested during a save waits
 * in queuedLoadFileName until the save ends, and onDestroy saves the cache back to the file last
 * loaded, if any.
 */
package com.dratano;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the loader service is working on, or empty when none.
     * AudioCacheLoaderReceiver ignores loader results for any other name.
     */
    private String loadingFileName;
    /**
     * True from the moment loadCache starts the loader until the loader reports LOADED, CANCELLED
     * or ERROR for that same file.
     */
    private boolean isLoading;
    /**
     * Name of the file the saver service is writing, or empty when none. saveCache drops a repeat
     * request for this name, and AudioCacheSaverReceiver ignores results for other names.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * While true, loadCache queues a load instead of starting it, so a load never runs alongside a
     * save.
     */
    private boolean isSaving;
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();
    /**
     * Optional in-process listener. It is told of each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheStore.CacheListener listener;
    /**
     * Holds at most one pending load; a later request made during the same save replaces an
     * earlier one.
     */
    String queuedLoadFileName;
    /**
     * Store that every forwarding method delegates to. A finished load replaces it, and onDestroy
     * sets it to null, which is why each forwarding method checks it first.
     */
    AudioCacheStore cache;
    /**
     * Name of the file last loaded successfully; onDestroy saves to it. It stays empty until a
     * load completes, and saveCache ignores an empty name, so nothing is saved on destroy before
     * then.
     */
    String currentCacheFile;

    /**
     * Starts with empty names and a fresh map; onCreate keeps this map unless it is null or
     * AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        super();

        queuedLoadFileName = "";
        currentCacheFile = "";
        cache = new AudioCacheMap();
    }

    /**
     * Turns FileDownloader result broadcasts into cache state and AudioCache broadcasts. Each
     * branch acts only for a non-empty URI the cache already holds, so events for other URIs are
     * dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();

            // DOWNLOADING is tested in its own if, outside the chain below. An intent carries one
            // action, so at most one branch still runs.
            if ("com.dratano.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = incomingIntent.getStringExtra("com.dratano.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = incomingIntent.getStringExtra("com.dratano.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    Intent intent = new Intent();
                    intent.setAction("com.dratano.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dratano.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dratano.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(intent);
                }
            }
            if ("com.dratano.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = incomingIntent.getStringExtra("com.dratano.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = incomingIntent.getStringExtra("com.dratano.extra.TO_PATH");

                    // The downloaded flag is set before the status. If setStatus notifies the
                    // listener, the item already reads as downloaded at that point.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // The AUTOPLAY extra is passed through unchanged and defaults to false when
                    // absent.
                    boolean autoPlay = incomingIntent.getBooleanExtra("com.dratano.extra.AUTOPLAY", false);

                    Intent intent = new Intent();
                    intent.setAction("com.dratano.AudioCache.broadcast.DOWNLOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dratano.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dratano.extra.TO_PATH", toPath);
                    intent.putExtra("com.dratano.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(intent);
                }
            } else if ("com.dratano.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = incomingIntent.getStringExtra("com.dratano.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // A cancellation only changes the status; this receiver sends no broadcast of
                    // its own for it.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.dratano.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = incomingIntent.getStringExtra("com.dratano.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // With a message, the message is relayed. Without one, broadcastError sends
                    // the same action with an empty FILE extra.
                    String extraMessage = incomingIntent.getStringExtra("com.dratano.extra.ERROR_MESSAGE");

                    if (extraMessage != null && extraMessage.length() > 0) {
                        // The downloader's message is passed on in the FILE extra
                        Intent intent = new Intent();
                        intent.setAction("com.dratano.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.dratano.extra.FILE", extraMessage);
                        AudioCacheService.this.sendBroadcast(intent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends a save. SAVED, CANCELLED and ERROR for the current savingFileName each clear the saving
     * state and then start any load queued during the save; results for another name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();

            if ("com.dratano.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = incomingIntent.getStringExtra("com.dratano.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent intent = new Intent();
                    intent.setAction("com.dratano.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dratano.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(intent);
                    // The saving state is cleared before loadCache runs. loadCache therefore sees
                    // isSaving false and starts the load instead of queuing it again.
                    savingFileName = "";
                    isSaving = false;

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // The queued name is copied and cleared before the call, so the pending
                        // slot is empty while the load starts.
                        String queuedFileName = queuedLoadFileName;
                        queuedLoadFileName = "";
                        AudioCacheService.this.loadCache(queuedFileName);
                    }
                }
            } else if ("com.dratano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = incomingIntent.getStringExtra("com.dratano.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the same CANCELLED action as a cancelled load, telling them apart only
                    // by the FILENAME extra.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFileName = "";
                    isSaving = false;

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        String queuedFileName = queuedLoadFileName;
                        queuedLoadFileName = "";
                        AudioCacheService.this.loadCache(queuedFileName);
                    }
                }
            } else if ("com.dratano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = incomingIntent.getStringExtra("com.dratano.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // The error broadcast carries an empty FILE extra and does not include the
                    // file name.
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    isSaving = false;

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        String queuedFileName = queuedLoadFileName;
                        queuedLoadFileName = "";
                        AudioCacheService.this.loadCache(queuedFileName);
                    }
                }
            }
        }
    }

    /**
     * Ends a load for loadingFileName. LOADED swaps in the whole cache carried by the intent,
     * while CANCELLED and ERROR leave the current cache as it is.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();

            if ("com.dratano.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = incomingIntent.getStringExtra("com.dratano.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    currentCacheFile = fileName;
                    // The parcelled map replaces the old store outright, so the listener attached
                    // in onCreate is not on it; a new one is attached below.
                    cache = (AudioCacheMap) incomingIntent.getParcelableExtra("com.dratano.extra.AUDIO_CACHE");

                    // A queued request for the file just loaded is already satisfied, so it is
                    // dropped; a queued request for a different name stays.
                    if (fileName.equals(queuedLoadFileName)) {
                        queuedLoadFileName = "";
                    }

                    // Same wrapper as in onCreate: broadcast STATUS_CHANGE first, then tell the
                    // service's own listener.
                    cache.setListener(new AudioCacheStore.CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                            AudioCacheService.this.broadcastStatusChange(fromUri, status);

                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }});

                    Intent intent = new Intent();
                    intent.setAction("com.dratano.AudioCache.broadcast.LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dratano.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(intent);
                    loadingFileName = "";
                    isLoading = false;
                }
            } else if ("com.dratano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = incomingIntent.getStringExtra("com.dratano.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loadingFileName = "";
                    isLoading = false;
                }
            } else if ("com.dratano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = incomingIntent.getStringExtra("com.dratano.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                    isLoading = false;
                }
            }
        }
    }

    /**
     * This and the other forwarding methods delegate to cache. Once onDestroy has cleared it, they
     * return defaults (CacheItem.empty(), "", NONE, false) or do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * The listener is stored on the service, not on the cache. Because a load can replace the
     * cache, the wrapper attached to each new cache forwards changes to this field.
     */
    @Override
    public final void setListener(AudioCacheStore.CacheListener _listener) {
        listener = _listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void updateItem(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.updateItem(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true in two cases: a cached file still on disk (ALREADY_IN_CACHE is broadcast and
     * nothing is downloaded), or a download handed to FileDownloader. It returns false for a null
     * or empty URI, no cache, or no network. Example: overwrite false, isCached true, but the file
     * has been deleted, so the method falls through and downloads again to a new path.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);

                if (new File(filePath).exists()) {
                    // The existing copy is marked READY so status listeners see it as usable.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dratano.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dratano.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dratano.extra.TO_PATH", filePath);
                    intent.putExtra("com.dratano.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                // The item is QUEUED until FileDownloader reports DOWNLOADING back through
                // FileDownloaderReceiver.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(cache.getCacheDirectory());
                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked.
                dir.mkdirs();
                // A fresh path is generated and stored on the item, then read back from the cache
                // for the intent.
                String toPath = cache.generatePath(fromUri);
                cache.setFilePath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dratano.extra.FROM_URI", fromUri);
                intent.putExtra("com.dratano.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.dratano.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dratano.extra.AUTOPLAY", autoplay);
                // The overwrite argument only decides whether a cached copy is reused above; the
                // downloader is always sent OVERWRITE false.
                intent.putExtra("com.dratano.extra.OVERWRITE", false);
                // The Accept header asks for audio, and text/html is sent in the list of
                // unacceptable MIME types.
                ArrayList<String> textHTMLMimeType = new ArrayList<>();
                textHTMLMimeType.add("text/html");
                intent.putStringArrayListExtra("com.dratano.extra.UNACCEPTABLE_MIME_TYPES", textHTMLMimeType);
                startService(intent);
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getPartialPath(String fromUri) {
        return cache != null ? cache.getPartialPath(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * Generic error broadcast with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dratano.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dratano.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Sends the enum constant's name so receivers can rebuild it with CacheStatus.valueOf. status
     * must not be null, because name() is called on it.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent changeIntent = new Intent();
        changeIntent.setAction("com.dratano.AudioCache.broadcast.STATUS_CHANGE");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.dratano.extra.STATUS", status.name());
        changeIntent.putExtra("com.dratano.extra.FILE", fromUri);
        sendBroadcast(changeIntent);
    }

    /**
     * Returns true when the network is available and the URI is cached, before any file is
     * deleted; the outcome arrives later as a DELETED or ERROR broadcast. If the file is already
     * gone, the item is reset at once and nothing is broadcast. An empty path changes nothing but
     * still returns true.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String filePath = cache.getFilePath(fromUri);
                    // Runs when DeleteFileTask finishes. On success the entry is kept, marked not
                    // downloaded and set back to READY.
                    final DeleteFileTask.DeleteCallback dcb = new DeleteFileTask.DeleteCallback() {

                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.dratano.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.dratano.extra.FROM_URI", fromUri);
                                intent.putExtra("com.dratano.extra.TO_PATH", filePath);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                            else {
                                // The message is built from a string resource with the path filled
                                // in. Unlike broadcastError, FILE here carries the URI.
                                String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                                Intent intent = new Intent();
                                intent.setAction("com.dratano.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.dratano.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.dratano.extra.FILE", fromUri);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        }
                    };

                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            new DeleteFileTask(dcb).execute(filePath);
                        }
                        else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shared by cancelled saves and cancelled loads; receivers can tell them apart only by
     * FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dratano.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratano.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this service through the binder and can call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Builds a real map when there is none or it is the shared EMPTY one, attaches the
     * status-forwarding listener, and registers each receiver once, guarded by its null field.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                AudioCacheService.this.broadcastStatusChange(fromUri, status);

                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }});

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratano.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dratano.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dratano.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dratano.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerPackageReceiver(this.downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratano.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dratano.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dratano.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                this.registerPackageReceiver(this.saverReceiver, filter);
                isSaving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratano.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dratano.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dratano.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                this.registerPackageReceiver(this.loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps do not reach it. Earlier versions use the two-argument form.
     */
    private void registerPackageReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result of the final save reaches them. Clearing
     * savingFileName here lets saveCache start a save even for a name already being saved.
     * saveCache runs before cache is set to null, because it does nothing without a cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        saveCache(currentCacheFile);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * START only gets the service running and SET_ITEM is ignored. SAVE_CACHE and LOAD_CACHE fall
     * back to "com.dratano_cache.dat" when no file name is given. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.dratano.AudioCache.action.START") == false) {
            if (action.equals("com.dratano.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.dratano.extra.FILENAME");

                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.dratano_cache.dat";
                }

                saveCache(fileName);
            }
            else if (action.equals("com.dratano.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.dratano.extra.FILENAME");

                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.dratano_cache.dat";
                }

                loadCache(fileName);
            } else if (action.equals("com.dratano.AudioCache.action.SET_ITEM") == false) {
                if (action.equals("com.dratano.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.dratano.extra.FROM_URI");
                    boolean bOverwrite = intent.getBooleanExtra("com.dratano.extra.OVERWRITE", false);
                    boolean bAutoplay = intent.getBooleanExtra("com.dratano.extra.AUTOPLAY", false);
                    this.startDownload(fromUri, bOverwrite, bAutoplay);
                }
                else if (action.equals("com.dratano.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.dratano.extra.FROM_URI");
                    this.deleteItem(fromUri);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Parcels the whole map to AudioCacheSaver. A request for the name already saving is dropped,
     * and a different name takes over savingFileName. Example: saving "a" then "b" before "a"
     * finishes means SAVED for "a" no longer matches and is ignored.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires the store to be an AudioCacheMap so it can travel as a
                // parcelable extra.
                intent.putExtra("com.dratano.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.dratano.extra.FILENAME", fileName);
                isSaving = true;
                savingFileName = fileName;
                this.startService(intent);
            }
        }
    }

    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // While a save runs, the load is queued and started by the saver receiver once the
            // save ends. Otherwise, same rule as saveCache: a repeated request for the file
            // already loading is dropped, and a new name supersedes the pending one.
            if (isSaving) {
                queuedLoadFileName = fileName;
            } else if (fileName.equals(loadingFileName) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dratano.extra.FILENAME", fileName);
                isLoading = true;
                loadingFileName = fileName;
                this.startService(intent);

                // A queued request for this same file is being served now, so it is cleared; a
                // queued different name is left in place.
                if (fileName.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }
}
