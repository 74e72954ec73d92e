/*
 * Listener bound to one AudioItem that forwards a track-info result to the player and stores the
 * message of selected error codes on it.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162753_dd1100a1c5$16 implements TrackInfoTask.TrackInfoListener {
    final Audioplayer outer;
    final AudioItem audioItem;

    Audioplayer_1596162753_dd1100a1c5$16(Audioplayer outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        // Passes along the item captured at construction, so the player knows which item the
        // result belongs to.
        this.outer.onMediaResult(this.audioItem, mediaResult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 record the message; every other code is ignored.
        if (errorCode == TrackInfoTask.ERROR_REFUSED || errorCode == TrackInfoTask.ERROR_UNREADABLE) {
            // Overwrites any earlier message; no other code here reads trackInfoError.
            this.outer.trackInfoError = message;
        }
    }
}
