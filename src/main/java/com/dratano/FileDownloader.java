/*
 * Handles one download request at a time on the IntentService worker thread. It opens FROM_URI and
 * rejects an error status or a listed MIME type. It then streams the body into TO_PATH.part and
 * renames that over TO_PATH only once the body is whole, so TO_PATH never holds a partial
 * download. Every outcome is sent as a broadcast carrying FROM_URI, so a receiver can tell
 * downloads apart. onDestroy, on the main thread, sets a flag that the copy loop checks between
 * buffers.
 */
package com.dratano;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, through a partial file beside it, and reports by the
 * DOWNLOADING, DOWNLOADED, ERROR and CANCELLED broadcasts. A download still running when the
 * service is destroyed is cancelled.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while the copy loop reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.dratano.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dratano.extra.TO_PATH");
        // Only passed through to the DOWNLOADED broadcast; the download itself does not use it.
        boolean autoplay = intent.getBooleanExtra("com.dratano.extra.AUTOPLAY", false);
        File target = new File(toPath);

        // Without OVERWRITE, a file already at TO_PATH is taken as the download.
        if (target.exists() && !intent.getBooleanExtra("com.dratano.extra.OVERWRITE", false)) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // The same name that AudioCacheMap.getPartialPath gives when TO_PATH came from
        // generatePath.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // ACCEPT_HEADER is sent exactly as it is given.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dratano.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 400) {
                // For example, a 404 becomes "HTTP 404" followed by the server's reason phrase,
                // and reaches the ERROR broadcast as ERROR_MESSAGE.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dratano.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg", which is compared against each
                // listed type ignoring case. With no list or no content type, nothing is rejected.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }

            // Sent only after the status and type checks pass, just before any bytes are read.
            Intent downloading = broadcast("com.dratano.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloading.putExtra("com.dratano.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    // Checked once per buffer of up to 8192 bytes, so a cancel takes effect within
                    // one read; the try block closes the partial file before it is deleted below.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            }
            if (cancelled) {
                partial.delete();
                sendBroadcast(broadcast("com.dratano.FileDownloader.broadcast.CANCELLED", fromUri));
                return;
            }
            // Clears the way for renameTo, which may fail while the target exists; when there is
            // no target, delete just returns false.
            target.delete();
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to move " + partial + " to " + target);
            }
            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            // An error or a cancel deletes only the partial file, so an older file at TO_PATH
            // survives.
            partial.delete();
            Intent error = broadcast("com.dratano.FileDownloader.broadcast.ERROR", fromUri);
            error.putExtra("com.dratano.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Used both for a fresh download and for an existing file, so the receiver sees the same
     * extras either way.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = broadcast("com.dratano.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra("com.dratano.extra.TO_PATH", toPath);
        intent.putExtra("com.dratano.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast gets the DEFAULT category and FROM_URI.
     */
    private static Intent broadcast(String action, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratano.extra.FROM_URI", fromUri);
        return intent;
    }
}
