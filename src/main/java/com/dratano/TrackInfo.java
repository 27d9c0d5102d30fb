/*
 * Plain holder for the artist, album and year read from a track.
 */
package com.dratano;

/**
 * What a track's ID3v1 tag tells of it.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
