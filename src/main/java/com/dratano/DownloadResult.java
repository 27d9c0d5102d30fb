/*
 * Carries a fetched body from DownloadCallback to its listener, with null standing for failure.
 */
package com.dratano;

/**
 * What a DownloadCallback fetched: the body, or null when the fetch failed.
 */
final class DownloadResult {
    final byte[] data;

    DownloadResult(byte[] data) {
        this.data = data;
    }
}
