/*
 * Runnable that removes the getting-track-info dialog and clears infoTask and pendingInfoItem. It
 * fills the track-info fields with the item's title and description, leaves artist, album, year
 * and shoutcast empty, resets infoScrollY and shows the track info dialog.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

final class Audio281596_NoMetadataAction implements Runnable {

	final Audio281596 outer;
	final AudioItem item;

	Audio281596_NoMetadataAction(Audio281596 audio, AudioItem item) {
		this.outer = audio;
		this.item  = item ;
	}

	@Override
	public final void run() {

		outer.removeDialog(Audio281596.DIALOG_GETTING_TRACK_INFO);

		outer.infoTask = null;
		// The pending item is cleared before the fields are filled here, unlike the metadata callback.
		outer.pendingInfoItem = null;

		outer.trackInfoTitle =  item.title         ;
		outer.trackInfoArtist =                 "" ;
		outer.trackInfoAlbum =                 "";
		outer.trackInfoYear =                 "";
		outer.trackInfoShoutcast =             "";
		outer.trackInfoDescription =   item.description;

		outer.infoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.showDialog(Audio281596.DIALOG_TRACK_INFO);

	}

}
