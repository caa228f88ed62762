package com.dallarix.remix.mantul;

import android.app.PendingIntent;

/**
 * A cache of downloaded audio files, keyed by their URLs. AudioCacheService implements it for
 * bound clients.
 */
public interface AudioCache {

    /** Told of each change of an item's download state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadState state);
    }

    void setItemProgress(String key, int checksum);

    void setItemProgressState(String key, int checksum, CacheItem.DownloadState status);

    void setItemState(String key, CacheItem.DownloadState state);

    void setItemFlag(String key, boolean flag);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    boolean hasCachedFile(String key);

    String getFilePath(String key);

    String getPartialPath(String key);

    String getCachePath();

    void mergeAndDelete(String fileName);

    void setCurrentFile(String fileName);
}
