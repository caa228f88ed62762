package com.dallarix.remix.mantul;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file on the device.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads a file's tags; null when it has none. A file that can't be read throws
     * IllegalArgumentException or another RuntimeException.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
        } finally {
            retriever.release();
        }
    }
}
