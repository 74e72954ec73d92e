/*
 * Connects a TrackInfoTask to Audioplayer: a result goes to onMediaResult together with the item,
 * while an error only records its message in trackInfoError.
 */
package com.syrotra.flashinc;

/**
 * Track-info listener for one AudioItem; results go back to Audioplayer together with the item
 * they were requested for.
 */
final class TrackInfoResultListener implements TrackInfoTask.TrackInfoListener
{
	final Audioplayer audioplayer;
	final AudioItem item;

	TrackInfoResultListener(Audioplayer audioplayer,
			AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result)
	{
		audioplayer.onMediaResult(item, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// only these error codes keep their message for display
		if ((errorCode == TrackInfoTask.ERROR_REFUSED) || (errorCode == TrackInfoTask.ERROR_UNREADABLE))
		{
			// TrackInfoTask sets only these two codes, so every reported message is kept; the
			// onResult(null) that follows still reaches onMediaResult.
			audioplayer.trackInfoError = message;
		}
	}
}
