/*
 * Downloads one URL at a time on the IntentService worker thread. The response is streamed into
 * TO_PATH plus the partial suffix, and that file is renamed to TO_PATH only when the copy
 * completes. A request sends DOWNLOADING, then PROGRESS while copying, then DOWNLOADED, CANCELLED
 * or ERROR, each carrying the request's extras. Cancelling goes through cancelledUris:
 * onStartCommand fills it on the main thread while the worker is still busy with an earlier
 * request.
 */
package com.dallarix.remix.mantul;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, writing to the partial file
 * until the download completes. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * URLs whose download a CANCEL asked to stop. onStartCommand adds them on the main thread, so a
     * running download sees them; the CANCEL itself, handled after the downloads queued before it,
     * removes its URL again.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here, before it joins the queue, because the queue would hold it back
        // until the running download ends.
        if (intent != null && "com.dallarix.remix.mantul.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.dallarix.remix.mantul.extra.FROM_URI");
        if ("com.dallarix.remix.mantul.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (fromUri != null) {
                // Removing the URL keeps this old cancel from stopping a later request for the
                // same URL.
                cancelledUris.remove(fromUri);
            }
            return;
        }
        final String toPath = intent.getStringExtra("com.dallarix.remix.mantul.extra.TO_PATH");
        // The file at TO_PATH appears only through the rename below.
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // Sent before connecting, so a failed connection still produces DOWNLOADING followed
            // by ERROR.
            broadcast("com.dallarix.remix.mantul.FileDownloader.broadcast.DOWNLOADING", intent);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dallarix.remix.mantul.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any final status other than 200, including 206, is an error; its message carries the
            // code, reason and URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.dallarix.remix.mantul.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the list has to hold lower-case types without parameters.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }

            // getContentLength gives -1 when the length is unknown, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, so a cancel stops the copy after at
                // most the 8 KB read already in progress.
                for (int count; !cancelledUris.contains(fromUri) && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most one PROGRESS per 250 ms. lastReport starts at 0, so the first chunk
                    // always reports, but the last bytes may not.
                    if (System.currentTimeMillis() - lastReport >= 250) {
                        lastReport = System.currentTimeMillis();
                        Intent progressBroadcast = new Intent();
                        progressBroadcast.putExtra("com.dallarix.remix.mantul.extra.PROGRESS_BYTES", progress);
                        progressBroadcast.putExtra("com.dallarix.remix.mantul.extra.TOTAL_BYTES", total);
                        progressBroadcast.putExtras(intent);
                        broadcast("com.dallarix.remix.mantul.FileDownloader.broadcast.PROGRESS", progressBroadcast);
                    }
                }
            }

            // Checked again because the loop also ends on cancel; in that case the partial file is
            // deleted instead of renamed.
            if (cancelledUris.contains(fromUri)) {
                partial.delete();
                broadcast("com.dallarix.remix.mantul.FileDownloader.broadcast.CANCELLED", intent);
            } else if (partial.renameTo(new File(toPath))) {
                broadcast("com.dallarix.remix.mantul.FileDownloader.broadcast.DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to move " + partial + " to " + toPath);
            }
        } catch (IOException e) {
            // Any failure, whether status, content type, I/O or rename, deletes the partial file
            // and sends ERROR with the exception text in ERROR_MESSAGE.
            partial.delete();
            Intent errorBroadcast = new Intent(intent);
            errorBroadcast.putExtra("com.dallarix.remix.mantul.extra.ERROR_MESSAGE", e.toString());
            broadcast("com.dallarix.remix.mantul.FileDownloader.broadcast.ERROR", errorBroadcast);
        } finally {
            if (connection != null) {
                // Runs once a connection exists, after success, cancel or error alike.
                connection.disconnect();
            }
        }
    }

    /** Sends a local broadcast of an action with the extras of a request. */
    private void broadcast(String action, Intent extras) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
