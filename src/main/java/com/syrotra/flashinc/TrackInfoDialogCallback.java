/*
 * Turns the tags TrackInfoTask delivers into Audioplayer's shared info fields. It takes the title
 * and URL from the item it was made for and the artist, album and genre from the tags, then marks
 * the info as shown and opens dialog 2.
 */
package com.syrotra.flashinc;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audioplayer audioplayer;
	final AudioItem item;

	TrackInfoDialogCallback(Audioplayer audioplayer,
			AudioItem item)
	{
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// dialog 3: getting track info, dialog 2: stream info
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo yields empty artist,
		// album and genre.
		audioplayer.removeDialog(3);
		audioplayer.finishTrackInfoRequest();
		// The title comes from the item and not from the tags, so it is set the same way whether
		// or not tags arrived.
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
		// The comment is always empty here.
		audioplayer.infoComment = "";
		audioplayer.infoUrl = item.url;
		audioplayer.updateTrackInfo();
		// Fields are filled before updateTrackInfo, and dialog 2 is shown last.
		audioplayer.trackInfoShown = true;
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(2);
	}
}
