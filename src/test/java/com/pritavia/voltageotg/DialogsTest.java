/*
 * Checks the settings popup and its dialogs against stored preferences, screen text and the orders
 * sent to the meter. Each test calls launch, or connected when orders matter, opens a popup or
 * dialog through the helpers and asserts toasts, view text and preference values. Meter settings
 * are expected between SetAutoSend:0> and SetAutoSend:1>, and sent gathers those orders before the
 * full list is compared.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, dialogs, web link and exit. */
public class DialogsTest extends AppTest {

	/**
	 * Opens the settings popup, then one part of it, then a button in that part's popup.
	 */
	void open(MainActivity a, int part, int button) {
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(part);
		popupClick(button);
	}

	@Test
	public void alarmLimitsAreCheckedShownAndStored() {
		MainActivity a = launch();
		a.setAlert(null);
		// Matched to tips by index: an empty upper limit, a lower limit that is not a number, then
		// a lower limit above the upper one.
		String[][] wrong = { { "", "1" }, { "1", "x" }, { "1", "2" } };
		int[] tips = { R.string.notnull, R.string.format, R.string.alert };
		for (int i = 0; i < wrong.length; i++) {
			fill(R.id.editUpper, wrong[i][0], R.id.editLower, wrong[i][1]);
			dialogClick(R.id.positiveButton);
			assertEquals(a.getString(tips[i]), ShadowToast.getTextOfLatestToast());
		}
		// Rejected input must not store any limit.
		assertFalse(prefs.contains("upper"));
		// A negative decimal limit is accepted and kept exactly as typed.
		fill(R.id.editUpper, "900", R.id.editLower, "-3.5");
		dialogClick(R.id.positiveButton);
		assertEquals("900", text(a, R.id.upAlert));
		assertEquals("-3.5", text(a, R.id.lowAlert));
		assertEquals("-3.5", prefs.getString("lower", ""));
		// The dialog closes only after valid input.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unitIsStoredShownAndClearsTheCurve() {
		MainActivity a = launch();
		// A point is added first so the test can see the unit change empty the curve.
		Curve.series1.add(1, 2);
		a.showUnitDialog(null);
		// Negative picks volts: unit 2 is stored and the label reads V.
		dialogClick(R.id.negativeButton);
		assertEquals(2, prefs.getInt("unit", 1));
		assertEquals("V", text(a, R.id.unitText));
		assertEquals(0, Curve.series1.getItemCount());
		a.showUnitDialog(null);
		dialogClick(R.id.negativeButton);
		// Picking volts again leaves the dialog open with a warning, so the positive button that
		// follows picks mV in the same dialog.
		assertEquals(a.getString(R.string.alreadyv), ShadowToast.getTextOfLatestToast());
		dialogClick(R.id.positiveButton);
		assertEquals("mV", text(a, R.id.unitText));
	}

	@Test
	public void settingsPopupOpensEachPartAndExits() {
		MainActivity a = launch();
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setSystem);
		assertNotNull(popupView(R.id.setLog));
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setDevice);
		assertNotNull(popupView(R.id.setZero));
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setUser);
		// With no user signed in, the user part opens a dialog whose positive button reads as
		// login.
		assertEquals(a.getString(R.string.login), text(ShadowDialog.getLatestDialog(), R.id.positiveButton));
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setExit);
		assertTrue(a.isFinishing());
	}

	/**
	 * Dialog version of the inherited text helper, which takes an Activity.
	 */
	static String text(android.app.Dialog d, int id) {
		return ((android.widget.TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void languageIsStoredAndTheScreenRestartsInIt() {
		MainActivity a = launch();
		// Positive stores language 1 and restarts in Chinese, and negative stores 2 and restarts
		// in English; each restart finishes the screen, and next picks up the new MainActivity.
		open(a, R.id.setSystem, R.id.setChange);
		dialogClick(R.id.positiveButton);
		assertEquals(1, prefs.getInt("language", 0));
		assertTrue(a.isFinishing());
		MainActivity zh = next(MainActivity.class);
		assertEquals("帮助", zh.getString(R.string.help));
		open(zh, R.id.setSystem, R.id.setChange);
		dialogClick(R.id.negativeButton);
		assertEquals(2, prefs.getInt("language", 0));
		assertEquals("Help", next(MainActivity.class).getString(R.string.help));
	}

	@Test
	public void helpAndAboutShowTheirTexts() {
		MainActivity a = launch();
		// A version reply is fed first so About can show the hardware version.
		reading(a, "Version:2.3<");
		open(a, R.id.setSystem, R.id.setLanguage);
		assertEquals(a.getString(R.string.tip), text(ShadowDialog.getLatestDialog(), R.id.message));
		open(a, R.id.setSystem, R.id.setAbout);
		assertEquals("Software version: VoltOTG v1.0\r\nHardware version: 2.3",
				text(ShadowDialog.getLatestDialog(), R.id.message));
	}

	@Test
	public void pgaModePausesSendsTheModeAndResumes() throws Exception {
		MainActivity a = connected();
		open(a, R.id.setDevice, R.id.setModel);
		// Positive in the mode popup hides the gain row, and the negative button of the auto
		// dialog shows it again.
		popupClick(R.id.positiveButton);
		assertEquals(View.GONE, a.findViewById(R.id.pgaLayout).getVisibility());
		a.showAutoDialog(null);
		popupClick(R.id.negativeButton);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pgaLayout).getVisibility());
		// Collects pending orders so the full list can be compared.
		sent("");
		// Each mode change is sent between auto-send off and auto-send on.
		assertEquals(Arrays.asList("SetAutoSend:0>", "SetMode:0>", "SetAutoSend:1>",
				"SetAutoSend:0>", "SetMode:1>", "SetAutoSend:1>"), orders);
	}

	@Test
	public void manualGainChecksTheCurrentGainAndSendsTheNewOne() throws Exception {
		MainActivity a = connected();
		a.showManualDialog(a.findViewById(R.id.realVolt));
		// Gain 1 is checked at first; choosing rd3 gives gain 4 on screen and SetPga:4> to the
		// meter.
		assertTrue(((RadioButton) popupView(R.id.rd1)).isChecked());
		popupClick(R.id.rd3);
		popupClick(R.id.positiveButton);
		assertEquals("4", text(a, R.id.pgaText));
		sent("");
		assertEquals(Arrays.asList("SetAutoSend:0>", "SetPga:4>", "SetAutoSend:1>"), orders);
	}

	@Test
	public void calibrationIsCheckedStoredAndSent() throws Exception {
		MainActivity a = connected();
		open(a, R.id.setDevice, R.id.setTimes);
		EditText scale = (EditText) popupView(R.id.editUpper);
		EditText calib = (EditText) popupView(R.id.editLower);
		// The fields start from the stored defaults, scale 1.0 and offset 0.
		assertEquals("1.0", scale.getText().toString());
		assertEquals("0", calib.getText().toString());
		// Matched to tips by index: an empty scale, a scale that is not a number, a fractional
		// offset, a scale below and one above its range, and an offset below its range.
		String[][] wrong = { { "", "1" }, { "x", "1" }, { "1", "1.5" }, { "0.01", "1" }, { "21", "1" }, { "1", "-501" } };
		int[] tips = { R.string.notnull, R.string.format, R.string.format, R.string.coefficientrange, R.string.coefficientrange, R.string.calibrange };
		for (int i = 0; i < wrong.length; i++) {
			scale.setText(wrong[i][0]);
			calib.setText(wrong[i][1]);
			popupClick(R.id.positiveButton);
			assertEquals(a.getString(tips[i]), ShadowToast.getTextOfLatestToast());
		}
		scale.setText("2.5");
		calib.setText("-40");
		popupClick(R.id.positiveButton);
		// Valid values are stored and then sent to the meter as one SetScale order.
		assertEquals(2.5f, prefs.getFloat("bcs", 0), 0);
		assertEquals(-40, prefs.getInt("calib", 0));
		sent("");
		assertEquals(Arrays.asList("SetAutoSend:0>", "SetScale:2.5,-40>", "SetAutoSend:1>"), orders);
	}

	@Test
	public void zeroIsSentBetweenAutoSendOffAndOn() throws Exception {
		MainActivity a = connected();
		open(a, R.id.setDevice, R.id.setZero);
		dialogClick(R.id.positiveButton);
		// Waits until the closing auto-send order has arrived before checking the whole sequence.
		waitFor(() -> sent("SetAutoSend:1>"));
		assertEquals(Arrays.asList("SetAutoSend:0>", "SetZero>", "SetAutoSend:1>"), orders);
	}

	@Test
	public void vendorSiteOpensInABrowser() {
		MainActivity a = launch();
		a.turnToWeb(null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.vendor.example", intent.getDataString());
	}

	@Test
	public void backTwiceStopsAutoSendAndCloses() throws Exception {
		MainActivity a = connected();
		// The first back press only warns; a second one right after closes the screen and turns
		// auto-send off.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.exitagain), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertTrue(sent("SetAutoSend:0>"));
	}
}
