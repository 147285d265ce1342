/*
 * Preference fragment that shows R.xml.preferences and keeps each ListPreference summary set to
 * its chosen entry label. onCreatePreferences inflates the screen by setting the manager's fields
 * directly and caches the play mode list. The fragment listens for preference changes only between
 * onResume and onPause.
 */
package com.mivorio.dev455392.app1050208;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Shared with PodcastPreferences.getDefaultPlayMode, which reads the stored value under this
	 * key.
	 */
	protected static final String DEFAULT_PLAY_MODE_PREF_KEY = "DEFAULT_PLAY_MODE";

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The manager exists only after super.onCreate, so this method depends on that call order.
		if (this.mPreferenceManager == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}

		// Inflated into the existing screen; the manager's screen is swapped only when the result
		// differs, and the old one is detached first.
		PreferenceScreen preferenceScreen = this.mPreferenceManager.inflateFromResource(mStyledContext, R.xml.preferences, getPreferenceScreen());
		boolean flag;
		if (preferenceScreen != mPreferenceManager.mPreferenceScreen) {
			PreferenceScreen oldScreen = mPreferenceManager.mPreferenceScreen;
			if (oldScreen != null) {
				oldScreen.onDetached();
			}

			mPreferenceManager.mPreferenceScreen = preferenceScreen;
			flag = true;
		} else {
			flag = false;
		}

		// When the screen changed, it marks preferences present and posts the handler message
		// after initialization, and only if one is not already pending.
		if (flag && preferenceScreen != null) {
			mHavePrefs = true;
			if (mInitDone && !mHandler.hasMessages(1)) {
				mHandler.obtainMessage(1).sendToTarget();
			}
		}

		// The preference under this key must exist and be a ListPreference, since the cast here
		// and onResume both depend on it.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference(DEFAULT_PLAY_MODE_PREF_KEY);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Mirrors the registration in onResume, so changes made while the fragment is paused
			// do not call back.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on the stored value matching one of the entries, since getEntry is dereferenced.
		playModePreference.setSummary(
				playModePreference.getEntry().toString()
		);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Only list preferences get a new summary; other keys, and keys not on this screen, are
		// ignored.
		Preference pref = findPreference(key);
		if (pref != null) {
			if (pref instanceof ListPreference) {
				pref.setSummary(
						((ListPreference) pref).getEntry()
				);
			}
		}
	}
}
