package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the support preference fragment (preference-v7 is not served): a support Fragment
 * whose onCreate calls the abstract a() that subclasses fill in.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The support library's onCreate also sets up a PreferenceManager; here only a() runs.
		a();
	}

	public abstract void a();

}
