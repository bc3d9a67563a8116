package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.util.Log;

/**
 * The analytics listener the application hands to the analytics stand-in
 * ({@code com.flurry.android.a}); it logs when the analytics session starts.
 */
final class FlurryListener implements com.flurry.android.a.Listener {

	/**
	 * Logs each time a() is called.
	 */
	@Override
	public void a() {
		Log.d("Analytics", "Analytics session started");
	}

}
