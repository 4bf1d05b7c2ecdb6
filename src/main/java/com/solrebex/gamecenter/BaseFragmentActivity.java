package com.solrebex.gamecenter;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Builds a screen in three steps: its content view, its data, then its views.
 */
public abstract class BaseFragmentActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first so the views exist, and the data comes before the views so they
		// have something to show.
		setContentView();
		initializeData();
		initializeViews();
	}

	/**
	 * Each subclass sets its layout here and nowhere else, because onCreate calls it once before
	 * both other steps.
	 */
	protected abstract void setContentView();

	protected abstract void initializeData();

	protected abstract void initializeViews();
}
