package com.syrotra.flashinc;

final class Audioplayer$17 implements ResultListener
{
	final Audioplayer audioplayer;
	final AudioItem item;

	Audioplayer$17(Audioplayer audioplayer,
			AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		// dialog 3: getting track info, dialog 2: stream info
		audioplayer.removeDialog(3);
		Audioplayer.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		// A null trackInfo clears artist, album and genre instead of keeping values from an
		// earlier track.
		if (trackInfo != null)
		{
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoGenre = trackInfo.genre;
		}
		else
		{
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoUrl = item.url;
		Audioplayer.access$5100(audioplayer);
		audioplayer.hasStreamInfo = true;
		Audioplayer.access$5500(audioplayer);
		// Shown last, after hasStreamInfo and every info field are set for this item.
		audioplayer.showDialog(2);
	}	
}
