/*
 * Asks for an email in a non-cancelable alert dialog and passes a non-empty entry to the listener
 * set through setInputTextDialogListener. onCreateDialog builds a single-line email field and an
 * OK button with no listener. onStart then gives the button its own click handler, so an empty
 * entry only shows a toast and keeps the dialog open.
 */
package com.pellaza.storesdk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaza.storesdk.Constants;

public class ConfirmDialogFragment extends DialogFragment {
	
	/**
	 * Stays null until onCreateDialog runs; the click handler checks it before reading the text.
	 */
	private EditText input = null;
	public interface InputTextDialogListener {

		public void onConfirmEmail(String emailText);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		input = new EditText(getActivity());
        input.setSingleLine();
        // Combines the text class with the email-address variation so the keyboard suits email
        // entry.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		return new AlertDialog.Builder(getActivity())
	    	.setView(input)
	    	.setCancelable(false)
	        .setTitle("Insert email")
	        .setPositiveButton("OK", null)
	        .create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set on the button itself, as a dialog's listener would close the dialog on an empty email too
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
	        		new View.OnClickListener() {
		        		public void onClick(View v) {
		        			
		        			if (input != null) {
		        				// Only the length is checked: any non-empty text, even spaces, is
		        				// accepted.
		        				if (!TextUtils.isEmpty(input.getText().toString())) {
		        					if (inputTextDialogListener != null) {
		        						inputTextDialogListener.onConfirmEmail(input.getText().toString());
		        					}
		        					// The dialog closes after a valid entry even when no listener
		        					// is set; in that case the email is dropped.
		        					dismiss();
		        				} else {
		        					Toast.makeText(getActivity(), Constants.EMAIL_INVALID_ERROR, Toast.LENGTH_LONG).show();
		        				}
		        			}
		        		}
	            });
	}
	
	InputTextDialogListener inputTextDialogListener = null;
	public void setInputTextDialogListener(
			InputTextDialogListener listener) {
		this.inputTextDialogListener = listener;

	}
		
}
