package com.dratano;

final class Audio70526$18 implements Runnable {
    final Audio70526 audio;
    final AudioItem item;

    Audio70526$18(Audio70526 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description; every other
        // field is blanked.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
