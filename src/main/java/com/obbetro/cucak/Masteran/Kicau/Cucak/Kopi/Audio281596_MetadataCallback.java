/*
 * Handles metadata fetched for one item. It removes the getting-track-info dialog and clears the
 * outer activity's infoTask. It fills the title and description from the item and the artist,
 * album and year from the track when one is given. It then empties the shoutcast field, resets
 * infoScrollY, clears pendingInfoItem and shows the track info dialog.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281596_MetadataCallback implements TrackMetadataCallback {

	final Audio281596 outer;
	final AudioItem item;

	Audio281596_MetadataCallback(Audio281596 audio, AudioItem item) {
		this.outer = audio;
		this.item  = item ;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata track) {

		// Removes the dialog shown while metadata loads, before the track info dialog opens.
		outer.removeDialog(Audio281596.DIALOG_GETTING_TRACK_INFO);

		outer.infoTask = null;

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

		outer.infoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.pendingInfoItem = null;

		outer.showDialog(Audio281596.DIALOG_TRACK_INFO);

	}

}
