/*
 * Shows the home page: a list with one row for each page named in R.array.activity_000_classes,
 * labelled with that page's title, where a tap starts the page in that row by its class name. The
 * other overrides tell the base activity that this page has a toolbar, no reachable parent, no
 * detail role and no custom window colour, and give its analytics type and title.
 */
package com.mivorio.dev455392.app1050208;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home page: lists the pages of R.array.activity_000_classes by their titles and opens the
 * one tapped.
 */
public class Activity000 extends MivorioActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		// The class names are read once and captured for the click listener. Index i is both the
		// row position and the id that ActivityIds.getName turns into a title, because both read
		// the same resource array in the same order.
		final String[] classNames = getParentClassNamesArray();
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			titles[i] = ActivityIds.getName(this, i);
		}
		// The content view must contain R.id.page_list, or findViewById gives null and setAdapter
		// throws.
		ListView list = (ListView) findViewById(R.id.page_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes classNames directly because the adapter holds the titles in
				// the same order; tapping the third row starts classNames[2].
				startActivity(new Intent().setClassName(Activity000.this, classNames[position]));
			}
		});
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The pages the home page lists. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}
}
