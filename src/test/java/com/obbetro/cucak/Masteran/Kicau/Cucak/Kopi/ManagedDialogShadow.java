package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own activity shadow creates a managed dialog once and never prepares it again;
 * a device runs onPrepareDialog at each showDialog and saves and restores managed dialogs with the
 * activity. This shadow lets Android's own showDialog, dismissDialog and removeDialog run.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    /**
     * This is the activity this shadow stands for. Every call below is passed on to it.
     */
    @RealObject Activity real;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // The @Direct call runs Activity's own method instead of this shadow, so it does not loop
        // back here.
        return reflector(Real.class, real).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Real.class, real).showDialog(id);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Real.class, real).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, real).removeDialog(id);
    }

    /**
     * Each method must match an Activity method by name and parameter types, or the reflector
     * cannot resolve it.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void showDialog(int id);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }
}
