/*
 * Sends form-encoded POSTs to the store server and turns the answers into callback calls. The two
 * public methods build a form with encode. They then give post an Answer that passes the JSON or
 * the error text on to their own callback interface. post does the network work on a new thread
 * and delivers the result on the main looper.
 */
package com.pellaza.storesdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pellaza.storesdk.Constants;
import com.pellaza.storesdk.interfaces.IProductPurchaseCallback;
import com.pellaza.storesdk.interfaces.ISubmitAppStartupCallback;
import com.pellaza.storesdk.models.PurchaseProduct;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class NetUtil {

	private interface Answer {
		void onAnswer(JSONObject json);
		void onError(String error);
	}

	public static void isPurchasedProduct(Context context, final IProductPurchaseCallback callback, String packageName, String email) {
		// URL-encoding keeps characters such as '+' or '&' in an email from breaking the form.
		post(Constants.ISPRODPURCHASE, "packageName=" + encode(packageName) + "&email=" + encode(email), new Answer() {

			@Override
			public void onAnswer(JSONObject json) {
				// optBoolean reads a missing isPurchased key as false.
				callback.onCompletePurchaseProductOK(new PurchaseProduct(json.optBoolean("isPurchased")));
			}

			@Override
			public void onError(String error) {
				callback.onCompletePurchaseProductWithError(error);
			}
		});
	}

	/** Submits the startup times, one a line, of this app. */
	public static void submitAppStartup(final ISubmitAppStartupCallback callback, String packageName, String times) {
		post(Constants.SUBMIT_APP_STARTUP, "packageName=" + encode(packageName) + "&startups=" + encode(times), new Answer() {

			@Override
			public void onAnswer(JSONObject json) {
				callback.onCompleteSubmitAppStartupOK();
			}

			@Override
			public void onError(String error) {
				// The error text is dropped, because this callback takes no parameter.
				callback.onCompleteSubmitAppStartupWithError();
			}
		});
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Posts the form to the store server off the main thread; answers on the main thread its JSON or the error text. */
	private static void post(final String url, final String form, final Answer answer) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject json = null;
				String error;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					// setDoOutput makes this a POST, and writing the body sends the request before
					// the status is read.
					connection.getOutputStream().write(form.getBytes("UTF-8"));
					// Any status other than 200 counts as a server error, and the body is not
					// read.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						error = Constants.SERVER_ERROR;
					} else {
						// The \A delimiter (start of input) makes next() return the whole body as
						// one token.
						Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
						json = new JSONObject(scanner.next());
						scanner.close();
						// A 200 answer that carries a message key still counts as an error with
						// that text. For example, {"message":"Unknown user"} reaches
						// onError("Unknown user").
						error = json.optString(Constants.MESSAGE, null);
					}
				} catch (IOException e) {
					error = Constants.NO_CONNECTION_ERROR;
				} catch (JSONException e) {
					error = Constants.SERVER_ERROR;
				}
				final JSONObject answerJson = json;
				final String answerError = error;
				// Answers go to the main looper so that callers can handle them on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						if (answerError != null) {
							answer.onError(answerError);
						} else {
							answer.onAnswer(answerJson);
						}
					}
				});
			}
		}).start();
	}
}
