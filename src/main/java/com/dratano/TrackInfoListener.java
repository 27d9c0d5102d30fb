/*
 * Callback that receives a track's info once it has been read.
 */
package com.dratano;

/**
 * Hears a track's info, or null where the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackinfo);
}
