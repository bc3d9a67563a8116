/*
 * Handles a metadata result for one item. It removes dialog 3 and clears the activity's
 * trackInfoTask. It then fills the track-info fields from the item's title and description, plus
 * the track's artist, album and year, or empty strings when the track is null. Finally it resets
 * the scroll, clears the pending item and shows dialog 2.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281588_MetadataCallback implements TrackMetadataCallback {

	final Audio281588 outer;
	final AudioItem item;

	Audio281588_MetadataCallback(Audio281588 audio, AudioItem item) {
		this.outer = audio  ;
		this.item  = item ;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata track) {

		outer.removeDialog(3);

		outer.trackInfoTask = null;

		if (track     != null) {
			outer.trackInfoTitle       = item.title       ;
			outer.trackInfoArtist      = track.artist     ;
			outer.trackInfoAlbum       = track.album      ;
			outer.trackInfoYear        = track.year       ;
		} else {
			outer.trackInfoTitle       =       item.title ;
			outer.trackInfoArtist      =         "" ;
			outer.trackInfoAlbum       =         "" ;
			outer.trackInfoYear        =         "" ;
		}

		outer.trackInfoShoutcast   =        ""       ;
		outer.trackInfoDescription =  item.description ;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;

		outer.showDialog(2);

	}

}
