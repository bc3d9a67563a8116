package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows no ad. The screens still make the
 * calls the ad network took (init at startup, showAd with the ad container, refresh on restart).
 */
public class AdManager {

	/** Nothing to set up: there is no ad network. */
	public static void init() {
	}

	/** Shows no ad: the ad container is hidden so it takes no room on the screen. */
	public static void showAd(Activity activity, LinearLayout adLayout) {
		// A null container is allowed; there is then nothing to hide.
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing to reload: no ad is shown. */
	public static void refresh() {
	}

}
