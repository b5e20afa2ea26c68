/*
 * Shows the global settings screen: a master switch under key activeService, a notify switch, and
 * three list preferences holding default values for rotation, wifi and bluetooth. The list keys
 * are the same global_preference_* keys that AppPreferencesActivity reads to word its per-app
 * summaries. onCreate builds the preference tree, places a toolbar as the per-app screen does,
 * binds the tree, then adds a footer row and a long-press handler to the list. A help menu item
 * opens an AlertDialog through the activity's managed-dialog calls, showDialog and onCreateDialog.
 */
package com.brinorex.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class GlobalPreferencesActivity extends PreferenceActivity {
	Context ctx = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen root = createPreferenceHierarchy();
		Toolbar toolbar;
		// Toolbar placement matches the per-app screen: inserted above the list from API 14, and
		// added after a padded list on older platforms.
		if (Build.VERSION.SDK_INT >= 14) {
			LinearLayout root2 =
					(LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			toolbar =
					(Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root2, false);
			toolbar.setTitle(getString(R.string.menu_item_settings));
			root2.addView(toolbar, 0);
			setContentView(root2);
		} else {
			ViewGroup root2 = (ViewGroup) findViewById(android.R.id.content);
			ListView content = (ListView) root2.getChildAt(0);
			root2.removeAllViews();

			toolbar =
					(Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root2, false);
			toolbar.setTitle(getString(R.string.menu_item_settings));

			int height;
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			} else {
				height = toolbar.getHeight();
			}
			content.setPadding(0, height, 0, 0);

			root2.addView(content);
			root2.addView(toolbar);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setPreferenceScreen(root);

		// The footer is added after the screen is bound, so the list's adapter covers the
		// preference rows plus this extra row.
		ListView listView = getListView();

		View footerView = View.inflate(this, R.layout.footer, null);
		listView.addFooterView(footerView);

		// Long presses are passed on to the row's item. Position indexes the list adapter, and
		// when that item implements View.OnLongClickListener, its return value decides whether the
		// press is consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean consumed = false;

				ListView listView = (ListView) parent;
				ListAdapter listAdapter = listView.getAdapter();
				Object obj = listAdapter.getItem(position);

				if ((obj != null) && (obj instanceof View.OnLongClickListener)) {
					View.OnLongClickListener longListener = (View.OnLongClickListener) obj;
					consumed = longListener.onLongClick(view);
				}

				return consumed;
			}
		});

	}

	private PreferenceScreen createPreferenceHierarchy() {

		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory globalPrefCat = new PreferenceCategory(this);
		globalPrefCat.setTitle(getText(R.string.global_settings_title));
		root.addPreference(globalPrefCat);

		Preference activeServicePref;
		if (Build.VERSION.SDK_INT >= 14) {
			activeServicePref = new SwitchPreference(this);
		} else {
			activeServicePref = new CheckBoxPreference(this);
		}
		// activeService and notify both default to true, so their toggles show as on until the
		// user turns them off.
		activeServicePref.setDefaultValue(true);
		activeServicePref.setKey("activeService");
		activeServicePref.setTitle(R.string.global_settings_active);
		activeServicePref.setSummary(R.string.global_settings_active_sum);
		globalPrefCat.addPreference(activeServicePref);

		PreferenceCategory notifyPrefCat = new PreferenceCategory(this);
		notifyPrefCat.setTitle(getText(R.string.global_settings_notify_title));
		root.addPreference(notifyPrefCat);

		Preference togglePrefNotify;
		if (Build.VERSION.SDK_INT >= 14) {
			togglePrefNotify = new SwitchPreference(this);
		} else {
			togglePrefNotify = new CheckBoxPreference(this);
		}
		togglePrefNotify.setDefaultValue(true);
		togglePrefNotify.setKey("notify");
		togglePrefNotify.setTitle(R.string.global_settings_notify);
		togglePrefNotify.setSummary(R.string.global_settings_notify_sum);
		notifyPrefCat.addPreference(togglePrefNotify);

		PreferenceCategory defaultPrefCat = new PreferenceCategory(this);
		defaultPrefCat.setTitle(getText(R.string.global_settings_default_title));
		root.addPreference(defaultPrefCat);

		// The three list preferences share the same display and return arrays and store a string
		// with default "0". AppPreferencesActivity parses these keys as integers and shows its
		// invert summary when the value is 1.
		MyListPreference defaultPrefRotate = new MyListPreference(this, "rotation");
		defaultPrefRotate.setEntries(R.array.listDisplayValues);
		defaultPrefRotate.setEntryValues(R.array.listReturnValues);
		defaultPrefRotate.setDialogTitle(R.string.global_settings_default_rotate_dialog);
		defaultPrefRotate.setDialogIcon(R.drawable.preferences);
		defaultPrefRotate.setKey("global_preference_rotate");
		defaultPrefRotate.setDefaultValue("0");
		defaultPrefRotate.setTitle(R.string.global_settings_default_rotate);
		defaultPrefRotate.setSummary(R.string.global_settings_default_rotate_sum);
		root.addPreference(defaultPrefRotate);

		MyListPreference defaultPrefWifi = new MyListPreference(this, "wifi");
		defaultPrefWifi.setEntries(R.array.listDisplayValues);
		defaultPrefWifi.setEntryValues(R.array.listReturnValues);
		defaultPrefWifi.setDialogTitle(R.string.global_settings_default_wifi_dialog);
		defaultPrefWifi.setDialogIcon(R.drawable.preferences);
		defaultPrefWifi.setKey("global_preference_wifi");
		defaultPrefWifi.setDefaultValue("0");
		defaultPrefWifi.setTitle(R.string.global_settings_default_wifi);
		defaultPrefWifi.setSummary(R.string.global_settings_default_wifi_sum);
		root.addPreference(defaultPrefWifi);

		MyListPreference defaultPrefBluetooth = new MyListPreference(this, "bluetooth");
		defaultPrefBluetooth.setEntries(R.array.listDisplayValues);
		defaultPrefBluetooth.setEntryValues(R.array.listReturnValues);
		defaultPrefBluetooth.setDialogTitle(R.string.global_settings_default_bluetooth_dialog);
		defaultPrefBluetooth.setDialogIcon(R.drawable.preferences);
		defaultPrefBluetooth.setKey("global_preference_bluetooth");
		defaultPrefBluetooth.setDefaultValue("0");
		defaultPrefBluetooth.setTitle(R.string.global_settings_default_bluetooth);
		defaultPrefBluetooth.setSummary(R.string.global_settings_default_bluetooth_sum);
		root.addPreference(defaultPrefBluetooth);

		return root;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled by returning true, but only the help item does
		// anything.
		if (item.getItemId() == R.id.menu_item_help) {
			// On the first showDialog call for this id the activity runs onCreateDialog, then
			// keeps the returned dialog and reuses it on later calls.
			showDialog(DIALOG_HELP_ID);
		}
		return true;
	}

	static final int DIALOG_HELP_ID = 0;

	/**
	 * Creates the various dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_HELP_ID falls through the switch, and null is returned.
		AlertDialog dialogDetails = null;

		switch (id) {
			case DIALOG_HELP_ID:
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.help, (ViewGroup) findViewById(R.id.layout_help));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialogDetails = builder.setView(layout)
						.setIcon(R.drawable.preferences)
						.setTitle(R.string.dialog_help_title)
						.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							// The OK button needs no handler body because AlertDialog buttons
							// dismiss the dialog themselves.
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
		}

		return dialogDetails;
	}

	/**
	 * These lifecycle overrides only call the platform implementation.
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
