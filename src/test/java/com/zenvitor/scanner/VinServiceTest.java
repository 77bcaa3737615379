/*
 * Runs sign-in and sending through the activity's dialogs against a VinService that each test
 * starts with one account and stops in tearDown. A test that starts none sees the connect failure.
 * AsyncTasks run inline, and each button press is followed by idling the main looper, so the
 * latest AlertDialog is the outcome of that press.
 */
package com.zenvitor.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.zenvitor.scanner.vin.VINList;
import com.zenvitor.scanner.vin.VINLookup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import vinservice.VinService;

/** Sign-in and send, through ScannerActivity's dialogs and tasks, against the stand-in VIN service. */
@RunWith(RobolectricTestRunner.class)
public class VinServiceTest {
	/**
	 * Stays null in tests that start no service.
	 */
	private VinService service;

	@Before
	public void setUp() {
		ScannerActivityTest.resetSingletons();
		// doInBackground runs on the calling thread, so the request completes inside the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Stopping frees port 443 for the next test's service.
		if (service != null) {
			service.stop();
		}
	}

	private static AlertDialog tapOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Delivers the work the task posted back, such as the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static AlertDialog signIn(ScannerActivity activity, String customerId, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the latest dialog is the sign-in prompt before filling its fields.
		assertEquals(activity.getString(R.string.user_id_message), message(dialog));
		activity.mCustomerIdField.setText(customerId);
		activity.mPasswordField.setText(password);
		return tapOk(dialog);
	}

	@Test
	public void signInSavesTheAccountAndAWrongOneAsksAgain() throws Exception {
		service = new VinService("fleet7", "secret");
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);

		// A wrong password gets a 401, shown as cr_fail_server; OK on that asks for the account
		// again.
		AlertDialog refused = signIn(activity, "fleet7", "wrong");
		assertEquals(activity.getString(R.string.cr_fail_server), message(refused));
		AlertDialog again = tapOk(refused);
		assertTrue(again.isShowing());

		assertEquals(activity.getString(R.string.user_id_message), message(again));
		activity.mCustomerIdField.setText("fleet7");
		activity.mPasswordField.setText("secret");
		tapOk(again);
		// Only the accepted account is saved.
		assertEquals("fleet7", activity.getSharedPreferences(ScannerActivity.PREFERENCES_NAME, 0).getString("customerId", null));
		assertEquals("secret", activity.getSharedPreferences(ScannerActivity.PREFERENCES_NAME, 0).getString("password", null));
		assertEquals("fleet7", activity.mCustomerLabel.getText().toString());

		// A refused change, cancelled, keeps the saved account for later sends.
		activity.mCustomerLabel.performClick();
		// Changes the account from the label, enters a wrong password, presses OK on the refusal,
		// then cancels the sign-in prompt that reappears.
		tapOk(signIn(activity, "fleet7", "wrong")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refused password never replaced the saved one.
		assertEquals("secret", activity.mPassword);
	}

	@Test
	public void emptyFieldShowsTheInvalidIdDialog() {
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);

		// No service runs, yet the message is not the connect failure, so an empty field is
		// rejected before any request.
		AlertDialog invalid = signIn(activity, "fleet7", "");
		assertEquals("Your customer ID or password is invalid.", message(invalid));
	}

	@Test
	public void noServiceShowsTheConnectFailureThenCloses() {
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);

		// Nothing listens on port 443, so the connection fails; OK then closes the activity.
		AlertDialog failed = signIn(activity, "fleet7", "secret");
		assertEquals(activity.getString(R.string.cr_fail_connect), message(failed));
		tapOk(failed);
		assertTrue(activity.isFinishing());
	}

	private ScannerActivity withTwoSavedVINs() {
		ScannerActivityTest.signIn("fleet7", "secret");
		ScannerActivity activity = Robolectric.setupActivity(ScannerActivity.class);
		VINList list = VINList.instance(activity);
		list.addVIN(VINLookup.instance().lookup(ScannerActivityTest.VIN));
		list.addVIN(VINLookup.instance().lookup("5YJ3E1EA8KF000001"));
		// The VINs were added after the activity was created, so the button is refreshed to match.
		activity.setupTxButton();
		activity.mTransmitButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void sendPostsTheSavedVINsAndEmptiesTheList() throws Exception {
		service = new VinService("fleet7", "secret");
		ScannerActivity activity = withTwoSavedVINs();

		// Both VINs arrive, in list order.
		assertEquals(Arrays.asList(ScannerActivityTest.VIN, "5YJ3E1EA8KF000001"), service.received);
		assertEquals(0, VINList.instance(activity).count());
		// After a send the button becomes INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.mTransmitButton.getVisibility());
	}

	@Test
	public void refusedSendShowsTheServerFailureAndKeepsTheList() throws Exception {
		// The service's account differs from the saved one, so the send is refused and the list
		// stays as it was.
		service = new VinService("fleet8", "other");
		ScannerActivity activity = withTwoSavedVINs();

		assertEquals(activity.getString(R.string.tx_fail_server), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(2, VINList.instance(activity).count());
	}
}
