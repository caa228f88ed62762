package com.dallarix.remix.mantul;

/**
 * One entry of an AudioCacheMap: the download state, whether the file is there, its path and the
 * download progress.
 */
public class CacheItem {
    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public DownloadState state = DownloadState.READY;
    public boolean hasFile;
    public String filePath = "";
    public int progress;

    /** An entry for a key that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
