/*
 * Robolectric tests that start InitSDKActivity from the app's launch intent and run the weekly
 * CheckService. The test plays the store app with a broadcast receiver. The SDK's HTTP calls are
 * answered by a local StoreServer, reached through the http.proxyHost and http.proxyPort
 * properties. Helpers start the gate and let its delayed step run, fill in the email dialog, and
 * poll the main looper while server threads answer. The cases cover the first start, a missing
 * store or connection, known and new tokens, unbought, empty and unknown emails, a launch activity
 * that is no class, and a refund.
 */
package com.pellaza.storesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.pellaza.storesdk.server.StoreServer;
import com.pellaza.storesdk.services.CheckService;
import com.pellaza.storesdk.utils.StoreUtils;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Starts the launcher that the manifest names, and the weekly check, against the store server's stand-in; the test plays the store app. */
@RunWith(RobolectricTestRunner.class)
public class StoreGateTest {

	/**
	 * The email for which most tests record a purchase on the server.
	 */
	static final String EMAIL = "player@example.com";
	final Application context = RuntimeEnvironment.getApplication();
	StoreServer server;
	/**
	 * The token the test's store app sends back; a test changes it so the next start sees a new
	 * token.
	 */
	String storeToken = "token-1";

	@Before
	public void startStoreServer() throws Exception {
		// Each test gets a fresh server on a free port, so purchases and startups from one test do
		// not carry into the next.
		server = new StoreServer();
		// The proxy settings send HTTP requests to this server, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopStoreServer() {
		// Cleared so that later tests do not route their requests through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** The store app: installed, it answers the token request with its token. */
	void installStore() {
		PackageInfo store = new PackageInfo();
		store.packageName = Constants.STORE_PACKAGE;
		// Installing the package lets isStoreInstalled find Constants.STORE_PACKAGE.
		shadowOf(context.getPackageManager()).installPackage(store);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent request) {
				// storeToken is read when each request arrives, so a change made after
				// installStore applies to later starts.
				c.sendBroadcast(new Intent(Constants.ACTION_TOKEN_RECEIVE_BROADCAST).putExtra(Constants.TOKEN, storeToken));
			}
		}, new IntentFilter(Constants.ACTION_TOKEN_REQUEST_BROADCAST));
	}

	static Intent launchIntent() {
		// Resolves the launcher activity the app's manifest declares for this package; startGate
		// then checks that it is InitSDKActivity.
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.TalnoVel.VoxelFly");
	}

	static ActivityController<InitSDKActivity> startGate(Intent launch) {
		assertEquals(InitSDKActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<InitSDKActivity> gate = Robolectric.buildActivity(InitSDKActivity.class, launch).setup();
		// Running the looper for CHECK_DELAY lets the gate's delayed step run. firstStart shows
		// that the token request waits for this delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.CHECK_DELAY));
		return gate;
	}

	static InitSDKActivity start(Intent launch) {
		return startGate(launch).get();
	}

	static AlertDialog confirmDialog(InitSDKActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(Constants.CONFIRM_DIALOG_TAG);
		// Returns null when no confirmation fragment is shown; the known-user test relies on this.
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	static void confirmEmail(InitSDKActivity activity, String email) {
		// The dialog's custom view is the EditText that the email is typed into; clicking OK
		// submits it.
		AlertDialog dialog = confirmDialog(activity);
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted to the main looper before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A bought email saves the token; the gate then goes, as the user leaves the game. */
	void passGate() throws Exception {
		// Recording the purchase first makes IsPurchased answer true for this email and package.
		server.purchase(EMAIL, context.getPackageName());
		installStore();
		ActivityController<InitSDKActivity> gate = startGate(launchIntent());
		confirmEmail(gate.get(), EMAIL);
		// Polls until the server has recorded a startup for this package, because the requests run
		// on other threads.
		waitFor(() -> server.startups.containsKey(context.getPackageName()));
		gate.destroy();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 tries of 10 ms each, about five seconds, and fails with "timed out".
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(10);
			// Idling after each sleep runs the answers that NetUtil posts to the main looper from
			// its thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String alertMessage() {
		// String.valueOf turns a null message into "null" instead of throwing, so waitFor can poll
		// this.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void pressAlertOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartSchedulesTheWeeklyCheckAndRequestsTheToken() {
		installStore();
		// The gate helper is not used here, so the checks below run before the delayed step.
		Robolectric.buildActivity(InitSDKActivity.class, launchIntent()).setup();
		// The first start stores "enabled" under Constants.SERVICE. It also schedules a repeating
		// alarm every CHECK_TIME that starts CheckService.
		assertEquals("enabled", StoreUtils.getPreferences(context, Constants.SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(Constants.CHECK_TIME, alarm.getIntervalMs());
		assertEquals(CheckService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// While the store check waits, the progress dialog shows CHECK_STORE_INSTALLED.
		assertEquals(Constants.CHECK_STORE_INSTALLED, String.valueOf(((ShadowProgressDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getMessage()));

		// No broadcast goes out until CHECK_DELAY has passed; after it, the first broadcast is the
		// token request.
		assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.CHECK_DELAY));
		assertEquals(Constants.ACTION_TOKEN_REQUEST_BROADCAST, shadowOf(context).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void storeMissingAlertsAndCloses() throws Exception {
		// installStore is not called, so the store package is absent.
		InitSDKActivity activity = start(launchIntent());
		assertEquals(Constants.INSTALL_STORE_ERROR, alertMessage());
		pressAlertOk();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void knownUserStartsTheGameWithTheStartExtras() throws Exception {
		passGate();
		// The launch intent's extras must reach the game's activity: level 3 is expected back on
		// the started intent.
		InitSDKActivity activity = start(launchIntent().putExtra("level", 3));
		assertEquals(null, confirmDialog(activity));
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(3, game.getIntExtra("level", 0));
		// Two recorded startups (one from passGate, one from this start) and a deleted startups
		// file show that the submission succeeded.
		waitFor(() -> server.startups.get(context.getPackageName()).size() == 2
				&& !Arrays.asList(context.fileList()).contains(Constants.STARTUPS));
	}

	@Test
	public void launchActivityThatIsNoClassToastsAndCloses() throws Exception {
		// Points the manifest's launch-activity meta-data at a class that does not exist.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString(Constants.LAUNCH_ACTIVITY, "com.example.NoGame");
		server.purchase(EMAIL, context.getPackageName());
		installStore();
		InitSDKActivity activity = start(launchIntent());
		confirmEmail(activity, EMAIL);
		waitFor(activity::isFinishing);
		assertEquals(Constants.LAUNCH_ACTIVITY_ERROR, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newOrChangedTokenAsksForTheEmail() throws Exception {
		passGate();
		// A different token on the next start must make the gate ask for the email again.
		storeToken = "token-2";
		assertTrue(confirmDialog(start(launchIntent())).isShowing());
	}

	@Test
	public void newTokenWithoutConnectionAlertsAndCloses() throws Exception {
		// A null active network makes isConnectionAvailable return false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		installStore();
		InitSDKActivity activity = start(launchIntent());
		assertEquals(Constants.NO_CONNECTION_ERROR, alertMessage());
		pressAlertOk();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emailNotBoughtOpensTheStoreAndCloses() throws Exception {
		// The user exists but has bought nothing, so IsPurchased answers {"isPurchased":false}.
		server.addUser(EMAIL);
		installStore();
		InitSDKActivity activity = start(launchIntent());
		confirmEmail(activity, EMAIL);
		assertEquals(Constants.CHECK_PAYMENTS, String.valueOf(((ShadowProgressDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getMessage()));
		waitFor(activity::isFinishing);
		assertEquals(Constants.PRODUCT_NOT_BUYED_ERROR, ShadowToast.getTextOfLatestToast());
		// The test's store package has no launch activity, so isInstalledApp falls back to
		// Constants.DOMAIN.
		assertEquals(Constants.DOMAIN, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(EMAIL, StoreUtils.getPreferences(context, Constants.SDK_USER));
		// The email stays saved while the token is cleared.
		assertEquals("", StoreUtils.getPreferences(context, Constants.TOKEN));
	}

	@Test
	public void emptyEmailToastsAndKeepsTheDialog() throws Exception {
		installStore();
		InitSDKActivity activity = start(launchIntent());
		// An empty email must be refused while the dialog stays open.
		confirmEmail(activity, "");
		assertEquals(Constants.EMAIL_INVALID_ERROR, ShadowToast.getTextOfLatestToast());
		assertTrue(confirmDialog(activity).isShowing());
	}

	@Test
	public void serverErrorClearsTheUserAndAlerts() throws Exception {
		passGate();
		storeToken = "token-2";
		InitSDKActivity activity = start(launchIntent());
		// The server does not know this email and answers {"message":"Unknown user"} with status
		// 200. NetUtil turns that into this error text.
		confirmEmail(activity, "stranger@example.com");
		waitFor(() -> "Unknown user".equals(alertMessage()));
		assertEquals("", StoreUtils.getPreferences(context, Constants.SDK_USER));
		pressAlertOk();
		assertTrue(activity.isFinishing());

		// With the server stopped, the connection fails, and NetUtil reports that as
		// NO_CONNECTION_ERROR.
		server.stop();
		InitSDKActivity offline = start(launchIntent());
		confirmEmail(offline, EMAIL);
		waitFor(() -> Constants.NO_CONNECTION_ERROR.equals(alertMessage()));
	}

	@Test
	public void weeklyCheckOfARefundedUserAsksForTheEmailAgain() throws Exception {
		passGate();
		// startCommand runs onStartCommand, whose purchase check answers on the main looper before
		// the service stops itself.
		CheckService check = Robolectric.buildService(CheckService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(check).isStoppedBySelf());
		// A product that is still bought leaves the saved token as it was.
		assertEquals(storeToken, StoreUtils.getPreferences(context, Constants.TOKEN));

		// After the refund, IsPurchased answers false, so CheckService clears the token and the
		// next start shows the email dialog.
		server.refund(EMAIL, context.getPackageName());
		CheckService nextCheck = Robolectric.buildService(CheckService.class).create().startCommand(0, 2).get();
		waitFor(() -> shadowOf(nextCheck).isStoppedBySelf());
		assertTrue(confirmDialog(start(launchIntent())).isShowing());
	}
}
