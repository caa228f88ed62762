package com.dallarix.remix.mantul;

/**
 * The end of a track load: the track's file on the device, or null when the load failed.
 */
public class TrackLoadResult {
    public final String path;

    TrackLoadResult(String path) {
        this.path = path;
    }
}
