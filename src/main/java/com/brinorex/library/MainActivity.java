/*
 * Shows installed apps in three swipeable tabs, in page order 0, 1 and 2: apps that are not system
 * apps or are updated system apps, all apps, and apps with at least one of the autoRotate_,
 * screenTimeout_, bluetooth_ or wifi_ preference flags set for their package. onCreate may prompt
 * for the write-settings and usage-access grants, builds the tabs and the pager, then starts
 * getInstalledApps, which scans and sorts the three lists off the main thread and publishes them
 * to the static appList. Tab selection, tab reselection and each shared-preference change push
 * those lists into the pager's three MyListFragment instances, and a preference change also
 * rebuilds the active list from the all list. Both onStart and onRestart send an alarm-action
 * broadcast to StartupIntentReceiver.
 */
package com.brinorex.library;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements ActionBar.TabListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * IDs for showDialog; only the about and help IDs have a case in onCreateDialog.
     */
    static final int DIALOG_ABOUT_ID = 0;
    static final int DIALOG_HELP_ID = 1;
    static final int DIALOG_BUY_ID = 2;

    /**
     * Static, so MyListFragment reads index 2 from it to count active apps. It stays empty until
     * getInstalledApps finishes, then holds three lists in page order: downloaded, all, active.
     */
    public static List<List<AppInfo>> appList = new ArrayList<List<AppInfo>>();
    
    Context context = this;
    
	/**
	 * Set only in onPostExecute; onTabSelected ignores selections until then because appList has
	 * no lists before the load ends.
	 */
	public boolean appsFetched = false;
    ViewPager mViewPager;
	SectionsPagerAdapter mSectionsPagerAdapter;
	AlarmManager alarmManager;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	           
	    setContentView(R.layout.activity_main);

	    // Default usage-access prompt text; on API 23 and above dialog_permission1 replaces it.
	    String promptMessage = getResources().getString(R.string.dialog_permission);
	    
	    // From API 23, changing system settings needs a user grant made on the
	    // manage-write-settings screen, and canWrite reports whether it has been given.
	    if (android.os.Build.VERSION.SDK_INT >= 23) {
	    	promptMessage = getResources().getString(R.string.dialog_permission1);
	    	if (!Settings.System.canWrite(this)) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage(R.string.dialog_permission2)
		    	    .setCancelable(true)
		    	    .setPositiveButton(R.string.dialog_permission_button, new DialogInterface.OnClickListener() {
		    	        public void onClick(DialogInterface dialog, int id) {
		    	        	startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS));
		    	        }
		    	    });
		    	AlertDialog alert = builder.create();
		    	alert.show();	
	    	}
	    }
	    
        // The usage-access check runs on API 22 and above; when both grants are missing, both
        // dialogs are shown.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            if (needPermissionForUsageStats(this)) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setMessage(promptMessage)
            	    .setCancelable(true)
            	    .setPositiveButton(R.string.dialog_permission_button, new DialogInterface.OnClickListener() {
            	        public void onClick(DialogInterface dialog, int id) {
            	        	startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            	        }
            	    });
            	AlertDialog alert = builder.create();
            	alert.show();
            }
        }

	    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered in onDestroy, so each preference change while the
		// activity exists reaches onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
	        
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
	    mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	    
	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    mViewPager.setAdapter(mSectionsPagerAdapter);
	    // Keeps the selected action-bar tab in step with swipes; onTabSelected moves the pager the
	    // other way.
	    mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	        @Override
	        public void onPageSelected(int position) {
	            actionBar.setSelectedNavigationItem(position);
	        }
	    });
	    
	    // One tab per page in adapter order, so a tab position equals both the page index and the
	    // appList index.
	    for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
	        actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
	    }
	    
	    // The fragments stay empty until this task's onPostExecute hands them the lists.
	    new getInstalledApps().execute();
	}
	
	@Override
	public void onRestart () {
		// Sends the alarm broadcast each time the activity comes back from being stopped.
		checkServiceActive();
		
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		checkServiceActive();
		
		super.onStart();		
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {

		// Rebuilds the active list by filtering the all list with the same four per-package flags
		// used at load time; for example, setting wifi_ plus a package name to true puts that app
		// in the active list. All three fragments are then refreshed, so the row markers on the
		// other two tabs are redrawn as well.
		List<AppInfo> appsActive = new ArrayList<AppInfo>();
		
		// Index 2 must already exist, so this depends on appList holding the three loaded lists.
		appList.get(2).clear();

		for (AppInfo app : appList.get(1)) {
			if (sharedPrefs.getBoolean("autoRotate_" + app.getPackageName(), false) || sharedPrefs.getBoolean("screenTimeout_" + app.getPackageName(), false) || sharedPrefs.getBoolean("bluetooth_" + app.getPackageName(), false) || sharedPrefs.getBoolean("wifi_" + app.getPackageName(), false)) {
				appsActive.add(app);
			}
		
			Collections.sort(appsActive);
		}
		
		// Replaces the list at index 2, so appList keeps one list per page.
		appList.set(2, appsActive);

        // Each update clears and refills that fragment's adapter, which redraws the settings
        // markers from the current flags.
        mSectionsPagerAdapter.updateDownloadedAppsFragment(appList.get(0));
        mSectionsPagerAdapter.updateAllAppsFragment(appList.get(1));
        mSectionsPagerAdapter.updateActiveAppsFragment(appList.get(2));
	}

	/**
	 * Shown only on pro builds, from onPostExecute. getApplicationInfo throws
	 * NameNotFoundException when the named package is absent, so the dialog appears only when that
	 * package is installed; Yes opens the system application settings list and No just closes the
	 * dialog.
	 */
	@SuppressWarnings("deprecation")
	private void checkFreeVersionIsInstalled() {

	    try{
	        getPackageManager().getApplicationInfo("com.brinorex", 0 );
	        
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getResources().getString(R.string.uninstall_free))
	    	       .setCancelable(false)
	    	       .setTitle(" ")
	    	       .setIcon(R.drawable.exclamation)
	    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
	    	           }
	    	       })
	    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    	
	    } catch(PackageManager.NameNotFoundException e) {
	        // free version not installed
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Stays true for the three handled items; any other item is passed to the superclass and
	    // its result is returned.
	    boolean returnVal = true;
	    
	    if (item.getItemId() == R.id.menu_item_about) {
	    	// showDialog builds each ID's dialog once through onCreateDialog and reuses it
	    	// afterwards, so the version text is set only on the first show.
	    	showDialog(DIALOG_ABOUT_ID);
	    }
	    else if (item.getItemId() == R.id.menu_item_help) {
	    	showDialog(DIALOG_HELP_ID);
	    }
	    else if (item.getItemId() == R.id.menu_item_settings) {
	    	startActivity(new Intent(this, GlobalPreferencesActivity.class));
	    }
	    else {
	    	returnVal = super.onOptionsItemSelected(item);
	    }
	    
	    return returnVal;
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

		// Selections made before the load finishes do nothing, including any made while the tabs
		// are being added in onCreate.
		if (appsFetched) {
			switch (tab.getPosition()) {
				case 0:
					 mSectionsPagerAdapter.updateDownloadedAppsFragment(appList.get(0));
					 break;
				case 1:
					 mSectionsPagerAdapter.updateAllAppsFragment(appList.get(1));
					 break;
				case 2:
					 mSectionsPagerAdapter.updateActiveAppsFragment(appList.get(2));
					 break;
			}

			// Moves the pager to the page that matches the chosen tab.
			mViewPager.setCurrentItem(tab.getPosition());
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Refreshes the current page's data without moving the pager; this reads appList without
		// the appsFetched check, so the lists must already be loaded.
		switch (tab.getPosition()) {
			case 0:
				 mSectionsPagerAdapter.updateDownloadedAppsFragment(appList.get(0));
				 break;
			case 1:
				 mSectionsPagerAdapter.updateAllAppsFragment(appList.get(1));
				 break;
			case 2:
				 mSectionsPagerAdapter.updateActiveAppsFragment(appList.get(2));
				 break;
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout;
        String versionInfo = "Free";
	    Resources res = getResources();
	    
		switch (id) {
			case DIALOG_ABOUT_ID:
				layout = inflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.layout_about));

		        if (res.getBoolean(R.bool.is_pro)) {
		        	versionInfo = "Pro";
		        }
		        
	            TextView version = (TextView) layout.findViewById(R.id.textViewVersion);
	            // Looks up this app's own package; the checked exception still has to be caught.
	            try {
	            	version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " " + versionInfo);
	            } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace();
	            }
				
				dialog = new AlertDialog.Builder(MainActivity.this)
	    			.setView(layout)
	    			.setIcon(R.drawable.icon)
	    			.setTitle(R.string.dialog_about_title)
	    			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		    			// The button only closes the dialog, which AlertDialog does by default.
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				// OK
		    			}
	    			})
	    			.create();
	    			
				break;
				
			case DIALOG_HELP_ID:
				layout = inflater.inflate(R.layout.help, (ViewGroup) findViewById(R.id.layout_help));
				
				dialog = new AlertDialog.Builder(MainActivity.this)
	    			.setView(layout)
	    			.setIcon(R.drawable.preferences)
	    			.setTitle(R.string.dialog_help_title)
	    			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				// OK
		    			}
	    			})
	    			.create();
	    			
				break;

		}
		
		return dialog;
	}	

	/**
	 * Uses an explicit intent addressed to StartupIntentReceiver and carrying the alarm action; it
	 * is called from onStart and onRestart.
	 */
	public void checkServiceActive () {
		Intent i = new Intent (this, StartupIntentReceiver.class);
		i.setAction("com.brinorex.action.ALARM");
		sendBroadcast(i);	
	}
	
    /**
     * Keeps one MyListFragment field per page and returns those fields from getItem, so the three
     * update methods act on the fragments the pages are built from.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
    	
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

    	/**
    	 * Created together with the adapter; updateData does nothing on them until each fragment's
    	 * onActivityCreated has created its list adapter.
    	 */
    	MyListFragment downloadedFragment = new MyListFragment();
    	MyListFragment allFragment = new MyListFragment();
    	MyListFragment activeFragment = new MyListFragment();
        
        @Override
        public Fragment getItem(int position) {
        	// Positions outside 0 to 2 give null, and getCount keeps the pager inside that range.
        	Fragment fragment = null;
        	
            switch (position) {
            case 0:
            	fragment = downloadedFragment;
            	break;
            case 1:
            	fragment = allFragment;
            	break;
            case 2:
            	fragment = activeFragment;
            	break;
            }
            
        	return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale, and onCreate uses them as the tab
            // text.
            Locale l = Locale.getDefault();
            String string = null;
            
            switch (position) {
                case 0:
                    string = getString(R.string.downloaded).toUpperCase(l);
                    break;
                case 1:
                    string = getString(R.string.all).toUpperCase(l);
                    break;
                case 2:
                    string = getString(R.string.active).toUpperCase(l);
                    break;
            }
            
            return string;
        }
        
        public void updateDownloadedAppsFragment(List<AppInfo> apps) {
        	downloadedFragment.updateData(apps);
        }
        
        public void updateAllAppsFragment(List<AppInfo> apps) {
        	allFragment.updateData(apps);
        }
        
        public void updateActiveAppsFragment(List<AppInfo> apps) {
        	activeFragment.updateData(apps);
        }
        
    }

	/**
	 * Scans installed packages on a background thread while a non-cancelable progress dialog,
	 * opened in onPreExecute, blocks the screen until onPostExecute dismisses it.
	 */
	public class getInstalledApps extends AsyncTask<Void, Void, List<List<AppInfo>>> {
		ProgressDialog dialog;
		
		@Override
		protected List<List<AppInfo>> doInBackground(Void... filter_apps) {
			List<AppInfo> appsDownloaded = new ArrayList<AppInfo>();
			List<AppInfo> appsAll = new ArrayList<AppInfo>();
			List<AppInfo> appsActive = new ArrayList<AppInfo>();
			// This local list hides the static appList; it reaches the static field only in
			// onPostExecute, on the main thread.
			List<List<AppInfo>> appList = new ArrayList<List<AppInfo>>();
	        final List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	        PackageManager packageManager = getPackageManager();
	        
	        for (int i = 0; i < packs.size(); i++) {
	            PackageInfo packageInfo = packs.get(i);
	            AppInfo app = new AppInfo();
	            
	            app.setAppname(packageInfo.applicationInfo.loadLabel(packageManager).toString());
	            app.setPackageName(packageInfo.applicationInfo.packageName);
	 	        app.setIcon(packageInfo.applicationInfo.loadIcon(packageManager));
	            
	            // An app counts as downloaded when it lacks FLAG_SYSTEM or carries
	            // FLAG_UPDATED_SYSTEM_APP; for example, a preinstalled app that has been updated
	            // has both flags and is included.
	            if ( (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ) {
	            	appsDownloaded.add(app);
	            }

				// Same four-flag rule as onSharedPreferenceChanged and MyArrayAdapter.getView;
				// changing it in only one place would make the active tab and the row markers
				// disagree.
				if (prefs.getBoolean("autoRotate_" + app.getPackageName(), false) || prefs.getBoolean("screenTimeout_" + app.getPackageName(), false) || prefs.getBoolean("bluetooth_" + app.getPackageName(), false) || prefs.getBoolean("wifi_" + app.getPackageName(), false)) {
					appsActive.add(app);
				}

				// Every package goes into the all list, and the same AppInfo object may also sit
				// in the other two lists.
				appsAll.add(app);
	        }
	        
	        // Each list is sorted by AppInfo's natural ordering.
	        Collections.sort(appsDownloaded);
	        Collections.sort(appsAll);
	        Collections.sort(appsActive);

	        // The insertion order fixes the indices 0, 1 and 2 that the pages, tabs and
	        // MyListFragment rely on.
	        appList.add(appsDownloaded);
	        appList.add(appsAll);
	        appList.add(appsActive);
	        
			return appList;
		}
		
		@Override
		protected void onPreExecute() {
	        dialog = new ProgressDialog(MainActivity.this);
	        dialog.setMessage(getString(R.string.dialog));
	        dialog.setCancelable(false);
	        dialog.show();
		}
		
		@Override
		protected void onPostExecute(List<List<AppInfo>> apps) {
			// Publishing to the static field lets MyListFragment and later preference changes see
			// the lists.
			appList = apps;
			
	        dialog.dismiss();
	        
	        appsFetched = true;
			
	        mSectionsPagerAdapter.updateDownloadedAppsFragment(apps.get(0));
	        mSectionsPagerAdapter.updateAllAppsFragment(apps.get(1));
	        mSectionsPagerAdapter.updateActiveAppsFragment(apps.get(2));
	        
	        // Pro builds run the installed-package check only after the lists are on screen.
	        if (getResources().getBoolean(R.bool.is_pro)) {
	        	checkFreeVersionIsInstalled();
	        }
	    }
	}

    /**
     * Asks AppOpsManager whether this app's uid holds the get-usage-stats op. Any mode other than
     * MODE_ALLOWED, MODE_DEFAULT included, counts as needing the grant, and so does a failed
     * lookup of the app's own package.
     */
    public static boolean needPermissionForUsageStats(Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            return (mode != AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
