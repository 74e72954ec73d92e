/*
 * A runnable that shows dialog 2 for an item with no looked-up details, setting only its title and
 * URL and emptying the rest. Unlike the callback path, prepareTrackInfoDialog runs before the
 * fields are set.
 */
package com.syrotra.flashinc;

final class Audioplayer_1596162701_1e6a7a7e08$18
	implements Runnable
{

	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1596162701_1e6a7a7e08$18(Audioplayer audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
