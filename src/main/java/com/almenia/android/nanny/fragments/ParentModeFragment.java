/*
 * Inflates the parent-mode layout and fills its header and controls containers with a
 * HeaderFragment and a ParentModeControlsFragment in one child transaction.
 */
package com.almenia.android.nanny.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.almenia.android.nanny.R;

public class ParentModeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.parentmode_fragment, container, false);

		// Children are added only on first creation: after re-creation the child fragment manager
		// restores both itself, and adding them again would stack duplicates. The header stands
		// for both because they are always added together.
		if (getChildFragmentManager().findFragmentById(R.id.parentModeHeader) == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.parentModeHeader, new HeaderFragment());
			ft.add(R.id.parentModeControls, new ParentModeControlsFragment());
			ft.commit();
		}

		return view;
	}
}
