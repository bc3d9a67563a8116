package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.widget.Toast;

final class Audio281596$19 implements Runnable {

	final Audio281596 outer;

	Audio281596$19(Audio281596 audio) {
		this.outer=audio;
	}

	@Override
	public final void run() {

		// Dialog 3 is removed first so the failure toast shows without it; the toast uses the
		// activity as its context.
		outer.removeDialog( 3 );

		Toast  .  makeText( outer  ,
				     R.string.unable_to_get_track_info      ,
				          Toast.LENGTH_LONG
		)                      . show();

	}

}
