/*
 * Holds one cache entry's mutable state, which AudioCacheMap fills in, saves and restores.
 */
package com.dratano;

/**
 * One entry of the audio cache: its status, download progress, file path and whether its file
 * has been downloaded.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * These defaults are what AudioCacheMap.getItem returns for a URI that has no entry.
     */
    CacheStatus status = CacheStatus.NONE;
    int progress;
    String filePath = "";
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
