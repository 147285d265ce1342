package com.mivorio.dev455392.app1050208;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected static final String DEFAULT_PLAY_MODE_PREF_KEY = "DEFAULT_PLAY_MODE";

	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
		PreferenceManager mPreferenceManager = a_4;
		boolean flag;
		if (preferenceScreen != mPreferenceManager.c) {
			PreferenceScreen oldScreen = mPreferenceManager.c;
			if (oldScreen != null) {
				oldScreen.l();
			}

			mPreferenceManager.c = preferenceScreen;
			flag = true;
		} else {
			flag = false;
		}

		if (flag && preferenceScreen != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// Looked up after the screen is installed; onResume relies on this having found the
		// DEFAULT_PLAY_MODE entry.
		playModePreference = (ListPreference) b().c(DEFAULT_PLAY_MODE_PREF_KEY);
	}

	@Override
	public void onPause() {
		// Unregistered here and registered in onResume, so changes are handled only while visible.
		// Keep the two calls paired.
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a(
				playModePreference.f().toString()
		);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Keys not on this screen give null and are ignored. Only list preferences are refreshed.
		Preference pref = a(key);
		if (pref != null) {
			if (pref instanceof ListPreference) {
				pref.a(
						((ListPreference) pref).f()
				);
			}
		}
	}
}
