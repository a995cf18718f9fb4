/*
 * Shared Robolectric base for the app tests. Before each test, resetApp starts a local server,
 * points the "server" preference at it and resets the app's static state. After each test,
 * stopThreads halts the background loops and deletes log files. Helpers attach a USB meter, launch
 * MainActivity, collect the orders the driver received, work popups and dialogs by view id, and
 * poll with waitFor while advancing the main looper. Tests usually begin with launch or connected,
 * act through popupClick, dialogClick and fill, and check with sent, text or toasts.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wch.wchusbdriver.CH34xAndroidDriver;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does, with the meter played through the stand-in driver. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Directory the tests read the app's logs from; deleteLogs empties it before and after tests.
	 */
	static final File LOG_DIR = new File("/sdcard/PritaVia/VoltOTG/Data/Log");
	Application app;
	SharedPreferences prefs;
	UsbDevice usbDevice;
	/**
	 * sent adds each batch from takeOrders here, so earlier orders can still be checked after
	 * later calls.
	 */
	List<String> orders = new ArrayList<String>();
	ActivityController<MainActivity> controller;

	@Before
	public void resetApp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("set", Context.MODE_PRIVATE);
		// CheckVersionTask reads this preference, so version checks reach the local server started
		// above.
		prefs.edit().putString("server", "127.0.0.1").commit();
		// Static fields outlive a test, so each one the tests rely on is set back here; min starts
		// high so that the first reading becomes the minimum.
		ArrayModel.device = new Device();
		ArrayModel.languageFlag = false;
		ArrayModel.isRemote = false;
		ArrayModel.isPause = false;
		ArrayModel.loginUser = null;
		ArrayModel.socket = null;
		PubMethod.max = 0;
		PubMethod.min = 100000;
		PubMethod.avg = 0;
		PubMethod.avgIndex = 1;
		MainActivity.uartInterface = null;
		// Discards orders left over from an earlier test.
		CH34xAndroidDriver.takeOrders();
		// Gives every media source a length of 300 and no preparation delay, so the alarm player
		// can be prepared without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Stops the read and receive threads and deletes what the app logged. */
	@After
	public void stopThreads() throws Exception {
		MainActivity.READ_ENABLE = false;
		ArrayModel.reciveFlag = false;
		// Waits only when a meter was attached, to give the threads time to see the cleared flags.
		Thread.sleep(usbDevice == null ? 0 : 300);
		deleteLogs();
	}

	static void deleteLogs() {
		File[] files = LOG_DIR.listFiles();
		// listFiles returns null when the directory does not exist; the null check then ends the
		// loop at once.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	void attachMeter() {
		// Declares USB host support and registers one device with permission granted, so the app
		// finds the meter when it is launched.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		usbDevice = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(usbDevice, "mName", "/dev/bus/usb/001/002");
		shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, true);
	}

	/** Whether the app has sent this order to the meter; orders keeps all it has sent. */
	boolean sent(String order) {
		// Tests also call this with an order they never expect, just to gather pending orders
		// before they compare the whole list.
		orders.addAll(CH34xAndroidDriver.takeOrders());
		return orders.contains(order);
	}

	/** Starts the app with the meter attached, past its first order. */
	MainActivity connected() throws Exception {
		attachMeter();
		MainActivity a = launch();
		// ReadVersion> is the order the connect sequence waits for; clearing afterwards makes
		// later lists start after it.
		waitFor(() -> sent("ReadVersion>"));
		orders.clear();
		return a;
	}

	UsbManager usbManager() {
		return (UsbManager) app.getSystemService(Context.USB_SERVICE);
	}

	MainActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start and resume, as a real launch does.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	/** Starts the activity that the app last asked for, checking its class. */
	<T extends Activity> T next(Class<T> type) {
		// If nothing was started this is null and the next line fails the test with a
		// NullPointerException.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a reply to MainActivity as its read thread does, with that thread stopped. */
	static void reading(MainActivity a, String reply) {
		MainActivity.READ_ENABLE = false;
		// handleMessage is called directly, so the reply, carried in a message with what 1, is
		// handled at once on the test thread without the looper.
		a.handler.handleMessage(a.handler.obtainMessage(1, reply));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 seconds; each round sleeps 50 ms of real time for background threads
		// and advances the main looper by 50 ms for posted work.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Registers a new user and signs in through the app's dialogs; the signed-in popup stays open. */
	void signIn(MainActivity a, String user, String pass) throws Exception {
		register(a, user, pass);
		// Logs in only once the registration success toast has appeared.
		waitFor(() -> a.getString(R.string.registsucces).equals(ShadowToast.getTextOfLatestToast()));
		login(a, user, pass);
		waitFor(() -> popupView(R.id.logoutButton) != null);
	}

	void register(MainActivity a, String user, String pass) {
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setUser);
		// In the user dialog the negative button leads to registration and the positive one to
		// login.
		dialogClick(R.id.negativeButton);
		fill(R.id.regstUser, user, R.id.regstPass, pass, R.id.regstAgain, pass, R.id.regstName, "Ann",
				R.id.regstPhone, "12345678", R.id.regstCompany, "Co");
		dialogClick(R.id.positiveButton);
	}

	void login(MainActivity a, String user, String pass) {
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setUser);
		dialogClick(R.id.positiveButton);
		((EditText) popupView(R.id.editUser)).setText(user);
		((EditText) popupView(R.id.editPass)).setText(pass);
		// This positiveButton belongs to the login popup, not to a dialog.
		popupClick(R.id.positiveButton);
	}

	static int titleColor(MainActivity a) {
		return ((ColorDrawable) a.findViewById(R.id.relativetitle).getBackground()).getColor();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a view of the latest popup window. */
	void popupClick(int id) {
		// Idling the main looper runs the work the click posted before the test goes on.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	View popupView(int id) {
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Fills fields of the latest dialog, in pairs of id and text. */
	static void fill(Object... idsAndTexts) {
		// Steps by two, taking an id and then its text; an odd count fails on the missing last
		// text.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) ShadowDialog.getLatestDialog().findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
