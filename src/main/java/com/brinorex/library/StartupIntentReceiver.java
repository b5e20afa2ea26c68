/*
 * Runs once per broadcast, at boot or from its own alarm: it finds the app most recently moved to
 * the front, then brings auto-rotate, Wi-Fi, Bluetooth and the screen timeout in line with that
 * app's switches, each only after its own delay. User switches come from the default preferences,
 * and what must last between receipts lives in the state file. After any change it may post a
 * notification, then sets a one-shot alarm three seconds ahead, so polling continues only while
 * each receipt reschedules the next.
 */
package com.brinorex.library;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * The service: on each alarm (and at boot) it finds the app in front and makes auto-rotate,
 * Wi-Fi, Bluetooth and the screen timeout what that app's switches ask for, then sets the alarm
 * for the next receipt.
 */
public class StartupIntentReceiver extends BroadcastReceiver {

	static final String ACTION_ALARM = "com.brinorex.action.ALARM";
	// Its own file: a write to the default preferences fires MainActivity's listener.
	static final String STATE_PREFS = "service_state";
	/**
	 * Each receipt sets one alarm this far ahead rather than a repeating alarm.
	 */
	static final long INTERVAL_MILLIS = 3000;
	/**
	 * findFrontApp looks this far back; if no app came to front within it, the app stored last is
	 * kept.
	 */
	static final long FOREGROUND_WINDOW_MILLIS = 60000;
	static final int NOTIFICATION_ID = 1;

	/**
	 * Filled in onReceive before wanted, delayPassed and notifyChange read them.
	 */
	private SharedPreferences prefs;
	private String frontApp;
	private long secondsInFront;

	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences state = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, StartupIntentReceiver.class);
		alarmIntent.setAction(ACTION_ALARM);
		// Same action, component, request code and flags every time, so this matches the previous
		// receipt's PendingIntent and cancel or set acts on that one alarm rather than adding
		// another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

		// Defaults to on; when off the alarm is cancelled and nothing is rescheduled, so polling
		// stops until another broadcast arrives.
		if (!prefs.getBoolean("activeService", true)) {
			alarmManager.cancel(pendingIntent);
			return;
		}

		// The time in front is kept on the elapsed clock, which starts again at boot.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			state.edit().remove("front").commit();
		}
		// No fresh event keeps the app noted last; a new one restarts the delays.
		long now = SystemClock.elapsedRealtime();
		String newFront = findFrontApp(context);
		if (newFront != null && !newFront.equals(state.getString("front", null))) {
			state.edit().putString("front", newFront).putLong("front_since", now).commit();
		}
		frontApp = state.getString("front", null);
		// Whole seconds: an app noted 9.5 s ago gives 9; with no stored start the default is now,
		// giving 0.
		secondsInFront = (now - state.getLong("front_since", now)) / 1000;

		boolean changed = false;
		if (frontApp != null) {
			ContentResolver resolver = context.getContentResolver();

			boolean rotate = wanted("autoRotate_", "global_preference_rotate");
			boolean rotating = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
			if (rotate != rotating && delayPassed("rotation")) {
				Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, rotate ? 1 : 0);
				changed = true;
			}

			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			boolean wifi = wanted("wifi_", "global_preference_wifi");
			if (wifiManager != null && wifi != wifiManager.isWifiEnabled() && delayPassed("wifi")) {
				wifiManager.setWifiEnabled(wifi);
				changed = true;
			}

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			boolean bluetooth = wanted("bluetooth_", "global_preference_bluetooth");
			if (bluetoothAdapter != null && bluetooth != bluetoothAdapter.isEnabled() && delayPassed("bluetooth")) {
				if (bluetooth) {
					bluetoothAdapter.enable();
				} else {
					bluetoothAdapter.disable();
				}
				changed = true;
			}

			// The old timeout is saved once and given back when no such app is in front.
			boolean keepScreenOn = prefs.getBoolean("screenTimeout_" + frontApp, false);
			// The saved_timeout key doubles as the flag that the timeout is overridden: the first
			// keep-on app saves the device value (60000 if unset) and sets the maximum, a second
			// keep-on app in a row saves nothing, and the first app without the switch restores it
			// and drops the key.
			if (keepScreenOn && !state.contains("saved_timeout")) {
				state.edit().putInt("saved_timeout", Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)).commit();
				Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
				changed = true;
			} else if (!keepScreenOn && state.contains("saved_timeout")) {
				Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, state.getInt("saved_timeout", 60000));
				state.edit().remove("saved_timeout").commit();
				changed = true;
			}
		}

		if (changed && prefs.getBoolean("notify", true)) {
			notifyChange(context);
		}

		// Reached on every receipt past the service switch, even with no front app known.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_MILLIS, pendingIntent);
	}

	/**
	 * The global default ("1" is on) where the app's switch is off, the opposite where it is on.
	 */
	private boolean wanted(String switchPrefix, String globalKey) {
		// Example: global "1" with the switch on gives false; a missing global reads as "0", so a
		// switch left off then gives false.
		boolean globalOn = "1".equals(prefs.getString(globalKey, "0"));
		return prefs.getBoolean(switchPrefix + frontApp, false) != globalOn;
	}

	private boolean delayPassed(String setting) {
		// A missing delay reads as 0, so the change applies on the first receipt.
		return secondsInFront >= prefs.getInt("delay_" + setting, 0);
	}

	@SuppressWarnings("deprecation")
	private String findFrontApp(Context context) {
		String front = null;

		if (Build.VERSION.SDK_INT > 21) {
			long now = System.currentTimeMillis();
			UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			UsageEvents events = usageStatsManager.queryEvents(now - FOREGROUND_WINDOW_MILLIS, now);
			UsageEvents.Event event = new UsageEvents.Event();
			long newest = Long.MIN_VALUE;
			while (events != null && events.hasNextEvent()) {
				events.getNextEvent(event);
				// Keeps the newest foreground event; with >= the later of two equal time stamps
				// wins, and an empty window leaves front null.
				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= newest) {
					newest = event.getTimeStamp();
					front = event.getPackageName();
				}
			}
		} else {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			if (!tasks.isEmpty()) {
				front = tasks.get(0).topActivity.getPackageName();
			}
		}

		return front;
	}

	private void notifyChange(Context context) {
		PackageManager packageManager = context.getPackageManager();
		CharSequence appName = frontApp;
		try {
			appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(frontApp, 0));
		} catch (PackageManager.NameNotFoundException e) {
			// the package name stands in for the label
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(context.getString(R.string.notify_changed, appName))
			.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each notification replace the last instead of stacking.
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
