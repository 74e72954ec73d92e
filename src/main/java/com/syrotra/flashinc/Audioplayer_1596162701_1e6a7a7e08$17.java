/*
 * A callback that closes dialog 3, ends the pending request and fills the Audioplayer's info
 * fields. The item's title and URL are always used, with artist, album and genre taken from the
 * TrackInfo. It then prepares and shows dialog 2.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162701_1e6a7a7e08$17 implements TrackInfoCallback
{

	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1596162701_1e6a7a7e08$17(Audioplayer audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.infoTitle = item.title;
		// A null TrackInfo blanks artist, album and genre, so the dialog does not keep values left
		// from a previous item.
		if(trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
