/*
 * Fetches one URL with HttpURLConnection on a background thread and splits the outcome into either
 * the body bytes or an error code with text. doInBackground records an error in two fields, which
 * onPostExecute reads on the main thread. There the listener gets onError first if there was an
 * error, and then always onDownloadResult. A status of 400 or more, an HTML content type and an
 * IOException are the three error cases.
 */
package com.dratano;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL off the main thread and reports on the main thread: a failure first through
 * onError, then every fetch through exactly one onDownloadResult, whose data is null when it
 * failed.
 */
final class DownloadCallback extends AsyncTask<String, Void, DownloadResult> {
    interface Listener {
        void onDownloadResult(DownloadResult result);

        void onError(String errorText, int code);
    }

    /** The server answered with an HTML page instead of audio. */
    static final int ERROR_HTML = -1;
    /** Any other failure: the text is its message. */
    static final int ERROR_FETCH = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_STATUS = -3;

    private final Listener listener;
    /**
     * Written on the background thread and read in onPostExecute; a code of 0 means no error,
     * since all three error codes are negative.
     */
    private String errorText;
    private int errorCode;

    DownloadCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is fetched; any others are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400) {
                errorCode = ERROR_STATUS;
                InputStream error = connection.getErrorStream();
                // A server that sends no error body gives empty text; the body is decoded as UTF-8
                // whatever charset it declares.
                errorText = error == null ? "" : new String(readBytes(error), "UTF-8");
            } else {
                String contentType = connection.getContentType();
                byte[] data = readBytes(connection.getInputStream());
                // A missing content type counts as audio. "text/html; charset=utf-8" starts with
                // "text/html", so a page that declares a charset is still caught, and its body
                // becomes the error text.
                if (contentType == null || !contentType.startsWith("text/html")) {
                    return new DownloadResult(data);
                }
                errorCode = ERROR_HTML;
                errorText = new String(data, "UTF-8");
            }
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            // The text is the exception's toString: its class name and message.
            errorText = String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached on every error path, so onDownloadResult always gets a result, here with null
        // data.
        return new DownloadResult(null);
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (errorCode != 0) {
            listener.onError(errorText, errorCode);
        }
        listener.onDownloadResult(result);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        // Closes the stream it was given, and holds the whole body in memory.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = stream.read(buffer); read >= 0; read = stream.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }
}
