package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281596$18 implements Runnable {

	final Audio281596 outer;
	final AudioItem item;

	Audio281596$18(Audio281596 audio, AudioItem item) {
		this.outer = audio;
		this.item  = item ;
	}

	@Override
	public final void run() {

		// Fallback with no metadata: only the item's title and description are shown.
		outer.removeDialog(3);

		Audio281596.access$5100(outer);
		// access$5300 runs before the fields are filled here, unlike the metadata callback.
		Audio281596.access$5300(outer);

		outer.trackInfoTitle =  item.title         ;
		outer.trackInfoArtist =                 "" ;
		outer.trackInfoAlbum =                 "";
		outer.trackInfoYear =                 "";
		outer.trackInfoShoutcast =             "";
		outer.trackInfoDescription =   item.description;

		Audio281596.access$4900(outer) ;

		outer.showingTrackInfo = true;

		outer .showDialog(2);

	}

}
