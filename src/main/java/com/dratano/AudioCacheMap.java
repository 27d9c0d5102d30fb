/*
 * Keeps per-URI download state for the audio cache in insertion order, creates an entry on its
 * first write and reports status changes to one listener. One byte format serves both the private
 * file, through write and read as AudioCacheSaver and AudioCacheLoader use them, and the
 * Parcelable form, which wraps those same bytes. It also turns a URI into a path under the cache
 * folder, plus the partial-file path beside it.
 */
package com.dratano;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI. A setter on a URI with no entry creates it. The map travels in
 * intents as a Parcelable and is saved with write and read back with read.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps the order in which entries were first created, so write emits them in
     * that order and read rebuilds the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not written by write, so a map rebuilt from a file or a parcel starts with no listener.
     */
    private CacheListener listener;

    /**
     * Used by every setter: it fetches the entry or adds a default one, so a setter never fails on
     * an unknown URI.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh default item that is not stored, so reads never add entries,
        // hasItem stays false, and changes made to the returned object are not kept.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's cache folder: Android points java.io.tmpdir at it when the app starts. */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Unlike setStatus, this and the other plain setters do not notify the listener.
        item(fromUri).progress = progress;
    }

    @Override
    public void updateItem(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Progress is set first, so a listener told of the new status already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        item(fromUri).status = status;
        // Notified on every call, even when the status has not changed.
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /** Where the downloader writes the file until it is whole. */
    @Override
    public String getPartialPath(String fromUri) {
        // Matches the TO_PATH + ".part" file that FileDownloader writes when its TO_PATH came from
        // generatePath.
        return generatePath(fromUri) + ".part";
    }

    /** The URI, encoded whole into one file name, so that distinct URIs get distinct paths. */
    @Override
    public String generatePath(String fromUri) {
        // Uri.encode escapes '/', ':' and '%' itself, so no URI can add folders to the path.
        return new File(getCacheDirectory(), Uri.encode(fromUri)).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Format: an int count, then for each entry the URI, the status name, the progress int,
        // the file path and the downloaded flag, in that order; read must match it field for
        // field. writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
        // encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map. A repeated URI reuses the entry from
        // item(), so its later fields win.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader turns into
            // ERROR.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds one byte array in the file format, so the parcel and the file always
        // share one layout.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot throw checked exceptions, so any IOException from write, such
            // as one for an over-long string, becomes an IllegalStateException.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Reads back the byte array written by writeToParcel; no listener is carried
                // across.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
