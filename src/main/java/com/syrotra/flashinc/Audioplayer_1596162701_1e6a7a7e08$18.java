package com.syrotra.flashinc;

final class Audioplayer_1596162701_1e6a7a7e08$18
	implements Runnable
{

	final Audioplayer_1596162701_1e6a7a7e08 outer;
	final AudioItem item;

	Audioplayer_1596162701_1e6a7a7e08$18(Audioplayer_1596162701_1e6a7a7e08 audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available. Every info field except title and URL is blanked,
		// so values from an earlier track are not shown.
		outer.removeDialog(3);
		Audioplayer_1596162701_1e6a7a7e08.access$5300(outer);
		Audioplayer_1596162701_1e6a7a7e08.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1596162701_1e6a7a7e08.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
