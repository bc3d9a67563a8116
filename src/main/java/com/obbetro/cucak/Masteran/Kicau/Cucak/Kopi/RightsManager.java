package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * Rights manager singleton that the application forces into existence at startup.
 */
public class RightsManager {

	static final class Holder {
		static final RightsManager INSTANCE = new RightsManager();
	}

}
