/*
 * Robolectric tests of the polling receiver. Starting MainActivity runs the first receipt; each
 * nextReceipt then advances the clock and fires the alarm that receipt set, so a test can step
 * through receipts with set gaps. toFront plants a foreground usage event, and results are read
 * from system settings and the shadow Wi-Fi, Bluetooth, alarm and notification managers.
 */
package com.brinorex.library;

import static com.brinorex.library.MainActivityTest.install;
import static com.brinorex.library.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupIntentReceiverTest {

	static final String GAME = "com.example.zed";
	static final String OTHER = "com.example.alpha";

	Application context;
	SharedPreferences prefs;
	WifiManager wifi;
	BluetoothAdapter bluetooth;
	AlarmManager alarmManager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		install(GAME, "Zed Game", 0);
		install(OTHER, "alpha Notes", 0);
		// Known starting state: Wi-Fi off, rotation off and a 30-second timeout, which the first
		// test expects back once the game leaves the front.
		wifi.setWifiEnabled(false);
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
	}

	void toFront(String packageName) {
		UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		// A second back, well inside the receiver's window, whose end the query leaves out.
		shadowOf(usageStats).addEvent(packageName, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	/** Lets time pass, then fires the alarm that the last receipt set. */
	void nextReceipt(int seconds) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		// The next scheduled alarm is the one the last receipt set three seconds ahead; firing it
		// is what runs the receiver again.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		shadowOf(alarmManager).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	int system(String name) {
		// -1 marks a setting that was never written.
		return Settings.System.getInt(context.getContentResolver(), name, -1);
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void frontAppGetsItsSettingsUntilAnotherComesInFront() {
		prefs.edit().putBoolean("autoRotate_" + GAME, true).putBoolean("screenTimeout_" + GAME, true)
				.putBoolean("wifi_" + GAME, true).putBoolean("bluetooth_" + GAME, true).commit();
		toFront(GAME);

		start(MainActivity.class);

		// All four switches on turn every setting on, the timeout to the maximum, and the
		// notification names the app by its label.
		assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(bluetooth.isEnabled());
		assertEquals(Integer.MAX_VALUE, system(Settings.System.SCREEN_OFF_TIMEOUT));
		assertTrue(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Zed Game"));

		toFront(OTHER);
		nextReceipt(3);

		// The other app has no switches, so every setting goes back, including the 30000 timeout
		// saved when the game arrived.
		assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());
		assertEquals(30000, system(Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void globalDefaultOfOneTurnsTheMeaningAround() {
		prefs.edit().putString("global_preference_rotate", "1").putBoolean("autoRotate_" + GAME, true).commit();
		// With a global rotate default of "1", an app with no switch gets rotation on, and the
		// game, whose switch is on, gets it turned off.
		toFront(OTHER);

		start(MainActivity.class);
		assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));

		toFront(GAME);
		nextReceipt(3);
		assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void delayHoldsTheChangeBackUntilItHasPassed() {
		prefs.edit().putBoolean("wifi_" + GAME, true).putInt("delay_wifi", 10).commit();
		toFront(GAME);

		// The delay counts from the first receipt that noted the game: 0 s and then 6 s are under
		// 10 and change nothing, and 6 + 4 = 10 s passes and turns Wi-Fi on.
		start(MainActivity.class);
		assertFalse(wifi.isWifiEnabled());

		nextReceipt(6);
		assertFalse(wifi.isWifiEnabled());

		nextReceipt(4);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void notifyOffPostsNothing() {
		prefs.edit().putBoolean("notify", false).putBoolean("autoRotate_" + GAME, true).commit();
		toFront(GAME);

		start(MainActivity.class);

		// The change still applies; only the notification is skipped.
		assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void serviceOffCancelsTheAlarmAndChangesNothing() {
		MainActivity activity = start(MainActivity.class);
		// One alarm exists after the first receipt.
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

		prefs.edit().putBoolean("activeService", false).putBoolean("autoRotate_" + GAME, true).commit();
		toFront(GAME);
		// With the service switch off, the receipt cancels the alarm and returns before touching
		// rotation, though the game's switch asks for it.
		activity.checkServiceActive();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
		assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
	}

	@Test
	public void bootBroadcastStartsTheService() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// A boot broadcast alone reaches the receiver and schedules the first alarm.
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
	}
}
