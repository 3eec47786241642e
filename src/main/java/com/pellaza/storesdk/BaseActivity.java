/*
 * Gives activities one blocking progress dialog and a one-button alert. The progress dialog is a
 * ProgressDialogFragment kept under Constants.PROGRESS_DIALOG_TAG. showDialog first calls
 * hideDialog, so at most one of them is shown at a time. hideDialog finds the dialog by that tag
 * and does nothing when none is shown.
 */
package com.pellaza.storesdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

	public void showDialog(String message) {
		hideDialog();
		ProgressDialogFragment progressFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(Constants.MESSAGE, message);
		progressFragment.setArguments(args);
		// Not cancelable, so back or a touch outside cannot close it; only hideDialog removes it.
		progressFragment.setCancelable(false);
		progressFragment.show(getSupportFragmentManager(), Constants.PROGRESS_DIALOG_TAG);
	}

	public void hideDialog() {
		DialogFragment progressFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(Constants.PROGRESS_DIALOG_TAG);
		if (progressFragment != null) {
			// Allowing state loss lets this run even after the activity's state was saved, where a
			// plain dismiss would throw.
			progressFragment.dismissAllowingStateLoss();
		}
	}

	public void createAlertInfo(Context context, String message, final boolean finishActivity) {
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// With finishActivity false, OK only closes the alert; with true it also
					// finishes the activity.
					if (finishActivity) {
						finish();
					}
				}
			})
			.show();
	}

	public static class ProgressDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getArguments().getString(Constants.MESSAGE));
			return progressDialog;
		}
	}
}
