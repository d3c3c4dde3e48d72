/*
 * Plain mutable holder for one entry, changed in place by AudioCacheMap through its
 * package-private fields.
 */
package com.sylarel.sonarsounds;

/**
 * One cache entry: where its file is, how far its download got, and whether the file is there.
 */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
