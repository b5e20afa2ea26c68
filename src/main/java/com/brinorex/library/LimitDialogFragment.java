package com.brinorex.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shown by the free build instead of a third app's settings. It only points to the pro version's
 * store page; nothing here lifts the limit.
 */
public class LimitDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.exclamation)
			.setTitle(R.string.dialog_limit_title)
			.setMessage(R.string.dialog_limit_text)
			.setPositiveButton(R.string.dialog_limit_buy, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pro_market_uri))));
				}
			})
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create();
	}
}
