/*
 * Shows the current playlist's tracks as a one-column grid of text rows and connects them to the
 * cache and playback services. onCreate registers for the playlist manager's broadcasts, binds
 * AudioCacheService and asks the manager to load PLAYLIST_FILE. A NOT_LOADED reply installs an
 * empty playlist and requests its expansion from resource arrays. A tap hands the track to
 * TrackLoader, whose callback leads to onTrackLoaded and AudioService. A long press starts a
 * tag-reading thread whose result tasks use the static helpers to fill fields and rebuild dialog
 * 2.
 */
package com.dallarix.remix.mantul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap loads a track through the audio cache
 * and plays it; a long press shows its info (dialog 2), with a progress dialog (3) while the tags
 * are read.
 */
public class Audioplayer_1579963341_f38c992146 extends Activity {
    /**
     * PLAYLIST_ID names the fallback playlist. PLAYLIST_FILE and CACHE_FILE are the file names
     * passed to the playlist manager and to the cache service.
     */
    static final String PLAYLIST_ID = "mantul";
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";

    /**
     * buildTrackInfoText joins artist, album, genre, comment and path into dialog 2's message;
     * trackInfoTitle becomes the dialog's title.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    boolean showingTrackInfo;
    /**
     * The message onTrackLoaded shows in a toast when a load gives no path.
     */
    String trackLoadError;
    /** Dialog 2's text, made from the track-info fields. */
    String trackInfoText;
    /** Reads a track's tags while dialog 3 shows. */
    Thread trackInfoLookup;

    /**
     * Null until the binding connects and again after a disconnect, so a tap or long press can
     * come while it is null; showTrackInfo checks for this, and TrackLoader gets whatever value is
     * held at the tap.
     */
    AudioCache audioCache;
    RecyclerView trackGrid;
    final List<AudioItem> tracks = new ArrayList<>();

    /** Lists the playlist once it is loaded or expanded; with no saved playlist, expands the header. */
    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist was read. An empty playlist becomes current
            // first, then the expand request fills it from the four resource arrays and saves it
            // under PLAYLIST_FILE.
            if (Audioplayer_1579963341_f38c992146_PlaylistManager.BROADCAST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1579963341_f38c992146_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                startService(new Intent(context, Audioplayer_1579963341_f38c992146_PlaylistManager.class)
                        .setAction(Audioplayer_1579963341_f38c992146_PlaylistManager.ACTION_EXPAND)
                        .putExtra(Audioplayer_1579963341_f38c992146_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1579963341_f38c992146_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1579963341_f38c992146_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1579963341_f38c992146_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1579963341_f38c992146_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1579963341_f38c992146_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // LOADED and EXPANDED both come here; they re-read the manager's current playlist
                // and use nothing from the intent.
                tracks.clear();
                tracks.addAll(Audioplayer_1579963341_f38c992146_PlaylistManager.getCurrentPlaylist().tracks);
                trackGrid.getAdapter().notifyDataSetChanged();
            }
        }
    };

    final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast assumes the service returns a ServiceBinder of AudioCache;
            // CACHE_FILE is then set as the cache's current file.
            audioCache = ((ServiceBinder<AudioCache>) binder).getService();
            audioCache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackGrid = new RecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackGrid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each row is a bare TextView; the empty anonymous subclass exists because
                // ViewHolder is abstract.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The listeners below capture this final item, and they are set again on every
                // bind because recycled views move between positions.
                final AudioItem item = tracks.get(position);
                TextView view = (TextView) holder.itemView;
                view.setText(item.title);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap makes a new loader with the cache as it is at that moment.
                        new TrackLoader(Audioplayer_1579963341_f38c992146.this, audioCache, item,
                                new Audioplayer_1579963341_f38c992146_TrackLoadCallback(Audioplayer_1579963341_f38c992146.this, item)).load();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showTrackInfo(item);
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
        setContentView(trackGrid);

        // Registered before the load request below starts, so the manager's reply cannot arrive
        // before anyone is listening.
        IntentFilter filter = new IntentFilter(Audioplayer_1579963341_f38c992146_PlaylistManager.BROADCAST_LOADED);
        filter.addAction(Audioplayer_1579963341_f38c992146_PlaylistManager.BROADCAST_NOT_LOADED);
        filter.addAction(Audioplayer_1579963341_f38c992146_PlaylistManager.BROADCAST_EXPANDED);
        // The broadcasts sent in this code carry CATEGORY_DEFAULT, and an intent with a category
        // matches only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the cache service for this binding if needed; onDestroy unbinds
        // it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1579963341_f38c992146_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id. Dialog 2 takes trackInfoTitle and trackInfoText
        // as they stand when it is first shown, and dialog 3 is the spinner shown while tags are
        // read.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows dialog 3 and reads the track's tags off the main thread, when its file is on the
     * device; the result goes to the main thread.
     */
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Resolved on the main thread. It is null when the service is unbound or the cache has no
        // file for the track's URL.
        final String file = audioCache != null && audioCache.hasCachedFile(item.path) ? audioCache.getFilePath(item.path) : null;
        trackInfoLookup = new Thread(new Runnable() {
            @Override
            public void run() {
                // No path, or a path whose file has since gone, leads to ShowTrackInfoTask with
                // the item instead of a tag read.
                if (file == null || !new File(file).exists()) {
                    runOnUiThread(new Audioplayer_1579963341_f38c992146_ShowTrackInfoTask(Audioplayer_1579963341_f38c992146.this, item));
                    return;
                }
                try {
                    final TrackInfo info = TrackInfo.read(file);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Audioplayer_1579963341_f38c992146_TrackInfoListener(Audioplayer_1579963341_f38c992146.this, item).onTrackInfo(info);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // Both checked and runtime failures of the read post the error task, so no
                    // exception leaves the thread.
                    runOnUiThread(new Audioplayer_1579963341_f38c992146_TrackInfoErrorTask(Audioplayer_1579963341_f38c992146.this));
                }
            }
        });
        // The reference is kept so cancelTrackInfoLookup can interrupt this thread.
        trackInfoLookup.start();
    }

    /** Plays a loaded track through AudioService, or shows why the load failed. */
    static void onTrackLoaded(Audioplayer_1579963341_f38c992146 activity, AudioItem item, TrackLoadResult result) {
        // A non-null path means the track can play now; the path and the item's title become
        // PLAY's extras.
        if (result.path != null) {
            activity.startService(new Intent(activity, AudioService.class)
                    .setAction(AudioService.ACTION_PLAY)
                    .putExtra(AudioService.EXTRA_PATH, result.path)
                    .putExtra(AudioService.EXTRA_TITLE, item.title));
        } else {
            // trackLoadError is read only now, so it has to be set before this is called.
            Toast.makeText(activity, activity.trackLoadError, Toast.LENGTH_LONG).show();
        }
    }

    /** Makes dialog 2's text from the track-info fields that are not empty, a line each. */
    static void buildTrackInfoText(Audioplayer_1579963341_f38c992146 activity) {
        // Example: artist "A", empty album and genre, comment "C" and path "/p" give "A\nC\n/p".
        // The newline is added only after the text is non-empty, so there is no leading newline.
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre,
                activity.trackInfoComment, activity.trackInfoPath}) {
            if (!TextUtils.isEmpty(field)) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /** Ends the pending track-info lookup. */
    static void cancelTrackInfoLookup(Audioplayer_1579963341_f38c992146 activity) {
        if (activity.trackInfoLookup != null) {
            activity.trackInfoLookup.interrupt();
            // Nulling the field makes a second call do nothing.
            activity.trackInfoLookup = null;
        }
    }

    /** Drops the previous dialog 2, so that showDialog(2) builds it anew. */
    static void removeTrackInfoDialog(Audioplayer_1579963341_f38c992146 activity) {
        // Without this, showDialog(2) would reuse the cached dialog with the first track's title
        // and text.
        activity.removeDialog(2);
    }
}
