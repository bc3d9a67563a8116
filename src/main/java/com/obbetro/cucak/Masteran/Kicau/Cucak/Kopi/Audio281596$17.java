package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281596$17 implements TrackMetadataCallback {

	final Audio281596 outer;
	final AudioItem item;

	Audio281596$17(Audio281596 audio, AudioItem item) {
		this.outer = audio;
		this.item  = item ;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata track) {

		// Removes dialog 3, shown while metadata loads, before dialog 2 opens.
		outer.removeDialog ( 3 );

		Audio281596.access$5100(outer) ;

		// Title always comes from the item, whether or not metadata arrived.
		outer.trackInfoTitle = item.title;

		if (track     != null)
		{

			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum  = track.album;
			outer.trackInfoYear   = track.year;

		}

		else
		{  // no information: fill with empty strings

			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";

		}

		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;

		Audio281596.access$4900(outer) ;

		// Set before showDialog so the dialog knows track info is showing.
		outer .showingTrackInfo = true;

		Audio281596.access$5300(outer) ;

		outer . showDialog( 2 );

	}

}
