/*
 * Robolectric tests of PurchaseWebViewFragment, shown as a dialog by a FragmentActivity that
 * implements its OnFinishPayment callback. Each test opens the dialog with a checkout URL, an
 * item, a pack and a callback name. It then ends the payment through a store link, the close
 * button or back. Finally it checks the result the activity recorded and that the fragment is
 * gone.
 */
package com.pellaza.storesdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pellaza.storesdk.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payment dialog, shown by a game's activity as the README shows. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseWebViewFragmentTest {

	public static class GameActivity extends FragmentActivity implements PurchaseWebViewFragment.OnFinishPayment {
		/**
		 * Null until the fragment reports. After that it is "OK " or "Cancelled " followed by the
		 * callback name, such as "OK Shop".
		 */
		String result;

		public void returnResultWebOK(String gameCallback) {
			result = "OK " + gameCallback;
		}

		public void returnResultWebCancelled(String gameCallback) {
			result = "Cancelled " + gameCallback;
		}
	}

	GameActivity game;
	PurchaseWebViewFragment payment;
	WebView webview;

	@Before
	public void showPayment() {
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		payment = new PurchaseWebViewFragment();
		Bundle args = new Bundle();
		args.putString(Constants.URL, "http://pay.example/checkout");
		args.putString(Constants.ITEM_ID, "7");
		args.putString(Constants.PACK_ID, "2");
		// "Shop" is the name the fragment passes back to both callbacks.
		args.putString(Constants.GAMEOBJECT_CALLBACK, "Shop");
		payment.setArguments(args);
		payment.show(game.getSupportFragmentManager(), Constants.DIALOG_FRAGMENT_WEB_TAG);
		// Idling runs the pending fragment transaction so that the dialog and its WebView exist.
		shadowOf(Looper.getMainLooper()).idle();
		webview = payment.getWebview();
	}

	void pressBack() {
		payment.getDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean shown() {
		return game.getSupportFragmentManager().findFragmentByTag(Constants.DIALOG_FRAGMENT_WEB_TAG) != null;
	}

	@Test
	public void storeLinkEndsThePaymentWithOK() {
		assertEquals("http://pay.example/checkout", shadowOf(webview).getLastLoadedUrl());
		// Another page of the payment site loads in the same WebView and does not end the payment.
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://pay.example/card"));
		assertEquals("http://pay.example/card", shadowOf(webview).getLastLoadedUrl());
		assertNull(game.result);

		// A link to Constants.DOMAIN plus /payment/ok reports success with the callback name and
		// closes the dialog.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, Constants.DOMAIN + "/payment/ok");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OK Shop", game.result);
		assertFalse(shown());
	}

	@Test
	public void closeButtonCancelsThePayment() {
		// The close button is the second child of the button row that follows the WebView in its
		// parent.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) webview.getParent()).getChildAt(1);
		buttons.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cancelled Shop", game.result);
		assertFalse(shown());
	}

	@Test
	public void backGoesBackThenCancelsThePayment() {
		shadowOf(webview).setCanGoBack(true);
		pressBack();
		// With history, back goes back one page and keeps the dialog open; without history, it
		// cancels the payment.
		assertEquals(1, shadowOf(webview).getGoBackInvocations());
		assertNull(game.result);

		shadowOf(webview).setCanGoBack(false);
		pressBack();
		assertEquals("Cancelled Shop", game.result);
		assertFalse(shown());
	}
}
