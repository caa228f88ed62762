package com.dallarix.remix.mantul;

/**
 * Gets a track's tags on the main thread once they are read; null when the file has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
