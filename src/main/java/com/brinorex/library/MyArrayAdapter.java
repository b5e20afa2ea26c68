/*
 * Draws one row per AppInfo with its label and icon, plus a settings marker when any of the four
 * per-package flags is true in the default shared preferences. The add and clear overrides keep
 * the apps list that getView reads in step with ArrayAdapter's items, and rows are reused through
 * a ViewHolder stored as each view's tag.
 */
package com.brinorex.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the rows in apps, alongside ArrayAdapter's storage. getView reads from
 * apps, so items must come in through add and leave through clear.
 */
public class MyArrayAdapter extends ArrayAdapter<AppInfo> {
	
	private List<AppInfo> apps;
	private Activity context;
	private SharedPreferences prefs;

	public MyArrayAdapter(Activity context) {
		super(context, R.layout.rowlayout);
		
		this.context = context;
		apps = new ArrayList<AppInfo>();
		// Read again on each getView, so a flag change shows the next time a row is drawn.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void add(AppInfo object) {
		apps.add(object);
		
		super.add(object);
	}
	
	/**
	 * Clears both lists so that stale rows don't stay in apps.
	 */
	public void clear() {
		apps.clear();
		
		super.clear();
	}
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById; MyListFragment also reads
	 * imageViewSettings from it to test whether a row is active.
	 */
	static class ViewHolder {
	    public TextView textView;
	    public ImageView imageViewIcon;
	    public ImageView imageViewSettings;
  	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		// Only newly inflated rows get a holder; recycled rows already carry one in their tag.
		if (rowView == null) {
		    LayoutInflater inflater = context.getLayoutInflater();
		    rowView = inflater.inflate(R.layout.rowlayout, null, true);
		    
		    ViewHolder holder = new ViewHolder();
		    
		    holder.textView = (TextView) rowView.findViewById(R.id.label);
		    holder.imageViewIcon = (ImageView) rowView.findViewById(R.id.icon);
		    holder.imageViewSettings = (ImageView) rowView.findViewById(R.id.settings);
		    
		    rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		holder.textView.setText(apps.get(position).getAppname());
		holder.imageViewIcon.setImageDrawable(apps.get(position).getIcon());
		// Reset first, because a recycled row may still show the marker of the app it drew before.
		holder.imageViewSettings.setVisibility(View.INVISIBLE);
		
		if (prefs.getBoolean("autoRotate_" + apps.get(position).getPackageName(), false) || prefs.getBoolean("screenTimeout_" + apps.get(position).getPackageName(), false) || prefs.getBoolean("bluetooth_" + apps.get(position).getPackageName(), false) || prefs.getBoolean("wifi_" + apps.get(position).getPackageName(), false)) {
		    holder.imageViewSettings.setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}
}
