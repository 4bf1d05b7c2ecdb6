/*
 * Home screen with two pages: local zip search and package optimization. The pages are shown in a
 * ViewPager and mirrored by two action bar tabs. Selecting a tab moves the pager, and swiping the
 * pager selects the matching tab, which keeps the two in step. An options menu opens the settings
 * screen. initializeViews uses mActionBar, which setContentView assigns, so that hook must run
 * first.
 */
package com.solrebex.gamecenter.module;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.solrebex.gamecenter.BaseFragmentActivity;
import com.solrebex.gamecenter.R;
import com.solrebex.gamecenter.module.settings.SettingPreferenceActivity;
import com.solrebex.gamecenter.utilities.Constants;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;

public class HomeActivity extends BaseFragmentActivity implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {
	private ViewPager mModulesPager;
	private ActionBar mActionBar;
	private ModulesAdapter mModulesAdapter;
	/**
	 * Holds the latest fragment the adapter created for each page position.
	 */
	public HashMap<Integer, Fragment> mModuleFragments = new HashMap<Integer, Fragment>();
	private ActionBar.Tab localTab, optimizeTab;
	/**
	 * Adding the first tab selects it, which fires onTabSelected before any user action. This flag
	 * skips that one call.
	 */
	private boolean isFirst = true;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_home);
		mActionBar = getSupportActionBar();
	}

	@Override
	protected void initializeData() {
		MobclickAgent.onError(this);
		UmengUpdateAgent.update(this);
	}

	@Override
	protected void initializeViews() {
		mModulesPager = (ViewPager) findViewById(R.id.mHomePager);
		mModulesAdapter = new ModulesAdapter(getSupportFragmentManager());
		mModulesPager.setAdapter(mModulesAdapter);
		// A limit of 3 exceeds the two pages, so both fragments stay alive while switching.
		mModulesPager.setOffscreenPageLimit(3);
		mModulesPager.setSaveEnabled(true);
		mModulesPager.setOnPageChangeListener(this);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		localTab = mActionBar.newTab();
		localTab.setText(R.string.local_package_search);
		localTab.setTabListener(this);
		mActionBar.addTab(localTab);
		optimizeTab = mActionBar.newTab();
		optimizeTab.setText(R.string.local_package_optimize);
		optimizeTab.setTabListener(this);
		mActionBar.addTab(optimizeTab);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Settings is the submenu's only item. The submenu's own item is always shown as an action
		// icon.
		SubMenu settings = menu.addSubMenu("Settings");
		settings.add(0, Constants.SETTINGS, 0, R.string.general_settings);
		MenuItem subSettings = settings.getItem();
		subSettings.setIcon(R.drawable.ic_menu_settings);
		subSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones this switch does not handle.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case Constants.SETTINGS:
				startActivity(new Intent(this, SettingPreferenceActivity.class));
				break;
		}
		return true;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (!isFirst) {
			mModulesPager.setCurrentItem(tab.getPosition(), true);
		}
		isFirst = false;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * getCount returns 2, which must match the two tabs added in initializeViews.
	 */
	class ModulesAdapter extends FragmentPagerAdapter {
		int count = 2;

		public ModulesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				mModuleFragments.put(position, new LocalInstallFragment());
			} else {
				mModuleFragments.put(position, new OptimizePackageFragment());
			}
			return mModuleFragments.get(position);
		}

		@Override
		public int getCount() {
			return count;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		switch (page) {
			case 0:
				mActionBar.selectTab(localTab);
				break;
			case 1:
				mActionBar.selectTab(optimizeTab);
				break;
			default:
				break;
		}
	}

}
