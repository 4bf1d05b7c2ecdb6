/*
 * Fragment form of the same settings screen: it loads settings_preferences, writes the app
 * version, device model and Android release into summaries and sets defaults on the three search
 * toggles. Its key strings repeat SettingPreferenceActivity's, so both screens address the same
 * preferences only while the two sets of constants stay equal. MobileConfig takes its context from
 * getActivity(), so initializeViews has to run after the fragment is attached, as it does from
 * onCreate.
 */
package com.solrebex.gamecenter.module.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solrebex.gamecenter.R;
import com.solrebex.gamecenter.utilities.TranslateUtil;
import com.solrebex.lib.utilities.MobileConfig;

public class SettingsPrefsFragement extends PreferenceFragment {

	public static final String CACHING_STRING = "caching";

	public static final String APPLICATION_IDENTIFIER = "application_identifier";
	public static final String APPLICATION_VERSION = "application_version";
	public static final String DEVICE_MODEL = "device_model";
	public static final String SOFTWARE_VERSION = "software_version";
	public static final String PROTOCOL_VERSION = "protocol_version";

	public static final String MODULE_SETTINGS = "module_settings";

	public static final String SEARCH_WHEN_I_TYPE = "search_when_i_type";

	/**
	 * 是否搜索安装包
	 */
	public static final String SEARCH_APK = "search_apk";
	
	/**
	 * 是否搜索大于20M压缩包
	 */
	public static final String SEARCH_ZIP_LIMIT = "search_zip_limit";

	public static final String SEARCH_FULL_MODE = "search_full_mode";

	private Preference mAppVersionPreference;
	private Preference mDeviceModelPreference;
	private Preference mSoftVersionPreference;
	
	private Preference mSearchApkPreference;
	private Preference mSearchZipLimitPreference;
	private Preference mSearchFullModePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be loaded before initializeViews looks them up by key.
		addPreferencesFromResource(R.xml.settings_preferences);
		initializeViews();
	}

	private void initializeViews() {
		
		mAppVersionPreference = getPreferenceScreen().findPreference(APPLICATION_VERSION);
		mAppVersionPreference.setSummary(TranslateUtil.translate(R.string.General_AppVersion_L) + " " + MobileConfig.getMobileConfig(getActivity()).getPkgVerName());
		mDeviceModelPreference = getPreferenceScreen().findPreference(DEVICE_MODEL);
		mDeviceModelPreference.setSummary(Build.MODEL);
		mSoftVersionPreference = getPreferenceScreen().findPreference(SOFTWARE_VERSION);
		// Device model and OS release come straight from Build and are not user settings.
		mSoftVersionPreference.setSummary(Build.VERSION.RELEASE);
		
		mSearchApkPreference = getPreferenceScreen().findPreference(SEARCH_APK);
		// The defaults match the activity: APK search and zip limit on, full mode off.
		mSearchApkPreference.setDefaultValue(true);
		
		mSearchZipLimitPreference = getPreferenceScreen().findPreference(SEARCH_ZIP_LIMIT);
		mSearchZipLimitPreference.setDefaultValue(true);
		
		mSearchFullModePreference = getPreferenceScreen().findPreference(SEARCH_FULL_MODE);
		mSearchFullModePreference.setDefaultValue(false);
		
	}

}
