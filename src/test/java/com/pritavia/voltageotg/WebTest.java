/*
 * Tests the register form's checks, remembered sign-in and the update check against the
 * StubServer's web service. Register and Login answers come from the server's static users map.
 * The update check reads StubServer.version, which each step sets before it opens the update item.
 * Toasts and started intents are read back from Robolectric shadows.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Register, sign in and the update check, against the stand-in server. */
public class WebTest extends AppTest {
	/**
	 * The "u" prefix keeps these users apart from RemoteTest's "r" users in the shared static map.
	 */
	String user = "u" + System.nanoTime() % 1000000000;

	@Test
	public void registerChecksEachFieldThenPostsAndAnswers() throws Exception {
		MainActivity a = launch();
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setUser);
		// From the sign-in popup, the negative button leads to the register form filled in below.
		dialogClick(R.id.negativeButton);
		// Each row breaks one rule and keeps the other fields valid, and tips holds the toast
		// expected at the same index. An empty user gives notnull, "ab" gives userrule, a
		// five-character password gives passlength, a mismatched repeat gives buyizhi, and the
		// phone "12ab" gives errphone.
		String[][] wrong = { { "", "secret1", "secret1", "12345678" }, { "ab", "secret1", "secret1", "12345678" },
				{ user, "12345", "12345", "12345678" }, { user, "secret1", "secret2", "12345678" },
				{ user, "secret1", "secret1", "12ab" } };
		int[] tips = { R.string.notnull, R.string.userrule, R.string.passlength, R.string.buyizhi, R.string.errphone };
		int users = StubServer.users.size();
		for (int i = 0; i < wrong.length; i++) {
			fill(R.id.regstUser, wrong[i][0], R.id.regstPass, wrong[i][1], R.id.regstAgain, wrong[i][2],
					R.id.regstName, "Ann", R.id.regstPhone, wrong[i][3], R.id.regstCompany, "Co");
			dialogClick(R.id.positiveButton);
			assertEquals(a.getString(tips[i]), ShadowToast.getTextOfLatestToast());
		}
		// An unchanged count shows that no invalid form reached the server.
		assertEquals(users, StubServer.users.size());
		register(a, user, "secret1");
		waitFor(() -> a.getString(R.string.registsucces).equals(ShadowToast.getTextOfLatestToast()));
		// putIfAbsent keeps the first password and answers "11", which the app shows as isexist.
		register(a, user, "other12");
		waitFor(() -> a.getString(R.string.isexist).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void signInRemembersGoodCredentialsAndForgetsBadOnes() throws Exception {
		MainActivity a = launch();
		// A user of one space still counts as empty.
		login(a, " ", "");
		assertEquals(a.getString(R.string.notnull), ShadowToast.getTextOfLatestToast());
		((CheckBox) popupView(R.id.cbRember)).setChecked(true);
		signIn(a, user, "secret1");
		assertEquals(Color.GREEN, titleColor(a));
		assertEquals(user, ArrayModel.loginUser);
		popupClick(R.id.logoutButton);
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setUser);
		// After logout, reopening sign-in shows the remembered user and password filled in.
		dialogClick(R.id.positiveButton);
		assertEquals(user, ((EditText) popupView(R.id.editUser)).getText().toString());
		assertEquals("secret1", ((EditText) popupView(R.id.editPass)).getText().toString());
		((EditText) popupView(R.id.editPass)).setText("wrong12");
		popupClick(R.id.positiveButton);
		// The server answers "0" to the wrong password. The app then clears isRember, the stored
		// user name and loginUser.
		waitFor(() -> a.getString(R.string.loginfail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs.getBoolean("isRember", true));
		assertEquals("", prefs.getString("username", null));
		assertEquals("", ArrayModel.loginUser);
		login(a, user, "secret1");
		waitFor(() -> popupView(R.id.logoutButton) != null);
		// Remember was cleared by the failed attempt, so this good sign-in stores no password.
		assertEquals("", prefs.getString("password", null));
	}

	@Test
	public void updateCheckOffersANewerVersionOrSaysUpToDate() throws Exception {
		MainActivity a = launch();
		// The test relies on 1.1 being newer than the app's version and 1.0 not being newer.
		StubServer.version = "1.1";
		open(a, R.id.setUpdate);
		// The progress dialog stays latest until the check finishes and the offer dialog replaces
		// it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.newversion) + "1.1", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work run, so the view intent is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The second line of version.txt is built from the server's local address, here 127.0.0.1.
		assertEquals("http://127.0.0.1/VoltOTG/VoltOTG.apk", download.getDataString());
		StubServer.version = "1.0";
		open(a, R.id.setUpdate);
		waitFor(() -> a.getString(R.string.latest).equals(ShadowToast.getTextOfLatestToast()));
		// Without an active network, the app toasts netException at once, so no waitFor is needed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		open(a, R.id.setUpdate);
		assertEquals(a.getString(R.string.netException), ShadowToast.getTextOfLatestToast());
		// The earlier download intent was already taken, so null means this step started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Opens an item on the system page of the settings popup.
	 */
	void open(MainActivity a, int button) {
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setSystem);
		popupClick(button);
	}
}
