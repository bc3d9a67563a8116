package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * Application-wide singleton that the application forces into existence at startup.
 */
public class AppSingleton {

	/**
	 * INSTANCE is built the first time Holder is touched. JVM class initialisation makes that
	 * happen once, even across threads.
	 */
	static final class Holder {
		static final AppSingleton INSTANCE = new AppSingleton();
	}

}
