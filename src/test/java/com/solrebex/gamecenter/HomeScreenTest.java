/*
 * Opens the home screen on empty storage and checks its two tabs and how they stay linked with the
 * pager in both directions. It also checks the settings screen reached from the menu, with the
 * facts it shows and its default checkbox values.
 */
package com.solrebex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.solrebex.gamecenter.module.HomeActivity;
import com.solrebex.gamecenter.module.settings.SettingPreferenceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeScreenTest {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	@Test
	public void homeShowsTwoTabsThatFollowThePager() {
		HomeActivity home = AppDriver.open(sdcard.getRoot());
		ActionBar bar = home.getSupportActionBar();
		ViewPager pager = (ViewPager) home.findViewById(R.id.mHomePager);
		assertEquals(2, bar.getTabCount());
		assertEquals("Local packages", bar.getTabAt(0).getText());
		assertEquals("Optimize", bar.getTabAt(1).getText());
		assertEquals(2, pager.getAdapter().getCount());

		// Selecting a tab must move the pager, and moving the pager must select the matching tab.
		bar.selectTab(bar.getTabAt(1));
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsMenuOpensVersionsAndSearchDefaults() {
		HomeActivity home = AppDriver.open(sdcard.getRoot());
		// The menu item with id 2 is expected to start the settings activity. Robolectric records
		// the intent instead of launching it, so the activity is built from that intent by hand.
		shadowOf(home).clickMenuItem(2);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingPreferenceActivity.class.getName(), intent.getComponent().getClassName());

		PreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class, intent).setup().get();
		// The summary is expected to read Version followed by the app's version name; model and
		// release come from android.os.Build.
		assertEquals("Version 1.0", settings.findPreference("application_version").getSummary());
		assertEquals(Build.MODEL, settings.findPreference("device_model").getSummary());
		assertEquals(Build.VERSION.RELEASE, settings.findPreference("software_version").getSummary());
		// Defaults on a fresh install are apk search and the zip limit on, full mode off; the scan
		// tests switch these.
		assertTrue(((CheckBoxPreference) settings.findPreference("search_apk")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("search_zip_limit")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("search_full_mode")).isChecked());
	}
}
