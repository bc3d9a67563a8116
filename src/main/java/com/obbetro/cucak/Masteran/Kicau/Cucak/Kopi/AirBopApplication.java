package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.Application;

/**
 * Base class of {@link AndromoApplication}: a plain Application with nothing of its own.
 */
public class AirBopApplication extends Application {
}
