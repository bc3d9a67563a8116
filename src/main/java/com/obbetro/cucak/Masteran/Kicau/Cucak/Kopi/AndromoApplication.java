/*
 * Application subclass that installs MultiDex as soon as the base context is attached. In onCreate
 * it caches its resources and application context in static fields, reads the AppSingleton and
 * RightsManager holders so those classes initialize, sets up Flurry with a FlurryListener and
 * calls AdManager.init. getAppContext returns null until onCreate has run.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private        a  eventBus     ;
	private static Resources resources  ;
	private static Context   appContext ;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed here, after super.attachBaseContext and before onCreate, so
		// that everything onCreate touches can load classes kept in secondary dex files.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		eventBus   = a.a;
		resources  = getResources       ();
		appContext = getApplicationContext();

		// make sure common classes are initialized
		AppSingleton    androMo        = AppSingleton.Holder.INSTANCE;
		AppSingleton    andromoCommon  = AppSingleton.Holder.INSTANCE;
		AppSingleton    eula           = AppSingleton.Holder.INSTANCE;
		AppSingleton    epicsodes      = AppSingleton.Holder.INSTANCE;

		// Flurry analytics setup
		com.flurry.android.a .a( "5.0.12" ) ;
		com.flurry.android.a.a_2 builder =  new com.flurry.android.a.a_2() ;
		builder.b =  false ;
		builder.c =  2 ;

		// The listener goes into this static field first because the call below reads that same
		// field back as its first argument.
		com.flurry.android.a.a_2.a = new FlurryListener();

		com.flurry.android.a
				.a( com.flurry.android.a.a_2.a,
						builder.b,
						builder.c,
						builder.d,
						builder.e,
						builder.f,
						builder.g,
						builder.h,
						this,
						"YOUR_FLURRY_API_KEY" ) ;

		AdManager.init() ;

		RightsManager rightsManager     = RightsManager.Holder.INSTANCE;
		RightsManager rightsManagerCopy = RightsManager.Holder.INSTANCE;
	}

}
