/*
 * Keeps a current AudioCacheMap of download items and runs four helper services through local
 * broadcasts. FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader store and read
 * maps, and AudioCacheUpdater records downloads that finish for a cache file other than the
 * current one. Client calls and start actions change the current map. Its status listener stamps
 * lastChangeTime and rebroadcasts each change. When the foreground count of running downloads
 * drops to zero, or the service is destroyed, the map is saved if it changed after the last
 * completed save. Maps are kept in a static name-to-map registry, and each map is registered
 * before the saver is handed only its file name. Saver, loader and updater results are matched to
 * the request in flight through savingFileName, loadingFileName and pendingUrls.
 */
package com.dallarix.remix.mantul;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both binding clients, through onBind and the AudioCache methods, and start intents,
 * through onStartCommand. Every item operation goes to currentCache, so a client always sees the
 * map of currentFileName.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Static, so it outlives any one service instance. It stays null until the first putCache with
     * a non-empty name, and getCache returns null until then. A ConcurrentHashMap lets threads
     * other than the main one read and write entries.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Capacity given to every AudioCacheMap this class creates: the initial field value, the map
     * in onCreate and each new map in switchToFile.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Null or empty names are ignored. A null cache removes the entry for the name, so
     * putCache("a", null) unregisters "a". The registry is created on first use even when the call
     * only removes.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) { caches = new ConcurrentHashMap<>(); }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Writes the boolean "notfound_" + fileName into the private preferences file
     * "AudioCacheService". mergeAndDelete reads the same key and skips a load request for that
     * name. apply() writes to disk in the background and does not report failures.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the file that currentCache belongs to. It starts empty, meaning none was chosen yet,
     * and setCurrentFile then carries the in-memory items into the first named file. The loader's
     * normal LOADED result is applied only when its name equals this field.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaver refuses a second save with the same name, and the
     * saver receiver ignores results carrying any other name. It is reset to "" when that save
     * ends and when the saver receiver is registered or unregistered.
     */
    private String savingFileName;
    /**
     * Time when the save in flight was started. It is copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long savingStartTime;
    /**
     * Start time of the last completed save. isChanged compares lastChangeTime against it.
     */
    private long lastSaveTime;
    /**
     * Name of the load in flight. startLoader refuses to start the same name twice while it is
     * set. It is cleared by a normal LOADED for the current file, by CANCELLED and by error
     * results.
     */
    private String loadingFileName;
    /**
     * Name of a load waiting for the current save. Each saver outcome starts the loader for it
     * when it is non-empty and then clears it.
     */
    private String pendingFileName = "";

    /**
     * Number of downloads this service started under the foreground notification. Each end event
     * for a pending or current download decrements it. At zero or below it is clamped to zero, the
     * map is saved if changed, and the service leaves the foreground.
     */
    private int foregroundCount;
    /**
     * URLs of downloads this service is waiting on. It is created on first add and set back to
     * null when the last URL is removed, so isPending must handle null.
     */
    private Set<String> pendingUrls;

    /**
     * System notification service, fetched in onCreate. It is used to update the progress
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so text and progress set for one update stay in the builder
     * until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The counter is raised before startForeground. Every call uses the same notification id, so
     * further downloads replace the single notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate on Android O and
     * later. Ongoing, silent after the first alert, and without a timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {

            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;

        }
        return this.notificationBuilder;
    }

    /**
     * Saves currentCache under the given name, whichever file the map was loaded from. startSaver
     * ignores a null or empty name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Makes fileName current. If no map is registered for it, a new map is registered and a load
     * is started, and the loaded items arrive later through the loader receiver. A registered map
     * gets this instance's listeners so its events reach this service. With mergeWithCurrent, the
     * previous map's items are merged into the new or registered map first.
     */
    private void switchToFile(String fileName, boolean mergeWithCurrent) {
        // A registered map means the file was already loaded or created in this process, possibly
        // by an earlier instance, since the registry is static.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            AudioCacheMap previous = currentCache;
            // New maps start empty, and the loader fills the file's items in later.
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            // Carries the old file's items into the new file when merging was asked for, before
            // the load starts.
            if (mergeWithCurrent && previous != null) { currentCache.merge(previous); }
            currentCache.statusListener = cacheListener;
            // Registered before the load starts. When LOADED arrives for this name, switchToFile
            // then finds this map in the registry instead of creating another one.
            putCache(fileName, this.currentCache);
            // startLoader ignores the request if a load of the same name is already running.
            startLoader(fileName);
        } else {
            // A registered map may still carry listeners of an earlier service instance.
            // Reattaching them routes its deletion and status events to this instance.
            cache.mapListener = mapListener;
            cache.statusListener = cacheListener;

            // The identity check prevents merging a map into itself. That case happens when LOADED
            // arrives for the map this method just registered and made current.
            if (mergeWithCurrent && currentCache != null && cache != currentCache) {    // merge the current cache
                cache.merge(currentCache);
            }

            currentCache = cache;
        }

        // Set in both branches, so the loader receiver's currentFileName check matches the file
        // whose map is now current.
        currentFileName = fileName;
    }

    /**
     * Adding a URL that is already present changes nothing.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) { this.pendingUrls = new ArraySet<>(); }
        this.pendingUrls.add(url);
    }

    /**
     * Every event this class sends or receives goes through this process-local manager. It is
     * assigned in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each of the four receivers is registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set by every status change and by successful loads. A value greater than lastSaveTime means
     * there is unsaved work.
     */
    private long lastChangeTime;
    /**
     * True when a status change is newer than the start of the last completed save. lastSaveTime
     * takes the start time when SAVED arrives, so a change made during the save still counts.
     */
    private boolean isChanged() { return this.lastChangeTime > this.lastSaveTime; }

    /**
     * Example: a save started at 900 reports SAVED, so lastSaveTime becomes 900. A change stamped
     * 1000 while it ran still makes isChanged true, and this call saves again. startSaver itself
     * skips the call while a save of the same name is in flight.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Tells clients that no download is needed because the file at toPath already exists. It
     * carries the same FROM_URI and TO_PATH extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheBroadcast = new Intent();
        alreadyInCacheBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheBroadcast.putExtra("com.dallarix.remix.mantul.extra.FROM_URI", fromUri);
        alreadyInCacheBroadcast.putExtra("com.dallarix.remix.mantul.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(alreadyInCacheBroadcast);
    }

    /**
     * Sent for a finished download of the current map, and for every SAVED result from the
     * updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedBroadcast = new Intent();
        downloadedBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.DOWNLOADED");
        downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedBroadcast.putExtra("com.dallarix.remix.mantul.extra.FROM_URI", fromUri);
        downloadedBroadcast.putExtra("com.dallarix.remix.mantul.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadedBroadcast);
    }

    /**
     * Sent after a cached file was removed from disk, either by deleteCachedFile or by the map
     * reporting a successful deletion.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedBroadcast = new Intent();
        deletedBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.DELETED");
        deletedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deletedBroadcast.putExtra("com.dallarix.remix.mantul.extra.FROM_URI", fromUri);
        deletedBroadcast.putExtra("com.dallarix.remix.mantul.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(deletedBroadcast);
    }

    /**
     * Reports a completed load, or a completed merge-and-delete, under the loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.dallarix.remix.mantul.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(loadedBroadcast);
    }

    /**
     * Reports that a save was cancelled. Only the saver receiver calls it.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra("com.dallarix.remix.mantul.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(cancelledBroadcast);
    }

    /**
     * Error without a message. FILE is set to an empty string so receivers can read the extra
     * without a null check.
     */
    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.dallarix.remix.mantul.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Error naming the affected key or file and a readable message. Used for download failures
     * that carry a message and for failed deletions.
     */
    final void broadcastError(String fileName, String errorMessage) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra( "com.dallarix.remix.mantul.extra.ERROR_MESSAGE", errorMessage );
        errorBroadcast.putExtra( "com.dallarix.remix.mantul.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Given to every map this class creates or makes current. A deletion done by the map becomes
     * DELETED on success, or an ERROR whose message names the path on failure.
     */
    final private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(final String fromUri, final String toPath, boolean isSuccessful) {
            if (isSuccessful) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Current cache, used by clients through the service methods.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * When non-null, it is called after the STATUS_CHANGE broadcast for each change of the current
     * map.
     */
    private AudioCache.StatusListener clientListener;

    /**
     * Attached to the current map. Each change stamps lastChangeTime, which isChanged and the save
     * logic use, broadcasts STATUS_CHANGE with the state's enum name under STATUS and the key
     * under FILE, and then notifies clientListener.
     */
    private AudioCache.StatusListener cacheListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusChangeBroadcast = new Intent();
            statusChangeBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangeBroadcast.putExtra("com.dallarix.remix.mantul.extra.STATUS", status.name());
            statusChangeBroadcast.putExtra("com.dallarix.remix.mantul.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusChangeBroadcast);

            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Receives the downloader's five broadcasts. An event is applied when it belongs to the
     * current cache file, or when its URL is already an item of the current map. DOWNLOADED also
     * hands events for other files to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the AUDIO_CACHE_FILENAME that download() put into its
            // intent. A download started before a file switch therefore no longer counts as
            // current.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.dallarix.remix.mantul.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (isCurrent || currentCache.isCached(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dallarix.remix.mantul.extra.TO_PATH");

                        currentCache.setItemState(fromUri, CacheItem.DownloadState.DOWNLOADING);

                        // Marks the URL pending, so its end event releases a foreground slot even
                        // after a switch to another file.
                        addPendingUrl(fromUri);

                        Intent downloadingBroadcast = new Intent();
                        downloadingBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.DOWNLOADING");
                        downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingBroadcast.putExtra("com.dallarix.remix.mantul.extra.FROM_URI", fromUri);
                        downloadingBroadcast.putExtra("com.dallarix.remix.mantul.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingBroadcast);
                    }
                }
            }

            if ( "com.dallarix.remix.mantul.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (isCurrent || currentCache.isCached(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dallarix.remix.mantul.extra.TO_PATH");

                        // Add to cache
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemState(fromUri, CacheItem.DownloadState.DOWNLOADED);

                        // The downloader echoes back the AUTOPLAY flag and the PendingIntent given
                        // to download(). A cancelled PendingIntent is dropped silently, and the
                        // rest of the handling still runs.
                        if (intent.getBooleanExtra("com.dallarix.remix.mantul.extra.AUTOPLAY", false)) {
                            PendingIntent play = intent.getParcelableExtra("com.dallarix.remix.mantul.extra.AUTOPLAY_INTENT");
                            if (play != null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Computed before the URL leaves pendingUrls, because isPending would be
                        // false once the URL is removed.
                        boolean releaseService = isCurrent || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads give a count of 2. The first end event leaves 1,
                        // so the notification stays. The second leaves 0, so the service saves the
                        // map if changed and stopForeground(true) removes the notification.
                        if (releaseService) {
                            foregroundCount--;
                            if (foregroundCount<=0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Download belongs to another cache file: update that file in the background
                    if (!isCurrent) {
                        // When the URL is also an item of the current map, both branches run: the
                        // current map is updated above, and the updater still records the download
                        // in the other file.
                        final String toPath = intent.getStringExtra("com.dallarix.remix.mantul.extra.TO_PATH");

                        // fileName is non-empty here only when the download was started for
                        // another cache file. Without all three values the updater is not started.
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            // The broadcast's extras are copied first, including the autoplay flag
                            // and intent. The file name, KEY and PATH are then set explicitly.
                            Intent updaterIntent = new Intent( "com.dallarix.remix.mantul.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null ) { updaterIntent.putExtras( intent.getExtras() ); }
                            updaterIntent.putExtra("com.dallarix.remix.mantul.extra.AUDIO_CACHE_FILENAME", fileName);

                            updaterIntent.putExtra( "com.dallarix.remix.mantul.extra.KEY", fromUri);
                            updaterIntent.putExtra( "com.dallarix.remix.mantul.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before. The updater reports back through
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            }

            // Progress changes no item state. It only updates the notification, whose id is the
            // foreground one.
            if ( "com.dallarix.remix.mantul.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (isCurrent || currentCache.isCached(fromUri)) {
                        // Missing extras default to 0.
                        long progress = intent.getLongExtra("com.dallarix.remix.mantul.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dallarix.remix.mantul.extra.TOTAL_BYTES", 0);

                        // Shows only the last path segment. "/a/b/song.mp3" gives "song.mp3",
                        // "C:\x\t.mp3" gives "t.mp3" because '/' is absent, and "t.mp3" stays as
                        // it is. A null path shows an empty text.
                        String shownName = "";

                        String toPath = intent.getStringExtra("com.dallarix.remix.mantul.extra.TO_PATH");
                        if (toPath != null) {
                            shownName = toPath;
                            int lastPos = shownName.lastIndexOf('/');
                            if (lastPos<0) { lastPos = shownName.lastIndexOf('\\'); }

                            if (lastPos>=0) { shownName = shownName.substring(lastPos+1); }
                        }

                        // Byte counts are cast to int for setProgress. With max and progress both
                        // 0 and determinate mode, the platform shows no bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress((int)total, (int)progress,false)
                                .build();

                        // Uses the same id as startForeground, so the ongoing download
                        // notification is updated instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED. Unlike DOWNLOADED, it removes the URL from pendingUrls
            // only when this service releases a foreground slot for it.
            if ( "com.dallarix.remix.mantul.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (isCurrent || currentCache.isCached(fromUri)) {
                        currentCache.setItemState(fromUri, CacheItem.DownloadState.CANCELLED);

                        // A cancelled download of another file that this service did not mark
                        // pending releases no slot.
                        boolean releaseService = isCurrent || isPending(fromUri);

                        if (releaseService) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }

                            foregroundCount--;
                            if (foregroundCount<=0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item ERROR and relays the downloader's message when there is one.
            // Otherwise it sends the generic error.
            if ( "com.dallarix.remix.mantul.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
                if (fromUri != null && fromUri.length()>0) {
                    if (isCurrent || currentCache.isCached(fromUri)) {
                        currentCache.setItemState(fromUri, CacheItem.DownloadState.ERROR);

                        String errorMessage = intent.getStringExtra("com.dallarix.remix.mantul.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Released on the same terms as CANCELLED: the download is for the current
                        // file, or its URL is pending.
                        boolean releaseService = isCurrent || isPending(fromUri);

                        if (releaseService) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) { pendingUrls = null; }
                            }

                            foregroundCount--;
                            if (foregroundCount<=0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR results, but only for the save named by
     * savingFileName. Each outcome clears savingFileName, so the next save of that name can start,
     * and then starts a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dallarix.remix.mantul.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The start time is used, not the time of arrival. Changes made while the save
                    // ran then still count as unsaved in isChanged.
                    lastSaveTime = savingStartTime;

                    Intent completeBroadcast = new Intent();
                    completeBroadcast.setAction("com.dallarix.remix.mantul.AudioCache.broadcast.SAVED");
                    completeBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    completeBroadcast.putExtra("com.dallarix.remix.mantul.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(completeBroadcast);

                    savingFileName = "";

                    // Loads wait for the end of a save, so the loader never starts while the saver
                    // still works on the map.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.dallarix.remix.mantul.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.dallarix.remix.mantul.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, for a null cache, or while a save of the same name is
     * in flight. A save of a different name starts and replaces savingFileName, so results of the
     * earlier save are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName)) { return; }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the file name, so the map is registered under that name
            // before the saver is started.
            putCache(fileName, cache);

            intent.putExtra("com.dallarix.remix.mantul.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so any change stamped later is newer than the
            // eventual lastSaveTime.
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Receives the updater's results for downloads that finished while another cache file was
     * current. SAVED sends autoplay and always broadcasts DOWNLOADED, but only URLs in pendingUrls
     * release a foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ( "com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.KEY");
                if (fromUri != null && fromUri.length()>0) {
                    final String toPath = intent.getStringExtra("com.dallarix.remix.mantul.extra.PATH");

                    if (intent.getBooleanExtra("com.dallarix.remix.mantul.extra.AUTOPLAY", false)) {
                        PendingIntent play = intent.getParcelableExtra("com.dallarix.remix.mantul.extra.AUTOPLAY_INTENT");
                        if (play != null) {
                            try {
                                play.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // Only downloads started or seen by this service are in pendingUrls, and only
                    // they hold a foreground slot to release.
                    boolean releaseService = isPending(fromUri);

                    if (releaseService)  {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount<=0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // let clients know about the updated file
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ( "com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update releases the slot of a pending URL. It sends no broadcast.
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.KEY");
                if (fromUri != null && fromUri.length()>0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }

                        foregroundCount--;
                        if (foregroundCount<=0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ( "com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                // An update error releases the slot of a pending URL. It sends no error broadcast.
                String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.KEY");
                if (fromUri != null && fromUri.length()>0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }

                        foregroundCount--;
                        if (foregroundCount<=0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Ignores a null or empty name and a name already loading. The loader is started as a plain
     * service, without the foreground notification. Starting a name that was waiting in
     * pendingFileName clears it there.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.dallarix.remix.mantul.extra.FILENAME", fileName);
            loadingFileName = fileName;

            startService(intent);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }


    /**
     * Handles the loader's results in two modes. Results flagged MERGE_AND_DELETE come from
     * mergeAndDelete; the others come from startLoader and are matched against loadingFileName or
     * currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dallarix.remix.mantul.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // Merge mode folds a loaded older file into the current one. The current map's
                    // items are merged into the loaded map, which becomes current and is
                    // registered under currentFileName. The old file is then deleted, marked not
                    // found and dropped from the registry.
                    if (intent.getBooleanExtra("com.dallarix.remix.mantul.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Switch to cached file
                            AudioCacheMap oldCache = AudioCacheService.getCache(fileName);

                            // When nothing is registered under the loaded name, nothing changes
                            // and no LOADED broadcast is sent.
                            if (oldCache != null) {
                                if (oldCache != null) {
                                    oldCache.mapListener = mapListener;
                                    oldCache.statusListener = cacheListener;

                                    if (oldCache != currentCache && currentCache != null) {
                                        oldCache.merge(currentCache);
                                    }

                                    currentCache = oldCache;

                                    // Store the merged cache under the current file name
                                    AudioCacheService.putCache(currentFileName, currentCache);
                                }

                                // Delete the old cache file
                                File file = getFileStreamPath(fileName);
                                // The file lives in the app's private files directory, where
                                // getFileStreamPath resolves the name.
                                final String path = file.getAbsolutePath();

                                // Deletion runs asynchronously and its result is ignored. The name
                                // is marked not found below either way.
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // nothing to do
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }

                                // Keeps later mergeAndDelete calls for this name from starting the
                                // loader again.
                                markNotFound(AudioCacheService.this, fileName);

                                // Drops the old name's registry entry, so the merged map is
                                // reachable only under currentFileName.
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }

                                success = true;
                            }

                        }

                        // Stamping the change makes isChanged true, so the next saveIfChanged
                        // writes the merged map under currentFileName.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded( fileName );
                        }
                    } else
                    if (fileName.equals(currentFileName)) {
                        // The loaded map is normally the one switchToFile registered earlier, so
                        // the registered branch runs. Merging copies items added in memory during
                        // the load into it when it is not already current.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Loaded items count as unsaved changes, so the next saveIfChanged writes
                        // the current map.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded( fileName );

                        // Cleared only here and in the failure branches. A normal LOADED for a
                        // name that is no longer current is ignored and leaves it set.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dallarix.remix.mantul.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load named by loadingFileName is reported, and clearing the name lets
                // it be requested again.
                String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled( fileName );

                    loadingFileName = "";
                }
            }
            else if ( "com.dallarix.remix.mantul.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                // In merge mode a missing file is only marked not found, so mergeAndDelete stops
                // asking for it. A normal load reports a generic error if it is the load in
                // flight.
                String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");

                if (intent.getBooleanExtra("com.dallarix.remix.mantul.extra.MERGE_AND_DELETE", false)) {
                    markNotFound( AudioCacheService.this, fileName );
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.dallarix.remix.mantul.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                // Merge-mode errors are dropped without a broadcast. Normal errors are reported
                // only for the load in flight.
                String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");

                if (!intent.getBooleanExtra("com.dallarix.remix.mantul.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Return the binder used for accessing this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Everything below must run before any receiver or broadcast helper is used, since they
        // all rely on localBroadcastManager.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from Android O. Low importance, hidden on the lock
        // screen, and without badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            this.notificationManager.createNotificationChannel(notificationChannel);

        }

        // When the field holds null or the EMPTY constant, a fresh map is created, so the listener
        // below is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }

        // From here on, each status change of the current map reaches cacheListener.
        currentCache.statusListener = cacheListener;

        if (downloaderReceiver == null) {  // do not overwrite an existing instance
            IntentFilter downloaderIntentFilter = new IntentFilter("com.dallarix.remix.mantul.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.dallarix.remix.mantul.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.dallarix.remix.mantul.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.dallarix.remix.mantul.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.dallarix.remix.mantul.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) { localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter); }
        }

        if (saverReceiver == null) {  // do not overwrite an existing instance
            IntentFilter saverIntentFilter = new IntentFilter("com.dallarix.remix.mantul.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.dallarix.remix.mantul.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.dallarix.remix.mantul.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            // Clearing savingFileName with the registration keeps startSaver from refusing a name
            // left over from before.
            if (saverReceiver != null) { localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter); savingFileName = ""; }
        }

        if (loaderReceiver == null) {  // do not overwrite an existing instance
            IntentFilter loaderIntentFilter = new IntentFilter("com.dallarix.remix.mantul.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.dallarix.remix.mantul.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.dallarix.remix.mantul.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.dallarix.remix.mantul.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            // Clearing loadingFileName with the registration keeps startLoader from refusing a
            // name left over from before.
            if (loaderReceiver != null) { localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter); loadingFileName = ""; }
        }

        if (updaterReceiver == null) {  // do not overwrite an existing instance
            IntentFilter updaterIntentFilter = new IntentFilter("com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) { localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter); }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only start the service.
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.dallarix.remix.mantul.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dallarix.remix.mantul.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFileName. If that is empty too, the
            // save is skipped inside startSaver.
            String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // Saves unconditionally unless ONLY_IF_CHANGED is true. With it, the save runs only
            // when isChanged reports unsaved changes.
            if (!intent.getBooleanExtra( "com.dallarix.remix.mantul.extra.ONLY_IF_CHANGED", false ) || isChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dallarix.remix.mantul.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to currentFileName as SAVE_CACHE.
            String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            startLoader(fileName);

        } else if (action.equals("com.dallarix.remix.mantul.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dallarix.remix.mantul.AudioCache.action.DOWNLOAD")) {
            // Reads the URL, overwrite and autoplay flags and the optional PendingIntent, then
            // calls the same download method that bound clients use.
            String url = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dallarix.remix.mantul.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dallarix.remix.mantul.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dallarix.remix.mantul.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dallarix.remix.mantul.AudioCache.action.DELETE")) {
            // Deletes the cached file for the URL through deleteCachedFile. Its result is not used
            // here.
            String url = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * All clients have unbound with unbindService()
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Called when The service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first. Clearing savingFileName on the way lets the final
        // saveIfChanged start even while a save of the same name was in flight. The saver's reply
        // then reaches no receiver.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only when changes are newer than the last completed save.
        saveIfChanged();

        // The map stays in the static registry after this instance is gone. Removing the listeners
        // stops it from calling back into a destroyed service until switchToFile reattaches new
        // ones.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.mapListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each item setter forwards to currentCache and does nothing when it is null, as after
     * onDestroy. Status changes it causes reach cacheListener.
     */
    @Override
    public final void setItemProgress(String key, int checksum) {
        if (currentCache != null) {
            currentCache.setItemProgress(key, checksum);
        }
    }

    @Override
    public final void setItemProgressState(String key, int checksum, CacheItem.DownloadState status) {
        if (currentCache != null) {
            currentCache.setItemProgressState(key, checksum, status);
        }
    }

    @Override
    public final void setItemState( String key, CacheItem.DownloadState state ) {
        if (currentCache != null) {
            currentCache.setItemState(key, state);
        }
    }

    @Override
    public final void setItemFlag( String key, boolean flag ) {
        if (currentCache != null) {
            currentCache.setItemFlag(key, flag);
        }
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending reports success without starting a second download or taking
        // another foreground slot.
        if (isPending(fromUri)) { return true; }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item whose file still exists on disk is marked READY and
            // reported ALREADY_IN_CACHE instead of being downloaded. If the file is gone, the
            // method falls through to a new download.
            if (!overwrite && currentCache.hasCachedFile(fromUri)) {
                final String filePath = currentCache.getFilePath(fromUri);

                boolean fileExists = false;

                if (new File(filePath).exists()) {
                    fileExists = true;
                }

                if (fileExists) {
                    // Mark the item as ready
                    currentCache.setItemState(fromUri, CacheItem.DownloadState.READY);

                    // Let clients know that the file is already available in cache
                    broadcastAlreadyInCache(fromUri, filePath);

                    return true;
                }

            }

            // Without a connection, the method returns false and leaves the item state unchanged.
            if (NetworkUtils.isConnected()) {
                currentCache.setItemState(fromUri, CacheItem.DownloadState.QUEUED);

                // The cache directory is created on each request, so the downloader can write into
                // it.
                new File(currentCache.getCachePath()).mkdirs();  // make sure the dir is there

                // A new target path is created and stored on the item before the downloader is
                // started. The intent reads it back from the map.
                String toPath = currentCache.createFilePath(fromUri);
                currentCache.setFilePath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.FROM_URI", fromUri );
                downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.TO_PATH", currentCache.getFilePath(fromUri) );

                downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.ACCEPT_HEADER", "audio/*" );
                downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.AUTOPLAY", autoplay );

                // Echoed back in every downloader broadcast, where it becomes isCurrent in
                // FileDownloaderReceiver.
                downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.AUDIO_CACHE_FILENAME", currentFileName );   // to notify the AudioCache of the file in cache
                downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.TIMESTAMP", System.currentTimeMillis() );

                if (autoplayIntent != null) {
                    downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra( "com.dallarix.remix.mantul.extra.OVERWRITE", false );

                // text/html is listed as a type the downloader is told not to accept for this
                // audio download.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra( "com.dallarix.remix.mantul.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );

                // Only a queued download takes a foreground slot, which its end event releases.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The foreground notification is started before the downloader, and the URL is
                // marked pending after it. DOWNLOADING also marks it pending.
                startService(downloadIntent);
                addPendingUrl(fromUri);

                return true;
            }
        }

        // Download could not be started
        return false;
    }

    /**
     * A plain download without overwrite or autoplay.
     */
    @Override
    public final boolean downloadFile(String fromUri) { return download( fromUri, false, false, null ); }


    @Override
    public final void cancelDownload( String fromUri ) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.DownloadState status;
            if ((status=currentCache.getItemState(fromUri))==CacheItem.DownloadState.QUEUED || status== CacheItem.DownloadState.DOWNLOADING) {
                Intent intent = new Intent("com.dallarix.remix.mantul.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dallarix.remix.mantul.extra.FROM_URI", fromUri);
                intent.putExtra("com.dallarix.remix.mantul.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dallarix.remix.mantul.extra.AUDIO_CACHE_FILENAME", currentFileName);   // to notify the AudioCache of the file in cache

                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile( String fromUri ) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            if (NetworkUtils.isConnected()) {
                if (currentCache.hasCachedFile(fromUri)) {
                    final String path = currentCache.getFilePath(fromUri);
                    if (path != null && path.length()>0) {
                        File file = new File(path);

                        if (file.exists()) {
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        currentCache.setItemFlag( fromUri, false );
                                        currentCache.setItemState(fromUri, CacheItem.DownloadState.READY);

                                        broadcastDeleted( fromUri, path );
                                    } else {
                                        broadcastError( fromUri, getString(R.string.unable_to_delete_file, path) );
                                    }
                                }
                            });
                            fileDeleteTask.execute(path);
                        } else {
                            currentCache.setItemFlag(fromUri, false);
                            currentCache.setItemState(fromUri, CacheItem.DownloadState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getCacheItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isCached( String key ) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean hasCachedFile( String key ) {
        if (currentCache != null) {
            return currentCache.hasCachedFile(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath( String key ) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getPartialPath( String key ) {
        if (currentCache != null) {
            return currentCache.getPartialPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getCachePath();
        } else {
            return "";
        }
    }

    final boolean isPending( String key ) {
        // Safe for a null key and for a null set, which means nothing is pending.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    @Override
    public final void mergeAndDelete( String fileName ) {
        boolean notfound = false;
        if (fileName.length() > 0) {
            if (fileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    notfound = settings.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notfound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.dallarix.remix.mantul.extra.FILENAME", fileName);
                    intent.putExtra("com.dallarix.remix.mantul.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final void setCurrentFile( String fileName ) {
        if (fileName.length() > 0) {
            if (currentCache == null) {
                // switch without merging
            } else {
                if (fileName.equals(currentFileName)) { return; }
                if (currentFileName == null || currentFileName.length() <= 0) {    // use whatever is in memory
                    switchToFile(fileName, true);
                    return;
                } else {
                    // save the current cache before switching
                    putCache(currentFileName, currentCache);
                    saveCache(currentFileName);
                }
            }

            switchToFile(fileName, false);
        }
    }
}
