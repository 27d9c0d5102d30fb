/*
 * Saves an audio cache map handed over in an intent to a private file in the background, then
 * broadcasts SAVED or ERROR with the file name, so the sender can match the answer.
 */
package com.dratano;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map in AUDIO_CACHE to the app's private file FILENAME and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dratano.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.dratano.extra.AUDIO_CACHE");
        // Starts as ERROR and changes to SAVED only once write has returned.
        String result = "com.dratano.AudioCacheSaver.broadcast.ERROR";

        // MODE_PRIVATE replaces any earlier contents of the file; the stream is closed when the
        // block ends.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            cache.write(out);
            result = "com.dratano.AudioCacheSaver.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.dratano.extra.FILENAME", fileName);
        sendBroadcast(resultIntent);
    }
}
