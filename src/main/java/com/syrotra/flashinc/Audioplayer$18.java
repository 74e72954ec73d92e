package com.syrotra.flashinc;

/**
 * Fallback when no track info is available. Only the item's title and URL are kept, and the other
 * fields are cleared so nothing from an earlier track shows.
 */
final class Audioplayer$18 implements Runnable
{
	final Audioplayer audioplayer;
	final AudioItem item;

	Audioplayer$18(Audioplayer audioplayer,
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
		audioplayer.removeDialog(3);
		Audioplayer.access$5300(audioplayer);
		Audioplayer.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoUrl = item.url;
		Audioplayer.access$5100(audioplayer);
		audioplayer.hasStreamInfo = true;
		audioplayer.showDialog(2);
	}	
}
