package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched for an item.
 */
final class Audio281596_InfoErrorAction implements Runnable {

	final Audio281596 outer;

	Audio281596_InfoErrorAction(Audio281596 audio) {
		this.outer=audio;
	}

	@Override
	public final void run() {

		// The progress dialog is removed first so the failure toast shows without it; the toast uses the
		// activity as its context.
		outer.removeDialog(Audio281596.DIALOG_GETTING_TRACK_INFO);

		Toast  .  makeText( outer  ,
				     R.string.unable_to_get_track_info      ,
				          Toast.LENGTH_LONG
		)                      . show();

	}

}
