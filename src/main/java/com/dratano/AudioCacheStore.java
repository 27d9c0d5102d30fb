/*
 * Lists what the cache service and its clients can do with per-URI cache entries, from queries and
 * setters to the paths for whole and partial files; AudioCacheMap implements it.
 */
package com.dratano;

/**
 * The audio cache's entries by URI, as the cache service and its clients use them.
 */
public interface AudioCacheStore {
    /**
     * Told of status changes; in AudioCacheMap, only setStatus and updateItem, which calls it,
     * fire this.
     */
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void updateItem(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getPartialPath(String fromUri);

    String generatePath(String fromUri);
}
