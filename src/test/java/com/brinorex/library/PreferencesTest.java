/*
 * Robolectric tests of the per-app and global settings screens. openAppSettings and
 * openGlobalSettings reach each screen the way a user does, through MainActivity's row tap or
 * menu, and hand the started intent to open, so the extras are the real ones. Rows are found by
 * identity with position and clicked on the list view, and results are read back from the default
 * preferences.
 */
package com.brinorex.library;

import static com.brinorex.library.MainActivityTest.click;
import static com.brinorex.library.MainActivityTest.install;
import static com.brinorex.library.MainActivityTest.list;
import static com.brinorex.library.MainActivityTest.press;
import static com.brinorex.library.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		install("com.example.zed", "Zed Game", 0);
	}

	static <T extends PreferenceActivity> T open(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		// Idling lets the toolbar and list content settle before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static Toolbar toolbar(Activity activity) {
		// Climbs three levels up from the preference list to the container whose first child is
		// the toolbar; this depends on the screen's layout nesting.
		return (Toolbar) ((ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
	}

	static void pressBack(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// The navigation button is an ImageButton, and the tests expect its click to finish
			// the activity.
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
	}

	static int position(ListView listView, Preference preference) {
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Compares by identity, so the preference must be the very object the screen shows; a
			// missing one fails with its key.
			if (listView.getAdapter().getItem(i) == preference) {
				return i;
			}
		}
		throw new AssertionError(preference.getKey() + " is not listed");
	}

	AppPreferencesActivity openAppSettings() {
		MainActivity main = start(MainActivity.class);
		click(list(main, 0), "Zed Game");
		// The intent the row tap started carries the package and app name extras.
		return open(AppPreferencesActivity.class, shadowOf(main).getNextStartedActivity());
	}

	GlobalPreferencesActivity openGlobalSettings() {
		MainActivity main = start(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_item_settings);
		return open(GlobalPreferencesActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void appSettingsStoreFourSwitchesUnderThePackage() {
		AppPreferencesActivity activity = openAppSettings();
		Toolbar toolbar = toolbar(activity);
		assertEquals("Settings for Zed Game", toolbar.getTitle().toString());

		ListView listView = activity.getListView();
		// Each switch is stored under its prefix plus the package name, off by default, so one
		// click turns it on.
		String[] keys = {"autoRotate_", "screenTimeout_", "wifi_", "bluetooth_"};
		for (String key : keys) {
			Preference preference = activity.findPreference(key + "com.example.zed");
			shadowOf(listView).performItemClick(position(listView, preference));
			assertTrue(key, prefs.getBoolean(key + "com.example.zed", false));
		}
		// With no global Wi-Fi default stored, the summary is the normal wording.
		assertEquals(activity.getString(R.string.settings_wifi_sum_gl_normal),
				activity.findPreference("wifi_com.example.zed").getSummary());

		pressBack(toolbar);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void globalDefaultOfOneShowsTheInvertedSummary() {
		// Rotate's default of "1" shows the inverted summary, while "0" for Bluetooth keeps the
		// normal one.
		prefs.edit().putString("global_preference_rotate", "1").putString("global_preference_bluetooth", "0").commit();

		AppPreferencesActivity activity = openAppSettings();

		assertEquals(activity.getString(R.string.settings_rotate_sum_gl_invert),
				activity.findPreference("autoRotate_com.example.zed").getSummary());
		assertEquals(activity.getString(R.string.settings_bluetooth_sum_gl_normal),
				activity.findPreference("bluetooth_com.example.zed").getSummary());
	}

	@Test
	public void globalSettingsHoldSwitchesDefaultsFooterAndHelp() {
		GlobalPreferencesActivity activity = openGlobalSettings();
		Toolbar toolbar = toolbar(activity);
		assertEquals("Settings", toolbar.getTitle().toString());

		// Both service switches show as on when nothing has been stored.
		assertTrue(((SwitchPreference) activity.findPreference("activeService")).isChecked());
		assertTrue(((SwitchPreference) activity.findPreference("notify")).isChecked());
		ListView listView = activity.getListView();
		// The global screen adds one footer below the preferences.
		assertEquals(1, listView.getFooterViewsCount());

		ListPreference wifi = (ListPreference) activity.findPreference("global_preference_wifi");
		assertEquals("[0, 1]", Arrays.toString(wifi.getEntryValues()));
		shadowOf(listView).performItemClick(position(listView, wifi));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the entry value "1", which the list stores as a string.
		shadowOf(choice).clickOnItem(1);
		// ListPreference posts this dismissal to the dialog's decor view, which the host does not run.
		choice.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", prefs.getString("global_preference_wifi", null));

		shadowOf(activity).clickMenuItem(R.id.menu_item_help);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.layout_help));

		pressBack(toolbar);
		assertTrue(activity.isFinishing());
	}

	/** Long-presses a row, types into the delay dialog it opens and presses a button; returns what it showed. */
	static String longPress(ListView listView, int position, String typed, int button) {
		// Calls the listener directly, passing null for the view and the position as the id.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's whole content is the text field, read before typing and then overwritten.
		EditText field = (EditText) shadowOf(dialog).getView();
		String shown = field.getText().toString();
		field.setText(typed);
		press(dialog, button);
		assertFalse(dialog.isShowing());
		return shown;
	}

	@Test
	public void longPressOnADefaultEditsItsDelay() {
		GlobalPreferencesActivity activity = openGlobalSettings();
		ListView listView = activity.getListView();
		int rotation = position(listView, activity.findPreference("global_preference_rotate"));

		// The first dialog shows "0" when no delay is stored, and "7" is saved as an int. An empty
		// entry leaves 7 in place, and the negative button discards "9".
		assertEquals("0", longPress(listView, rotation, "7", AlertDialog.BUTTON_POSITIVE));
		assertEquals(7, prefs.getInt("delay_rotation", 0));
		assertEquals("7", longPress(listView, rotation, "", AlertDialog.BUTTON_POSITIVE));
		assertEquals(7, prefs.getInt("delay_rotation", 0));
		longPress(listView, rotation, "9", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(7, prefs.getInt("delay_rotation", 0));
	}
}
