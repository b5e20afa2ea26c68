/*
 * Shows a per-app settings screen for the package named in the launching intent, with four on/off
 * toggles stored in the default shared preferences under keys that end with that package name.
 * onCreate first snapshots all stored preferences and reads the intent extras. It then builds the
 * preference tree, which reads both, attaches a toolbar above the list and hands the tree to the
 * activity. The wording of the rotate, wifi and bluetooth summaries depends on the global list
 * values saved under the global_preference_* keys.
 */
package com.brinorex.library;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Map;

public class AppPreferencesActivity extends PreferenceActivity {
	private SharedPreferences prefs;
	private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
	public String appName;
	public String packName;

	/**
	 * Snapshot of every stored preference, taken once in onCreate. Summaries are chosen from it
	 * only while the tree is built, so a global value changed while this screen stays open is not
	 * reflected until the activity is created again.
	 */
	Map<String, ?> keyValuePairs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get the prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The snapshot and packName must both be set before createPreferenceHierarchy runs,
		// because it reads them to build keys and pick summaries.
		keyValuePairs = prefs.getAll();
		Bundle extras = getIntent().getExtras();
		appName = extras.getString("appName");
		packName = extras.getString("packName");

		PreferenceScreen root = createPreferenceHierarchy();
		Toolbar toolbar;
		// From API 14 the list sits three parent levels below a LinearLayout, and inserting the
		// toolbar at index 0 of that layout places it above the list.
		if (Build.VERSION.SDK_INT >= 14) {
			LinearLayout root2 =
					(LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			toolbar =
					(Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root2, false);
			toolbar.setTitle(getString(R.string.toolbar_title) + " " + appName);
			root2.addView(toolbar, 0);
			setContentView(root2);
		} else {
			// On older platforms the ListView is the first child of the content view. It is
			// removed and re-added before the toolbar, so the toolbar is drawn after it, and the
			// list is padded down so its first row is not hidden under the toolbar.
			ViewGroup root2 = (ViewGroup) findViewById(android.R.id.content);
			ListView content = (ListView) root2.getChildAt(0);
			root2.removeAllViews();

			toolbar =
					(Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root2, false);
			toolbar.setTitle(getString(R.string.toolbar_title) + " " + appName);

			int height;
			TypedValue tv = new TypedValue();
			// The theme's actionBarSize is converted to pixels for the current display, for
			// example 56dp at density 2.0 gives 112 pixels. If the attribute does not resolve, the
			// toolbar's own height is used.
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			} else {
				height = toolbar.getHeight();
			}
			content.setPadding(0, height, 0, 0);

			root2.addView(content);
			root2.addView(toolbar);
		}
		// The toolbar's navigation icon closes this screen.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setPreferenceScreen(root);

	}

	private PreferenceScreen createPreferenceHierarchy() {

		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		Preference togglePrefRotate;
		if (Build.VERSION.SDK_INT >= 14) {
			togglePrefRotate = new SwitchPreference(this);
		} else {
			togglePrefRotate = new CheckBoxPreference(this);
		}
		togglePrefRotate.setDefaultValue(false);
		// Each app gets its own boolean for each feature, for example key autoRotate_p when
		// packName is p, stored as false until the user flips it.
		togglePrefRotate.setKey("autoRotate_" + packName);
		togglePrefRotate.setTitle(R.string.settings_rotate);
		// The invert summary is chosen only when the stored global rotate value parses to 1. A
		// missing key or any other number selects the normal summary.
		if (keyValuePairs.containsKey("global_preference_rotate") &&
				Integer.parseInt(keyValuePairs.get("global_preference_rotate").toString()) == 1) {
			togglePrefRotate.setSummary(R.string.settings_rotate_sum_gl_invert);
		} else {
			togglePrefRotate.setSummary(R.string.settings_rotate_sum_gl_normal);
		}
		root.addPreference(togglePrefRotate);

		Preference togglePrefScreen;
		if (Build.VERSION.SDK_INT >= 14) {
			togglePrefScreen = new SwitchPreference(this);
		} else {
			togglePrefScreen = new CheckBoxPreference(this);
		}
		togglePrefScreen.setDefaultValue(false);
		// Screen timeout has a single fixed summary because no global_preference_* value is
		// checked for it.
		togglePrefScreen.setKey("screenTimeout_" + packName);
		togglePrefScreen.setTitle(R.string.settings_screen);
		togglePrefScreen.setSummary(R.string.settings_screen_sum);
		root.addPreference(togglePrefScreen);

		Preference togglePrefWifi;
		if (Build.VERSION.SDK_INT >= 14) {
			togglePrefWifi = new SwitchPreference(this);
		} else {
			togglePrefWifi = new CheckBoxPreference(this);
		}
		togglePrefWifi.setDefaultValue(false);
		togglePrefWifi.setKey("wifi_" + packName);
		togglePrefWifi.setTitle(R.string.settings_wifi);
		if (keyValuePairs.containsKey("global_preference_wifi") &&
				Integer.parseInt(keyValuePairs.get("global_preference_wifi").toString()) == 1) {
			togglePrefWifi.setSummary(R.string.settings_wifi_sum_gl_invert);
		} else {
			togglePrefWifi.setSummary(R.string.settings_wifi_sum_gl_normal);
		}
		root.addPreference(togglePrefWifi);

		Preference togglePrefBluetooth;
		if (Build.VERSION.SDK_INT >= 14) {
			togglePrefBluetooth = new SwitchPreference(this);
		} else {
			togglePrefBluetooth = new CheckBoxPreference(this);
		}
		togglePrefBluetooth.setDefaultValue(false);
		togglePrefBluetooth.setKey("bluetooth_" + packName);
		togglePrefBluetooth.setTitle(R.string.settings_bluetooth);
		if (keyValuePairs.containsKey("global_preference_bluetooth") &&
				Integer.parseInt(keyValuePairs.get("global_preference_bluetooth").toString()) == 1) {
			togglePrefBluetooth.setSummary(R.string.settings_bluetooth_sum_gl_invert);
		} else {
			togglePrefBluetooth.setSummary(R.string.settings_bluetooth_sum_gl_normal);
		}
		root.addPreference(togglePrefBluetooth);

		return root;
	}

	/**
	 * The lifecycle overrides from here to the end only call the platform implementation.
	 */
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}


}
