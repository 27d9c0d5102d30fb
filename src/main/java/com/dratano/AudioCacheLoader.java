/*
 * Loads the audio cache map from a private file in the background, and always answers with exactly
 * one broadcast carrying the file name: LOADED with the map, or ERROR.
 */
package com.dratano;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map back from the app's private file FILENAME and broadcasts LOADED with
 * it, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dratano.extra.FILENAME");
        // The answer carries FILENAME back in both outcomes, so a receiver can tell which file it
        // refers to.
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dratano.extra.FILENAME", fileName);

        // A missing file throws FileNotFoundException, which is an IOException, and an unknown
        // status name makes CacheStatus.valueOf throw IllegalArgumentException; both end in ERROR,
        // and the stream is closed either way.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            resultIntent.putExtra("com.dratano.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            resultIntent.setAction("com.dratano.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | IllegalArgumentException e) {
            resultIntent.setAction("com.dratano.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(resultIntent);
    }
}
