package com.dallarix.remix.mantul;

/**
 * One track of a playlist. The path is the track's URL, which is also its key in the audio cache.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
