/*
 * List preference that, on long press, opens a dialog with a number-only field for an integer
 * stored under delay_ plus the setting name given to the constructor, prefilled with the stored
 * value or 0. OK saves the input with commit only when the field is not empty, and Cancel leaves
 * the stored value as it was.
 */
package com.brinorex.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class MyListPreference extends ListPreference implements View.OnLongClickListener {

	private Context context;
	private String setting;
	AlertDialog.Builder builder;
	SharedPreferences prefs;
	
	public MyListPreference (Context context, String setting) {
		super(context);
		
		this.context = context;
		this.setting = setting;
	}
	
	@Override
	public boolean onLongClick(View v) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		builder = new AlertDialog.Builder(context);
		final EditText delayValue = new EditText(context);
		
		delayValue.setInputType(InputType.TYPE_CLASS_NUMBER);
		
	    // Shows 0 when no delay has been stored yet for this setting.
	    delayValue.setText(String.valueOf(prefs.getInt("delay_" + setting, 0)));
		
		builder.setMessage(R.string.dialog_delay_text)
			.setCancelable(false)
			.setTitle(R.string.dialog_delay_title)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Empty text keeps the old value instead of writing 0.
					if (delayValue.getText().length() != 0) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("delay_" + setting, Integer.parseInt(delayValue.getText().toString()));
						editor.commit();
					}
				}
			})
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		// The field is attached to the built dialog before show, so it appears below the message.
		alert.setView(delayValue);
		alert.show();
		
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
}
