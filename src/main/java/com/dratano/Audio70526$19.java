package com.dratano;

import android.widget.Toast;

final class Audio70526$19 implements Runnable {
    final Audio70526 audio;

    Audio70526$19(Audio70526 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before the long toast is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
