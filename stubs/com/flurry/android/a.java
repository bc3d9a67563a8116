package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics service's agent (not rebuilt): it only records the calls the
 * application makes, and reports the session start to the listener it is given.
 */
public class a {

	/** Listener of the analytics session. */
	public interface Listener {
		/** Called when the analytics session has started. */
		void a();
	}

	/** Builder of the setup arguments; the application fills it and passes its fields to the setup. */
	public static class a_2 {
		public static Listener a;
		public boolean b;
		public int c;
		public long d;
		public boolean e;
		public boolean f;
		public boolean g;
		public int h;
	}

	/** Recorded calls. */
	public static String version;
	public static String apiKey;
	public static Context context;
	public static boolean logEnabled;
	public static int logLevel;
	public static boolean started;

	/** Records the agent version the application asks for. */
	public static void a(String agentVersion) {
		version = agentVersion;
	}

	/** Records the setup and starts the (recorded only) session, telling the listener. */
	public static void a(Listener listener, boolean logEnabled, int logLevel, long d, boolean e, boolean f,
			boolean g, int h, Context context, String apiKey) {
		a.logEnabled = logEnabled;
		a.logLevel = logLevel;
		a.context = context;
		a.apiKey = apiKey;
		started = true;
		if (listener != null) {
			listener.a();
		}
	}

}
