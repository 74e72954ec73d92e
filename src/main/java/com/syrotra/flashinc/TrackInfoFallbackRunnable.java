/*
 * Opens dialog 2 for an item without any tags. It takes down dialog 3, ends the pending request,
 * fills Audioplayer's shared info fields from the item's title and URL with every tag empty, and
 * marks the info shown. This is the same end state TrackInfoDialogCallback reaches when it
 * receives null.
 */
package com.syrotra.flashinc;

/**
 * Fallback when no track info is available. Only the item's title and URL are kept, and the other
 * fields are cleared so nothing from an earlier track shows.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Audioplayer audioplayer;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audioplayer audioplayer,
			AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// dialog 3: getting track info, dialog 2: stream info
		// Shows dialog 2 with only title and path. prepareTrackInfoDialog runs here before the
		// fields are set.
		audioplayer.removeDialog(3);
		audioplayer.finishTrackInfoRequest();
		audioplayer.prepareTrackInfoDialog();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoUrl = item.url;
		audioplayer.updateTrackInfo();
		// trackInfoShown is set before showDialog(2), in the same order TrackInfoDialogCallback
		// uses.
		audioplayer.trackInfoShown = true;
		audioplayer.showDialog(2);
	}
}
