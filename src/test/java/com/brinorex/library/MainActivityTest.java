/*
 * Robolectric tests of the main screen, plus the static helpers that the other test classes
 * import. Each test installs fake packages, starts MainActivity through start so its background
 * load has finished, then reads the static appList pages or drives the visible lists, dialogs and
 * menu. Pages are 0 DOWNLOADED, 1 ALL and 2 ACTIVE.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The package of the app under test, used to set its app-op modes.
	 */
	static final String SELF = "com.brinorex.library";
	SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		install("com.example.zed", "Zed Game", 0);
		install("com.example.alpha", "alpha Notes", 0);
		// A plain system app and an updated system app, to show which pages include each kind.
		install("com.android.core", "Core", ApplicationInfo.FLAG_SYSTEM);
		install("com.android.maps", "Maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
	}

	/**
	 * Registers a fake package with the shadow package manager; nonLocalizedLabel becomes the name
	 * the lists show, and flags mark system or updated system apps.
	 */
	static void install(String packageName, String label, int flags) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		packageInfo.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
	}

	/** Starts the activity as the launcher does and lets its background load finish. */
	static <T extends MainActivity> T start(Class<T> activityClass) {
		// The paused executor holds every AsyncTask until runAll, so the load happens at a known
		// moment; idling the main looper then delivers the results it posted back.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		T activity = Robolectric.buildActivity(activityClass).setup().get();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static List<String> names(List<AppInfo> apps) {
		List<String> names = new ArrayList<String>();
		for (AppInfo app : apps) {
			names.add(app.getAppname());
		}
		return names;
	}

	static ListView list(MainActivity activity, int page) {
		// Idling after the page switch lets the fragment create its view before its list is read.
		activity.mViewPager.setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
		return ((MyListFragment) activity.mSectionsPagerAdapter.getItem(page)).getListView();
	}

	static View row(ListView listView, String name) {
		// Rows exist only once populated; the text match is by containment.
		shadowOf(listView).populateItems();
		return shadowOf(listView).findItemContainingText(name);
	}

	static void click(ListView listView, String name) {
		// Idling lets the started activity or shown dialog register before the test checks for it.
		shadowOf(listView).performItemClick(shadowOf(listView).findIndexOfItemContainingText(name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialogWithMessage(CharSequence message) {
		// Returns the first showing AlertDialog with this exact message, or null, which tests use
		// to assert that a prompt is absent.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(shadowOf((AlertDialog) dialog).getMessage())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsThreeTabsSortedByNameWithActiveApps() {
		prefs.edit().putBoolean("wifi_com.example.zed", true).commit();

		MainActivity activity = start(MainActivity.class);

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Core, a plain system app, is missing from DOWNLOADED while Maps, an updated system app,
		// stays. Names sort ignoring case, so "alpha Notes" precedes "App Settings", the app under
		// test itself. ACTIVE holds only Zed Game, the one app with a switch on.
		assertEquals("[alpha Notes, App Settings, Maps, Zed Game]", names(MainActivity.appList.get(0)).toString());
		assertEquals("[alpha Notes, App Settings, Core, Maps, Zed Game]", names(MainActivity.appList.get(1)).toString());
		assertEquals("[Zed Game]", names(MainActivity.appList.get(2)).toString());

		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals("DOWNLOADED", actionBar.getTabAt(0).getText());
		assertEquals("ALL", actionBar.getTabAt(1).getText());
		assertEquals("ACTIVE", actionBar.getTabAt(2).getText());

		ListView all = list(activity, 1);
		assertEquals(1, actionBar.getSelectedNavigationIndex());
		assertEquals(View.VISIBLE, row(all, "Zed Game").findViewById(R.id.settings).getVisibility());
		// Core's settings button is hidden but keeps its space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, row(all, "Core").findViewById(R.id.settings).getVisibility());
		assertNotNull(((android.widget.ImageView) row(all, "Core").findViewById(R.id.icon)).getDrawable());

		actionBar.selectTab(actionBar.getTabAt(2));
		assertEquals(2, activity.mViewPager.getCurrentItem());
	}

	@Test
	public void promptsForMissingGrantsAndOpensTheirScreens() {
		Context context = RuntimeEnvironment.getApplication();
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int uid = context.getApplicationInfo().uid;
		// Errored and default modes both leave the grants missing, so both prompts appear; each
		// positive button opens the matching system screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, SELF, AppOpsManager.MODE_ERRORED);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, SELF, AppOpsManager.MODE_DEFAULT);

		MainActivity activity = start(MainActivity.class);

		AlertDialog write = dialogWithMessage(activity.getString(R.string.dialog_permission2));
		AlertDialog usage = dialogWithMessage(activity.getString(R.string.dialog_permission1));
		press(write, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		press(usage, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void noPromptOnceGranted() {
		// No modes are set here, and neither prompt appears.
		MainActivity activity = start(MainActivity.class);

		assertNull(dialogWithMessage(activity.getString(R.string.dialog_permission2)));
		assertNull(dialogWithMessage(activity.getString(R.string.dialog_permission1)));
	}

	@Test
	public void tappingARowOpensThatAppsSettings() {
		MainActivity activity = start(MainActivity.class);

		click(list(activity, 0), "Zed Game");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.example.zed", intent.getStringExtra("packName"));
		assertEquals("Zed Game", intent.getStringExtra("appName"));
	}

	@Test
	public void preferenceWritesRebuildTheActiveList() {
		MainActivity activity = start(MainActivity.class);
		ListView active = list(activity, 2);

		// These writes come after start, so the lists can change only through the activity's
		// preference listener.
		prefs.edit().putBoolean("screenTimeout_com.example.zed", true).commit();
		prefs.edit().putBoolean("autoRotate_com.android.core", true).commit();

		// The rebuild replaces the pages rather than adding to them: still three, ACTIVE now has
		// Core and Zed Game in name order, and ALL keeps its five.
		assertEquals(3, MainActivity.appList.size());
		assertEquals("[Core, Zed Game]", names(MainActivity.appList.get(2)).toString());
		assertEquals(2, active.getAdapter().getCount());
		TextView firstRow = active.getAdapter().getView(0, null, active).findViewById(R.id.label);
		assertEquals("Core", firstRow.getText().toString());
		assertEquals(5, list(activity, 1).getAdapter().getCount());
	}

	@Test
	public void menuShowsAboutHelpAndOpensSettings() {
		MainActivity activity = start(MainActivity.class);

		// The free build's about dialog shows the version with a Free suffix.
		shadowOf(activity).clickMenuItem(R.id.menu_item_about);
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.textViewVersion);
		assertEquals("1.0 Free", version.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_item_help);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.layout_help));

		shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
		assertEquals(GlobalPreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
