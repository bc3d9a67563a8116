package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281588$18 implements Runnable {

	final Audio281588 outer;
	final AudioItem item;

	Audio281588$18(Audio281588 audio, AudioItem item) {
		this.outer = audio   ;
		this.   item      = item ;
	}

	@Override
	public final void run() {

		// Fallback with no metadata: only the item's title and description are shown.
		outer . removeDialog ( 3 );

		Audio281588.access$5100(outer);

		// Here access$5300 runs before the fields are filled, unlike the metadata callback, which
		// runs it after.
		Audio281588.access$5300(outer);

		outer .trackInfoTitle       = item.title;
		outer .trackInfoArtist      = "";
		outer.trackInfoAlbum       = "";
		outer.trackInfoYear        = "";
		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;
		Audio281588.access$4900(outer)               ;
		outer.showingTrackInfo = true;

		outer .     showDialog( 2 );

	}

}
