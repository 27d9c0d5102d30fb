package com.dratano;

final class Audio70526$16 implements DownloadCallback.Listener {
    final Audio70526 audio;
    final AudioItem item;

    Audio70526$16(Audio70526 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String result, int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; any other code is dropped with
        // no effect.
        switch (code)
        {
	        case -3:
	        case -1:
	        	audio.lastBadHtml = result;
	        	break;
	        	
        	default:
        		break;
        }
    }
}
