/*
 * Preference fragment that overrides a() with an empty body.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {}

}
