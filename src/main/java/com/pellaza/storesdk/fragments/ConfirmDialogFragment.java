package com.pellaza.storesdk.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

public class ConfirmDialogFragment extends DialogFragment {
	
	private EditText input = null;
	public interface InputTextDialogListener {

		public void onConfirmEmail(String emailText);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		input = new EditText(getActivity());
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		return new AlertDialog.Builder(getActivity())
	    	.setView(input)
	    	.setCancelable(false)
	        .setTitle("Insert email")
	        .setPositiveButton("OK",
	        		new DialogInterface.OnClickListener() {
		        		public void onClick(final DialogInterface dialog, int whichButton) {
		        			
		        			if (input != null) {
		        				if (!TextUtils.isEmpty(input.getText().toString())) {
		        					if (inputTextDialogListener != null) {
		        						inputTextDialogListener.onConfirmEmail(input.getText().toString());
		        					}
		        				} else {
		        					Toast.makeText(getActivity(), "Please enter valid email", Toast.LENGTH_LONG).show();
		        				}
		        			}
		        		}
	            })
	        .create();
	}
	
	InputTextDialogListener inputTextDialogListener = null;
	public void setInputTextDialogListener(
			InputTextDialogListener createReminderListener) {
		this.inputTextDialogListener = createReminderListener;

	}
		
}
