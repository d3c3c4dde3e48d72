/*
 * Keeps an in-memory store of audio cache items keyed by URI, delegates every CacheStore call to
 * it, and drives three helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader) by
 * starting them with intents. The results come back as broadcasts to three receivers registered in
 * onCreate, which update the store and rebroadcast them under this service's own AudioCache action
 * names. Status changes in the store flow through a wrapper listener that broadcasts STATUS and
 * then calls any external listener. savingFilename and loadingFilename mark the one save and one
 * load in flight. A queued pendingLoad runs once a save ends, and a completed load replaces the
 * store wholesale. onDestroy unregisters everything, saves to the last loaded file and nulls the
 * store, after which reads return defaults and writes do nothing.
 */
package com.sylarel.sonarsounds;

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

/**
 * Acts both as an Android service and as a CacheStore facade, so bound clients and intent senders
 * reach the same store.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the last file whose load completed. onDestroy saves back to it, and while it is
     * still "" that save is skipped.
     */
    String loadedFilename;
    /**
     * A non-empty value is loaded as soon as the current save finishes, whether it was saved,
     * cancelled or failed. It is cleared when that load starts or when a load of the same name
     * completes.
     */
    String pendingLoad;
    /**
     * Every CacheStore call delegates here. It is replaced by the instance carried in a LOADED
     * broadcast and set to null in onDestroy. saveCache casts it to AudioCacheMap, so it must
     * always hold that type.
     */
    CacheStore cache;
    /**
     * Lives on the service rather than on the store, so it keeps receiving changes after a load
     * swaps the store, because the wrapper reads this field on each change.
     */
    private CacheStore.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * Name of the save in flight, or "" when none is. Saver broadcasts carrying any other name are
     * ignored.
     */
    private String savingFilename;
    private boolean loading;
    /**
     * Name of the load in flight, or "" when none is. It is matched against loader broadcasts the
     * same way savingFilename is matched against saver broadcasts.
     */
    private String loadingFilename;
    private final Handler handler;
    /**
     * Strings start as "" rather than null, so the equals checks in the receivers and in saveCache
     * and loadCache need no null guard. The store exists even before onCreate.
     */
    public AudioCacheService() {
        super();
        loadedFilename = "";
        pendingLoad = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }
    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get a LocalBinder around this instance and call the CacheStore methods
        // below directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Starts from a fresh map when the field is null or holds the shared AudioCacheMap.EMPTY
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each change is first sent as a STATUS broadcast and then passed to the external
        // listener, if there is one. The same wrapper is installed again after a load, so keep the
        // two copies identical.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(final String filePath, final CacheItem.CacheStatus newStatus) {
                broadcastStatusChange(filePath, newStatus);
                if (listener != null) {
                    listener.onStatusChanged(filePath, newStatus);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, and onDestroy
        // nulls the fields. That pairing keeps every registerReceiver matched by exactly one
        // unregisterReceiver.
        if (downloaderReceiver == null) {
            IntentFilter downloaderBroadcastFilter = new IntentFilter("com.sylarel.sonarsounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderBroadcastFilter.addAction("com.sylarel.sonarsounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderBroadcastFilter.addAction("com.sylarel.sonarsounds.FileDownloader.broadcast.CANCELLED");
            downloaderBroadcastFilter.addAction("com.sylarel.sonarsounds.FileDownloader.broadcast.ERROR");
            // An intent matches only if the filter holds all of its categories, and the helper
            // services' broadcasts may carry DEFAULT, so the filter lists it.
            downloaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderBroadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverBroadcastFilter = new IntentFilter("com.sylarel.sonarsounds.AudioCacheSaver.broadcast.SAVED");
            saverBroadcastFilter.addAction("com.sylarel.sonarsounds.AudioCacheSaver.broadcast.CANCELLED");
            saverBroadcastFilter.addAction("com.sylarel.sonarsounds.AudioCacheSaver.broadcast.ERROR");
            saverBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverBroadcastFilter);
                // Save tracking is reset together with registering the receiver that ends saves.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderBroadcastFilter = new IntentFilter("com.sylarel.sonarsounds.AudioCacheLoader.broadcast.LOADED");
            loaderBroadcastFilter.addAction("com.sylarel.sonarsounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderBroadcastFilter.addAction("com.sylarel.sonarsounds.AudioCacheLoader.broadcast.ERROR");
            loaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderBroadcastFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * From API 33 the receiver's exported state can be stated, and RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out. Older versions only have the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper broadcast can change state during teardown.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before the save below ensures that save is not skipped for
            // matching an old in-flight name. Its SAVED broadcast will no longer reach this
            // instance.
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Also save to disk when the service is destroyed
        saveCache(loadedFilename);

        // Runs after the save because saveCache needs a non-null store. Once the field is null,
        // getters return an empty item, "", false or NONE, and setters do nothing.
        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Each action selects one branch below. START_SERVICE and SET_ITEM do nothing beyond what
        // onCreate already did.
        String action = intent.getAction();
        
        if (action.equals(ACTION_START_SERVICE)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty FILENAME extra falls back to DEFAULT_CACHE, so a bare SAVE_CACHE
            // intent writes "com.sylarel.sonarsounds_cache.dat".
            if (filename == null || filename.length() == 0) {
                filename = AudioCacheService.DEFAULT_CACHE;
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback for loading: with no name given, the default cache file is read.
            if (filename == null || filename.length() == 0) {
                filename = AudioCacheService.DEFAULT_CACHE;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when absent. A missing URI makes download return false
            // without doing anything.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        
        // The system is not asked to restart the service with a null intent after a kill.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true means onRebind is called when clients bind again, instead of onBind.
        return true;
    }

    /**
     * Turns FileDownloader progress broadcasts into store status changes and AudioCache
     * broadcasts. Only URIs already tracked by the current store are handled, and null or empty
     * URIs are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylarel.sonarsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.isTracked(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The status is set before the rebroadcast, so a listener that queries the
                    // store sees DOWNLOADING.
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            }
            if ("com.sylarel.sonarsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.isTracked(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status, so the status-change broadcast
                    // fired from setStatus already finds the item marked downloaded.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    // autoPlay is read from the downloader's broadcast, defaulting to false, and
                    // passed through unchanged.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    AudioCacheService.this.broadcastDownloaded(uri, path, autoPlay);
                }
            } else if ("com.sylarel.sonarsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.isTracked(uri)) {
                    // Cancellation only changes the status, so the sole outward signal is the
                    // STATUS broadcast from the wrapper listener.
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.sylarel.sonarsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.isTracked(uri)) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a non-empty message, the ERROR broadcast carries the URI and the
                    // message. Otherwise it carries only an empty FILE extra.
                    if (error != null && error.length() > 0) {
                        AudioCacheService.this.broadcastError(uri, error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends a save. It acts only on the broadcast whose FILENAME equals savingFilename. Every
     * outcome clears the save state and then starts any pendingLoad. For example, saving "a.dat"
     * with pendingLoad "b.dat": SAVED for "a.dat" sends SAVED, clears both fields and calls
     * loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.sonarsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastSaved(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        // Cleared even if loadCache skipped the request (store null or the same
                        // name already loading), so a pending load is attempted only once.
                        pendingLoad = "";
                    }
                }
            } else if ("com.sylarel.sonarsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.sylarel.sonarsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The error is rebroadcast without the file name.
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load. On LOADED, the store is replaced by the AudioCacheMap carried in the broadcast,
     * and loadedFilename records where a later save in onDestroy will write.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.sonarsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for any other file than the one being loaded are ignored. An older
                // load that was superseded cannot replace the store.
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The cast requires the extra to be an AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);  // Replace the cache store instance with the new one
                    if (filename.equals(pendingLoad)) {
                        pendingLoad = "";
                    }
                    // Without this wrapper, status changes on the new store would produce neither
                    // STATUS broadcasts nor calls to the external listener.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(final String filePath, final CacheItem.CacheStatus newStatus) {
                            broadcastStatusChange(filePath, newStatus);
                            if (listener != null) {
                                listener.onStatusChanged(filePath, newStatus);
                            }
                        }
                    });
                    // Sent only after the new store and its listener are in place, so clients that
                    // react by reading items see the loaded data.
                    AudioCacheService.this.broadcastLoaded(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.sylarel.sonarsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.sylarel.sonarsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each CacheStore read below forwards to the current store, or returns a neutral default once
     * onDestroy has nulled it.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean isTracked(String uri) {
        return cache != null ? cache.isTracked(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getDisplayName(String uri) {
        return cache != null ? cache.getDisplayName(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

    /**
     * Returns true when the URI was cached and the checks pass, before any file is actually
     * deleted. That includes an empty stored path, where nothing is changed. It returns false for
     * null or empty input, no store, no connection, or an uncached URI. For example, offline with
     * a cached URI: false, and the store is untouched.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result = false;

        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isConnected()) {
            if (cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs in FileDeleteTask and reports through the callback. On
                        // success the entry goes back to not downloaded and READY and DELETED is
                        // sent. On failure ERROR is sent with the unable_to_delete_file text
                        // formatted with the path.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(final boolean success) {
                                if (success) {
                                    // This runs when the task completes and reads the cache field
                                    // at that moment, which may by then be a replaced instance, or
                                    // null once the service is destroyed.
                                    if (cache != null) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                    }
                                    AudioCacheService.this.broadcastDeleted(uri, path);
                                } else {
                                    final String message = getString(R.string.unable_to_delete_file, path);
                                    AudioCacheService.this.broadcastError(uri, message);
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Three outcomes. With overwrite false, a cached URI and an existing file, it sets READY,
     * sends ALREADY_IN_CACHE and returns true without any network check. Otherwise, if connected,
     * it queues a FileDownloader run into a temp path and returns true. Offline, it returns false.
     * The helper always receives OVERWRITE false; the argument only decides whether the cached
     * copy is checked here.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoPlay) {
        boolean result = false;

        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isCached(uri)) {
                // Check if file exists, if it doesn't, try downloading anyway
                String path = cache.getPath(uri);
                File file = new File(path);
                // Being cached in the store is not enough; the file must still exist at the
                // recorded path.
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path, autoPlay);
                    result = true;
                } else {
                    // Can't find the file on storage. Proceed with downloading anyway
                    if (NetworkUtils.isConnected()) {
                        // QUEUED is set before the helper starts, so the first status listeners
                        // see is QUEUED, followed by DOWNLOADING from the receiver.
                        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                        File tmpFile = new File(cache.getCacheDirPath());
                        // The result is ignored because mkdirs also returns false when the
                        // directory already exists.
                        tmpFile.mkdirs();   // Make sure the cache directory exists
                        String tempPath = cache.getTempPath(uri);   // Download to a temp path
                        // Must come before the TO_PATH extra is read back, so the downloader
                        // writes to exactly the temp path the store now records.
                        cache.setPath(uri, tempPath);   // Add a temporary path entry to the cache
                        // Start the service passing along all required parameters
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, uri);
                        intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                        intent.putExtra("com.sylarel.sonarsounds.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.sylarel.sonarsounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(intent);
                        result = true;
                    }
                }
            } else {
                // Same start sequence as the missing-file branch, used when overwrite is requested
                // or the URI is not cached yet.
                if (NetworkUtils.isConnected()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    File tmpFile = new File(cache.getCacheDirPath());
                    tmpFile.mkdirs();   // Make sure the cache directory exists
                    String tempPath = cache.getTempPath(uri);   // Download to a temp path
                    cache.setPath(uri, tempPath);   // Add a temporary path entry to the cache
                    // Start the service passing along all required parameters
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                    intent.putExtra("com.sylarel.sonarsounds.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.sylarel.sonarsounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    result = true;
                }
            }
        }
        
        return result;
    }

    /**
     * Hands the whole store to AudioCacheSaver. Nothing happens for a null or empty name, or once
     * the store is null. A repeat request for the name already saving is dropped. A different name
     * starts a second save and takes over savingFilename, so only the newer save's broadcast is
     * then honoured.
     */
    final void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                // The map is passed as a Parcelable extra, which is why the store must be an
                // AudioCacheMap.
                AudioCacheMap map = (AudioCacheMap)cache;
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra(EXTRA_AUDIO_CACHE, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                savingFilename = filename;
                startService(intent);
            }
        }
    }

    /**
     * Only the file name goes to AudioCacheLoader. The loaded store arrives later in the LOADED
     * broadcast. The same name-based de-duplication as saveCache applies, and a pendingLoad naming
     * this file is consumed here.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START_SERVICE = "com.sylarel.sonarsounds.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.sylarel.sonarsounds.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.sylarel.sonarsounds.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.sylarel.sonarsounds.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.sylarel.sonarsounds.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.sylarel.sonarsounds.AudioCache.action.DELETE";

    /**
     * File name used when SAVE_CACHE or LOAD_CACHE carry no FILENAME.
     */
    public static final String DEFAULT_CACHE = "com.sylarel.sonarsounds_cache.dat";

    public static final String EXTRA_ERROR_MESSAGE = "com.sylarel.sonarsounds.extra.ERROR_MESSAGE";

    /**
     * Extras shared by the intents this service sends to its helpers, the helper broadcasts it
     * reads, and its own broadcasts.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.sylarel.sonarsounds.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.sylarel.sonarsounds.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.sylarel.sonarsounds.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.sylarel.sonarsounds.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.sylarel.sonarsounds.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.sylarel.sonarsounds.extra.AUTOPLAY";

    /**
     * Actions this service broadcasts. Their "AudioCache.broadcast" prefix differs from the helper
     * actions its receivers filter on, so its own broadcasts never feed back into them.
     */
    public static final String STATUS = "com.sylarel.sonarsounds.AudioCache.broadcast.STATUS_CHANGE";
    public static final String DOWNLOADED = "com.sylarel.sonarsounds.AudioCache.broadcast.DOWNLOADED";
    public static final String DELETED = "com.sylarel.sonarsounds.AudioCache.broadcast.DELETED";
    public static final String DOWNLOADING = "com.sylarel.sonarsounds.AudioCache.broadcast.DOWNLOADING";
    public static final String ALREADY_IN_CACHE = "com.sylarel.sonarsounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String SAVED = "com.sylarel.sonarsounds.AudioCache.broadcast.SAVED";
    public static final String LOADED = "com.sylarel.sonarsounds.AudioCache.broadcast.LOADED";
    public static final String CANCELLED = "com.sylarel.sonarsounds.AudioCache.broadcast.CANCELLED";
    public static final String ERROR = "com.sylarel.sonarsounds.AudioCache.broadcast.ERROR";

    /**
     * FILE holds the URI in STATUS and ERROR broadcasts; STATUS holds the enum constant's name.
     */
    public static final String EXTRA_FILE = "com.sylarel.sonarsounds.extra.FILE";
    public static final String EXTRA_STATUS = "com.sylarel.sonarsounds.extra.STATUS";

    /**
     * The status travels as name(), so a receiver can rebuild it with CacheStatus.valueOf. A null
     * status would throw here.
     */
    void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(STATUS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * DELETED and DOWNLOADING carry the same pair of extras: source URI and local path.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * DOWNLOADED and ALREADY_IN_CACHE carry identical extras, so a fresh download and a cache hit
     * differ only in their action.
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcastIntent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * SAVED and LOADED identify the cache file by name only.
     */
    void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for both cancelled saves and cancelled loads, so the action alone does not say which.
     */
    void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Three forms of ERROR. This one has an empty FILE, used for saver and loader failures and for
     * downloader errors without a message. The two-argument form adds ERROR_MESSAGE and serves
     * downloader errors that have a message and failed deletions.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

    void broadcastError(final String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }

    void broadcastError(final String file, final String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }
}
