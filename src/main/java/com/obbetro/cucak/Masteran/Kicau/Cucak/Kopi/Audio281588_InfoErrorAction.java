/*
 * Runnable that removes the activity's dialog 3 and then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.widget.Toast;

final class Audio281588_InfoErrorAction implements Runnable {

	final Audio281588 outer;

	Audio281588_InfoErrorAction(Audio281588 audio) {
		this.outer =audio;
	}

	@Override
	public final void run() {

		outer.removeDialog( 3 );

		Toast.makeText ( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();

	}

}
