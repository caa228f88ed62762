package com.dallarix.remix.mantul;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header (id, name and the descriptive fields) and its tracks. A header alone is
 * expanded into a full playlist by a PlaylistBuilder.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String expires;
    public String cardStatus;
    public String version;
    public String environment;
    public String author;
    public String description;
    public String image;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist in an app-private file: the time of saving, the header, then the tracks. One
     * instance loads or saves once; cancelMode stops a load between two tracks.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        /** Set from another thread while a load runs. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The time the file was saved, in milliseconds. */
        public long savedAt;

        private Playlist playlist;
        private boolean aborted;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none. An empty file aborts the
         * load, and so does a cancel; in both cases no playlist is kept.
         */
        public void load(Context context, String name) throws IOException {
            started = true;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                if (context.getFileStreamPath(name).length() == 0) {
                    aborted = true;
                    return;
                }
                savedAt = in.readLong();
                Playlist read = new Playlist(readString(in), readString(in));
                read.expires = readString(in);
                read.cardStatus = readString(in);
                read.version = readString(in);
                read.environment = readString(in);
                read.author = readString(in);
                read.description = readString(in);
                read.image = readString(in);
                read.category = readString(in);
                int count = in.readInt();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                if (!isCancelled()) {
                    playlist = read;
                }
            } finally {
                finished = true;
            }
        }

        /** The playlist that load read, or null when it read none. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving, replacing the file. */
        public void save(Context context, String name) throws IOException {
            started = true;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                savedAt = System.currentTimeMillis();
                out.writeLong(savedAt);
                for (String field : new String[] {playlist.id, playlist.name, playlist.expires, playlist.cardStatus,
                        playlist.version, playlist.environment, playlist.author, playlist.description,
                        playlist.image, playlist.category}) {
                    writeString(out, field);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.title);
                    writeString(out, track.path);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } finally {
                finished = true;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isAborted() {
            return aborted;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Expands a playlist header with tracks. The caller sets the header fields, adds the tracks,
     * then builds; a cancel stops the adding, and build then gives null.
     */
    public static class PlaylistBuilder extends Playlist {
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistBuilder(String id, String name) {
            super(id, name);
        }

        /** Adds one track for each index of the four arrays. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            for (int i = 0; i < count && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            finished = true;
            return cancelled ? null : this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }
    }
}
