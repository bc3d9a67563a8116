package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; it gives the bound client the service itself.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service) {
        // The service is held weakly so the binder does not keep it alive. get() may return null
        // once it is gone.
        serviceRef = new WeakReference<>(service);
    }
}
