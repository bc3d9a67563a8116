package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * Runs when no metadata can be read for the item. Dialog 2 then opens with empty artist, album and
 * year.
 */
final class Audio281588_NoMetadataAction implements Runnable {

	final Audio281588 outer;
	final AudioItem item;

	Audio281588_NoMetadataAction(Audio281588 audio, AudioItem item) {
		this.outer = audio   ;
		this.   item      = item ;
	}

	@Override
	public final void run() {

		// Fallback with no metadata: only the item's title and description are shown.
		outer . removeDialog ( 3 );

		// Dropped because the fetch is over.
		outer.trackInfoTask = null;

		// Here the pending item is cleared before the fields are filled, unlike the metadata
		// callback, which clears it after.
		outer.pendingTrackInfoItem = null;

		outer .trackInfoTitle       = item.title;
		outer .trackInfoArtist      = "";
		outer.trackInfoAlbum       = "";
		outer.trackInfoYear        = "";
		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		outer .     showDialog( 2 );

	}

}
