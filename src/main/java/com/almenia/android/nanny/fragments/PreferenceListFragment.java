/*
 * Runs a PreferenceManager inside a support Fragment. onCreate builds the manager, points it at
 * the app's shared preferences file, inflates the XML screen and hands it to the host activity.
 * onCreateView binds that screen to a new ListView, and onStop and onDestroy forward to the
 * manager. onCreate must run before onCreateView, which reads preferenceScreen. Every reflective
 * failure surfaces as a RuntimeException.
 */
package com.almenia.android.nanny.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.almenia.android.nanny.model.NannyConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Shows a PreferenceScreen from an XML resource in a support Fragment. The PreferenceManager
 * methods used here are hidden API and are called by reflection.
 */
public class PreferenceListFragment extends Fragment {

	/**
	 * The host activity must implement this. onCreate casts getActivity() to it without a check
	 * and calls it once per creation with the inflated root and the resource id, so a host without
	 * it fails with ClassCastException.
	 */
	public interface OnPreferenceAttachedListener {
		void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	private int xmlId;
	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;

	/**
	 * There is no no-argument constructor, so a subclass must add one, as NannyPreferenceFragment
	 * does, for the framework to re-create the fragment.
	 */
	public PreferenceListFragment(int xmlId) {
		this.xmlId = xmlId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			preferenceManager = c.newInstance(getActivity(), 100);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Util.getSP reads this file in this mode.
		preferenceManager.setSharedPreferencesName(NannyConstants.PREF_KEY);
		preferenceManager.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
		// A null root makes inflateFromResource build a fresh PreferenceScreen. setPreferences
		// then installs it in the manager before the listener receives it.
		preferenceScreen = (PreferenceScreen) call("inflateFromResource",
				new Class<?>[] { Context.class, int.class, PreferenceScreen.class }, getActivity(), xmlId, null);
		call("setPreferences", new Class<?>[] { PreferenceScreen.class }, preferenceScreen);
		((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(preferenceScreen, xmlId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		// bind gives the list its adapter and item-click handling from the screen's preferences.
		preferenceScreen.bind(listView);
		return listView;
	}

	@Override
	public void onStop() {
		super.onStop();
		call("dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		call("dispatchActivityDestroy", new Class<?>[0]);
	}

	/**
	 * Looks the method up by name and exact parameter types on every call. A missing method, an
	 * access failure and an exception thrown inside the method all become a RuntimeException.
	 */
	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(preferenceManager, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
