/*
 * Robolectric tests of how MainActivity behaves in the free and pro builds, using
 * MainActivityTest's shared helpers. The pro case swaps in ProMainActivity, which differs only in
 * reporting the is_pro flag as true, so both builds run from one test source.
 */
package com.brinorex.library;

import static com.brinorex.library.MainActivityTest.click;
import static com.brinorex.library.MainActivityTest.dialogWithMessage;
import static com.brinorex.library.MainActivityTest.install;
import static com.brinorex.library.MainActivityTest.list;
import static com.brinorex.library.MainActivityTest.press;
import static com.brinorex.library.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FreeLimitAndProTest {

	/** Test-only: a MainActivity whose resources answer true for is_pro. */
	public static class ProMainActivity extends MainActivity {
		private Resources proResources;

		@Override
		public Resources getResources() {
			// Built once and cached; setImpl hands it the base object's implementation so every
			// lookup except is_pro resolves as before.
			if (proResources == null) {
				Resources base = super.getResources();
				proResources = new Resources(getClassLoader()) {
					@Override
					public boolean getBoolean(int id) {
						return id == R.bool.is_pro || super.getBoolean(id);
					}
				};
				proResources.setImpl(base.getImpl());
			}
			return proResources;
		}
	}

	@Before
	public void setUp() {
		// Three ordinary user apps: the limit test gives settings to two and needs a third to tap.
		install("com.example.zed", "Zed Game", 0);
		install("com.example.alpha", "alpha Notes", 0);
		install("com.example.third", "Third", 0);
	}

	@Test
	public void freeBuildLimitsSettingsToTwoApps() {
		// Two apps already hold a switch, so the third counts past the free limit.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("wifi_com.example.zed", true).putBoolean("autoRotate_com.example.alpha", true).commit();
		MainActivity activity = start(MainActivity.class);
		ListView all = list(activity, 1);

		click(all, "Third");
		// The tap on a third app starts nothing and shows the limit dialog; its buy button opens
		// the store link as a view intent.
		assertNull(shadowOf(activity).getNextStartedActivity());
		DialogFragment limit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Buy Dialog Fragment");
		press((AlertDialog) limit.getDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(activity.getString(R.string.pro_market_uri), store.getDataString());

		// An app that already has settings still opens normally despite the limit.
		click(all, "Zed Game");
		assertEquals("com.example.zed", shadowOf(activity).getNextStartedActivity().getStringExtra("packName"));
	}

	@Test
	public void proBuildOffersToUninstallTheFreeVersion() {
		// The pro build prompts only when this package is installed; the positive button opens the
		// system application settings list.
		install("com.brinorex", "Free", 0);
		MainActivity activity = start(ProMainActivity.class);

		press(dialogWithMessage(activity.getString(R.string.uninstall_free)), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(activity).clickMenuItem(R.id.menu_item_about);
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.textViewVersion);
		// The about dialog's version text reflects the pro flag.
		assertEquals("1.0 Pro", version.getText().toString());
	}

	@Test
	public void proBuildWithoutTheFreeVersionAsksNothing() {
		MainActivity activity = start(ProMainActivity.class);

		assertNull(dialogWithMessage(activity.getString(R.string.uninstall_free)));
	}
}
