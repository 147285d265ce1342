/*
 * Settings activity that shows PodcastPreferencesFragment under a toolbar with Up navigation. A
 * static helper reads the default play mode preference, so other code can call it without an
 * instance of this activity.
 */
package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{


	/**
	 * Gives STREAM when nothing is stored yet. valueOf throws if the stored string names no
	 * PlayMode constant.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {

		PlayMode defaultValue = PlayMode.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			return PlayMode.valueOf(prefs.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_PREF_KEY, PlayMode.STREAM.name()));
		} else {
			return defaultValue;
		}
	}

	protected Toolbar toolbar;
	
	// Called when the activity is first created. 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_preferences_layout);
		// The fragment replaces whatever is in the content container each time the activity is
		// created.
		getSupportFragmentManager().beginTransaction()
					.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
					.commit();

		// The toolbar becomes the action bar only if the layout contains one.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.b();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			//Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	

	@Override
	protected void onStop() 
	{
		super.onStop();
		// ActivityTracker is told each time this activity stops.
		ActivityTracker.activityStopped(this);
	}
	
}
