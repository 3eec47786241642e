/*
 * Holds the host app's startup until a store check passes. onCreate schedules a weekly
 * CheckService alarm once, shows a progress dialog, and after a delay either reports that the
 * store is missing or registers tokenBroadcastReceiver and broadcasts a token request. When the
 * reply matches the stored token, the host's launch activity opens directly; when it is new,
 * missing or the first one, ConfirmDialogFragment asks for an email and NetUtil.isPurchasedProduct
 * checks the purchase. The purchase callbacks then either save the token and launch, or show an
 * error. token, userEmail and packageName are static and shared by all instances.
 */
package com.pellaza.storesdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.pellaza.storesdk.fragments.ConfirmDialogFragment;
import com.pellaza.storesdk.interfaces.IProductPurchaseCallback;
import com.pellaza.storesdk.interfaces.ISubmitAppStartupCallback;
import com.pellaza.storesdk.models.PurchaseProduct;
import com.pellaza.storesdk.net.NetUtil;
import com.pellaza.storesdk.services.CheckService;
import com.pellaza.storesdk.utils.StoreUtils;

import java.util.Calendar;

public class InitSDKActivity extends BaseActivity implements IProductPurchaseCallback, ISubmitAppStartupCallback {

	/**
	 * Filled in onConfirmEmail just before the purchase check is started.
	 */
	private static String packageName = "";
	private static String userEmail = "";
	private static String TAG = InitSDKActivity.class.getSimpleName();
	/**
	 * Overwritten by each token reply, but written to preferences only when the launch path is
	 * taken; onCompletePurchaseProductOK saves the value held here.
	 */
	public static String token = "";
	private BroadcastReceiver tokenBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A reply without extras is ignored entirely, so the progress dialog stays shown.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				token = intent.getStringExtra(Constants.TOKEN);
				String oldToken = StoreUtils.getPreferences(InitSDKActivity.this, Constants.TOKEN);
				boolean tokenRefreshed;
				// Confirm the user again if the token is missing or has changed
				if (TextUtils.isEmpty(token)) {
					tokenRefreshed = true; 
				} else if (!TextUtils.isEmpty(oldToken)) {
					// The comparison ignores case: an old "abc" against a new "ABC" counts as
					// unchanged and launches at once, while an empty old token with a new "x" goes
					// to email confirmation.
					if (!oldToken.equalsIgnoreCase(token)) {
						tokenRefreshed = true;
					} else {
						tokenRefreshed = false;
					}
				} else {
					tokenRefreshed = true;
				}
				
				if (tokenRefreshed) {
					// Email confirmation needs the network for the purchase check, so with no
					// connection only an alert is shown.
					if (!StoreUtils.isConnectionAvailable(InitSDKActivity.this)) {
						createAlertInfo(InitSDKActivity.this, Constants.NO_CONNECTION_ERROR, true);
					} else {
						hideDialog();
						showConfirmDialog();
					}
						
				} else {
					// Same steps as the purchased branch of onCompletePurchaseProductOK: store the
					// token, write the times file from System.nanoTime(), then start the host
					// activity.
					StoreUtils.setPreferences(InitSDKActivity.this, Constants.TOKEN, token);
					StoreUtils.createTimesFile(InitSDKActivity.this, InitSDKActivity.this, String.valueOf(System.nanoTime()));
					launchApp();
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver was never
			// registered. That happens when the store was missing, or when the activity is
			// destroyed before the delayed check runs.
			this.unregisterReceiver(tokenBroadcastReceiver);
		} catch (IllegalArgumentException e) { }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String runningService = StoreUtils.getPreferences(InitSDKActivity.this, Constants.SERVICE);
		// Empty only until the flag is first set, so the alarm is scheduled once per stored
		// preferences, not on every launch.
		if (TextUtils.isEmpty(runningService)) {
			StoreUtils.setPreferences(InitSDKActivity.this, Constants.SERVICE, "enabled");
			
			// Gives the current wall-clock time; adding CHECK_TIME puts the first run 604,800,000
			// ms (one week) ahead, and RTC_WAKEUP wakes the device for it.
			Calendar cal = Calendar.getInstance();
	        Intent intent = new Intent(this, CheckService.class);
	        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
	        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        
	        // Start every week
	        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + Constants.CHECK_TIME, Constants.CHECK_TIME, pintent);
		}
		
		showDialog(Constants.CHECK_STORE_INSTALLED);
		
		// Check the store after a short delay
		Handler handler = new Handler();
		// The Handler is created on the main thread in onCreate, so run() executes there and may
		// touch dialogs and register receivers.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// When the store is missing, the receiver is never registered and no token request
				// is sent.
				if (!StoreUtils.isStoreInstalled(InitSDKActivity.this)) {
					hideDialog();
					createAlertInfo(InitSDKActivity.this, Constants.INSTALL_STORE_ERROR, true);
				} else {
					// Register the receiver
					IntentFilter iFilter = new IntentFilter();
					iFilter.addAction(Constants.ACTION_TOKEN_RECEIVE_BROADCAST);
					InitSDKActivity.this.registerReceiver(tokenBroadcastReceiver, iFilter);
					
					// Request the token
					Intent intent = new Intent();
					intent.setAction(Constants.ACTION_TOKEN_REQUEST_BROADCAST);
					sendBroadcast(intent);
				}
			}
		}, Constants.CHECK_DELAY);
	}
	
	
	/**
	 * Shows a non-cancelable email prompt. The confirmed email goes into the static userEmail, a
	 * payments progress dialog appears, and NetUtil.isPurchasedProduct starts the check whose
	 * result returns through this activity's IProductPurchaseCallback methods.
	 */
	public void showConfirmDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ConfirmDialogFragment confirmFragment = new ConfirmDialogFragment();
        confirmFragment.setInputTextDialogListener(new ConfirmDialogFragment.InputTextDialogListener() {
			
			@Override
			public void onConfirmEmail(String email) {
				userEmail = email;
				showDialog(Constants.CHECK_PAYMENTS);
				packageName = StoreUtils.getAppPackageName(InitSDKActivity.this);
				NetUtil.isPurchasedProduct(InitSDKActivity.this, InitSDKActivity.this, packageName, email);
			}
		});
        confirmFragment.setCancelable(false);
        // Show confirm dialog
        confirmFragment.show(ft, Constants.CONFIRM_DIALOG_TAG);
	}

	@Override
	public void onCompletePurchaseProductOK(PurchaseProduct purchaseProduct) {
		// The email is saved as the SDK user whether or not the product turns out to be purchased.
		StoreUtils.setPreferences(InitSDKActivity.this, Constants.SDK_USER, userEmail);
		hideDialog();
		if (purchaseProduct.isIsPurchased()) {
			StoreUtils.setPreferences(InitSDKActivity.this, Constants.TOKEN, token);
			StoreUtils.createTimesFile(InitSDKActivity.this, InitSDKActivity.this, String.valueOf(System.nanoTime()));
			launchApp();
		} else {
			Toast.makeText(InitSDKActivity.this, Constants.PRODUCT_NOT_BUYED_ERROR, Toast.LENGTH_LONG).show();
			// Not purchased: the intent returned by StoreUtils.isInstalledApp is started and this
			// activity closes, so the host app is not opened.
			Intent intent = StoreUtils.isInstalledApp(InitSDKActivity.this);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onCompletePurchaseProductWithError(String error) {
		// Stores an empty string so that no SDK user stays recorded after a failed check.
		StoreUtils.setPreferences(InitSDKActivity.this, Constants.SDK_USER, "");
		hideDialog();
		createAlertInfo(InitSDKActivity.this, error, true);
	}

	@Override
	public void onCompleteSubmitAppStartupOK() {}


	@Override
	public void onCompleteSubmitAppStartupWithError() {}
	
	private void launchApp() {
		// Extras from the intent that started this activity are forwarded, so the host's launch
		// activity receives the same data.
		Bundle bundle = getIntent().getExtras();
		
		String launchActivity = StoreUtils.getLaunchActivity(this);
		// The launch activity's name is resolved by reflection. An unknown class shows a toast and
		// closes this activity; on success, this activity is left open here.
		try {
			Intent i = new Intent(this, Class.forName(launchActivity));
			if (bundle != null) {
				i.putExtras(bundle);
			}
			startActivity(i);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, Constants.LAUNCH_ACTIVITY_ERROR, Toast.LENGTH_LONG).show();
			this.finish();
		}
	}	
}
