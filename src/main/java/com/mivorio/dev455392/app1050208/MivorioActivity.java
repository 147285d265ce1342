package com.mivorio.dev455392.app1050208;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every page: sets the page's layout and toolbar, takes Up back to the home page and
 * reports the page to ActivityTracker.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	public static class ActivityHelper {

		/**
		 * A detail page returns to the page below it; any other page returns to the home page,
		 * which lists the pages of getParentClassNamesArray().
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			if (activity.isDetailActivity()) {
				return true;
			}
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No image to take a swatch from: the page keeps its colours and tints from the toolbar theme.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.activityStarted(this, getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.activityStopped(this);
	}

	public void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/** -1 for either colour means that the toolbar has no swatch. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Called when ads may be loaded after the page has started; the ad stand-ins never ask for it. */
	public void onDelayedAdLoad() {
	}

	/** The pages pass true after inflating their own menu; the base adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (!isDetailActivity()) {
				Intent home = new Intent(this, Activity000.class);
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
