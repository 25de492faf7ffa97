/*
 * Shows the preferences XML resource through PreferenceListFragment, with the no-argument
 * constructor that fragments need.
 */
package com.almenia.android.nanny.fragments;

import com.almenia.android.nanny.R;

public class NannyPreferenceFragment extends PreferenceListFragment {

	public NannyPreferenceFragment() {
		super(R.xml.preferences);
	}
}
