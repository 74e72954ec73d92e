/*
 * A track-info listener bound to one AudioItem that passes results to the Audioplayer. It stores
 * an error message only for refused or unreadable errors; every other error code is ignored.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162701_1e6a7a7e08$16 implements TrackInfoTask.TrackInfoListener {

	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1596162701_1e6a7a7e08$16(Audioplayer audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(MediaResult mediaresult)
	{
		outer.onMediaResult(item, mediaresult);
		return;
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// The nested checks return early unless the code is ERROR_REFUSED or ERROR_UNREADABLE, so
		// only those two codes set trackInfoError.
		if(errorCode != TrackInfoTask.ERROR_REFUSED)
			if(errorCode != TrackInfoTask.ERROR_UNREADABLE)
				return;
		outer.trackInfoError = message;
		return;
	}
}
