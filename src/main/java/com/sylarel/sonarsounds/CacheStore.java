/*
 * Declares the cache operations that AudioCacheMap implements; status changes are reported to a
 * single CacheListener.
 */
package com.sylarel.sonarsounds;

/**
 * The audio cache: one CacheItem for each tracked URI. Setters start tracking a URI they do not
 * know yet; getters answer a neutral value for it.
 */
public interface CacheStore {
    /**
     * Called with the URI and its new status each time a setter actually changes an entry's
     * status.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus newStatus);
    }

    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getPath(String uri);

    String getDisplayName(String uri);

    /**
     * Gives a path in the cache folder where no file exists yet, for downloading the URI to.
     */
    String getTempPath(String uri);
}
