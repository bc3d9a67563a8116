package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;

/**
 * Player preferences of the audio screens. The app has a single player type, so nothing is read.
 */
public class PodcastPreferences {

	public static AudioPlayerType getPlayerType(Context context) {
		return AudioPlayerType.STREAM;
	}

}
