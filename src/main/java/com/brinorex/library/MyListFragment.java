/*
 * List page that shows the last AppInfo list given to updateData and opens AppPreferencesActivity
 * for a tapped app. When the is_pro resource is false, a tap on an app without a marker is refused
 * with LimitDialogFragment once the shared active list in MainActivity.appList holds two or more
 * apps.
 */
package com.brinorex.library;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

public class MyListFragment extends ListFragment {

	MyArrayAdapter myAdapter;
	FragmentManager fm;
    Resources res;
    
    static final int DIALOG_ABOUT_ID = 0;
    static final int DIALOG_HELP_ID = 1;
    static final int DIALOG_BUY_ID = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	fm = getFragmentManager();
    	
    	// The adapter exists only from this point, so updateData calls made before it are dropped.
    	myAdapter = new MyArrayAdapter(getActivity());
    	setListAdapter(myAdapter);
    	
        res = getResources();
    }

    public void updateData(List<AppInfo> newData) {
    	if (myAdapter != null) {
	    	// Empty input only clears the rows, while non-empty input replaces every row and then
	    	// notifies the list once.
	    	if (!newData.isEmpty()) {
		    	myAdapter.clear();
		    	
		    	for (AppInfo object : newData) {
		    		myAdapter.add(object);
		    	}
		    	myAdapter.notifyDataSetChanged();
		    }
	    	else {
	    		myAdapter.clear();
	    	}
    	}
    }

    private static final String ARG_SECTION_NUMBER = "section_number";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        
        return rootView;
    }

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	AppInfo app = (AppInfo) getListAdapter().getItem(position);
	    Intent intent = new Intent(getActivity(), AppPreferencesActivity.class);
	    
	    if (!res.getBoolean(R.bool.is_pro)) {
	    	// Builds a fresh row for this position only to learn whether its settings marker is
	    	// visible, which means the app already has a flag set. For example, with two active
	    	// apps a tap on a third shows the limit dialog, while a tap on either of the two still
	    	// opens its settings.
	    	View listRow = getListAdapter().getView(position, null, l);
	    	MyArrayAdapter.ViewHolder vH = (MyArrayAdapter.ViewHolder) listRow.getTag();

            // free version: limit the number of apps with active settings
            if ((MainActivity.appList.get(2).size() >= 2) && (vH.imageViewSettings.getVisibility() != View.VISIBLE)) {
            	LimitDialogFragment limitDialog = new LimitDialogFragment();
            	
        		limitDialog.show(fm, "Buy Dialog Fragment");
            	return;
            }
	    }

        // The extras keyed packName and appName identify the tapped app.
        Bundle b = new Bundle();
        b.putString("packName", app.getPackageName());
        b.putString("appName", app.getAppname());
        intent.putExtras(b);

        startActivity(intent);
	}
}
