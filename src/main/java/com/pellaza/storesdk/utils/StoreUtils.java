/*
 * Helpers the SDK uses around the store. They keep string settings in the default shared
 * preferences and check for a network and for the store's package. They also read the host app's
 * launch activity from manifest meta-data, build an intent that opens the store, and keep a log of
 * startups. createTimesFile appends each time to a private file and submits the whole file through
 * NetUtil. It deletes the file only when the submission succeeds, so failed times go out again
 * with the next startup.
 */
package com.pellaza.storesdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pellaza.storesdk.Constants;
import com.pellaza.storesdk.interfaces.ISubmitAppStartupCallback;
import com.pellaza.storesdk.net.NetUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class StoreUtils {

	public static String getPreferences(Context context, String key) {
		// A missing key reads as an empty string, so callers test for "" to find an unset value.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	public static void setPreferences(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored before the caller goes on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean isConnectionAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isStoreInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(Constants.STORE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	/** The game's activity, named by the manifest's meta-data sdk.LAUNCH_ACTIVITY. */
	public static String getLaunchActivity(Context context) {
		try {
			// If the key is missing, the result is an empty string; if the package is not found,
			// it is also "".
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString(Constants.LAUNCH_ACTIVITY, "");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Opens the store: its app when it can be launched, else its site. */
	public static Intent isInstalledApp(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(Constants.STORE_PACKAGE);
		if (intent == null) {
			// With no launchable store app, the intent shows Constants.DOMAIN in whatever app
			// handles that link.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.DOMAIN));
		}
		return intent;
	}

	/** Keeps the startup time in the startups file and submits the kept times; the file is emptied once the server took them. */
	public static void createTimesFile(final Context context, final ISubmitAppStartupCallback callback, String time) {
		String times = "";
		try {
			// MODE_APPEND keeps earlier times that the server has not yet accepted, one per line.
			FileOutputStream output = context.openFileOutput(Constants.STARTUPS, Context.MODE_APPEND);
			output.write((time + "\n").getBytes("UTF-8"));
			output.close();
			// Reading the whole file back sends every pending time: for example, three lines after
			// two failed submissions.
			Scanner scanner = new Scanner(context.openFileInput(Constants.STARTUPS), "UTF-8").useDelimiter("\\A");
			times = scanner.next();
			scanner.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		NetUtil.submitAppStartup(new ISubmitAppStartupCallback() {

			@Override
			public void onCompleteSubmitAppStartupOK() {
				context.deleteFile(Constants.STARTUPS);
				callback.onCompleteSubmitAppStartupOK();
			}

			@Override
			public void onCompleteSubmitAppStartupWithError() {
				callback.onCompleteSubmitAppStartupWithError();
			}
		}, getAppPackageName(context), times);
	}
}
