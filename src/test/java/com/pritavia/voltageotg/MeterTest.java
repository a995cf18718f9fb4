/*
 * Runs the app with a meter attached through the driver class: meterReply feeds text from the
 * meter, and sent reads what the app wrote to it. Tests cover the connect sequence, how readings
 * change the figures, needle and curve, the alarm colour and sound, logging of every sixteenth
 * reading, and unplugging and replugging. Most readings go in through reading, which handles them
 * at once, while meterReply uses the read thread and needs waitFor.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.wch.wchusbdriver.CH34xAndroidDriver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The meter on the USB serial chip. */
public class MeterTest extends AppTest {
	@Test
	public void connectAsksVersionThenScaleThenStartsAutoSend() throws Exception {
		attachMeter();
		MainActivity a = launch();
		assertTrue(MainActivity.uartInterface.isConnected());
		waitFor(() -> sent("ReadVersion>"));
		// Each reply is given only after its order appears, following the app's order of
		// questions.
		CH34xAndroidDriver.meterReply("Version:2.3<");
		waitFor(() -> sent("ReadScale>"));
		// With this point added, the final count of 2, one per reading, shows that the scale reply
		// emptied the curve.
		Curve.series1.add(1, 5);
		CH34xAndroidDriver.meterReply("Scale:1.5,Calib:12<");
		waitFor(() -> sent("SetAutoSend:1>"));
		CH34xAndroidDriver.meterReply("Voltage:1500mv,PGA=16<");
		waitFor(() -> a.index == 1);
		// A partial reply followed by a full one must still give the full reading: the minimum
		// ends at 700.
		CH34xAndroidDriver.meterReply("Voltage:15");
		CH34xAndroidDriver.meterReply("Voltage:700mv,PGA=1<");
		waitFor(() -> a.index == 2);
		assertEquals(700, ArrayModel.device.getMinVolt());
		assertEquals(Arrays.asList("ReadVersion>", "ReadScale>", "SetAutoSend:1>"), orders);
		assertEquals("2.3", a.version);
		assertEquals(1.5f, prefs.getFloat("bcs", 0), 0);
		assertEquals(12, prefs.getInt("calib", 0));
		assertEquals(2, Curve.series1.getItemCount());
	}

	@Test
	public void readingsUpdateFiguresNeedleAndCurve() throws Exception {
		attachMeter();
		MainActivity a = launch();
		CH34xAndroidDriver.meterReply("Voltage:500mv,PGA=2<");
		waitFor(() -> a.index == 1);
		assertEquals("500mV", text(a, R.id.realVolt));
		assertEquals(2, ArrayModel.device.getPga());
		assertEquals(0.9f, a.findViewById(R.id.imageLine).getRotation(), 0.001f);
		assertEquals(1, Curve.series1.getItemCount());
		reading(a, "Voltage:1500mv,PGA=2<");
		// From 1500 mV the value shows in volts, and the figures show volts with one decimal: the
		// average of 500 and 1500 mV is 1.0.
		assertEquals("1.5V", text(a, R.id.realVolt));
		assertEquals("1.5", text(a, R.id.maxVolt));
		assertEquals("1.0", text(a, R.id.avgVolt));
		assertEquals("0.5", text(a, R.id.minVolt));
		// After 82 readings the curve holds 81 points, the first of them at x 1.
		for (int i = 0; i < 80; i++) {
			reading(a, "Voltage:-20mv,PGA=1<");
		}
		assertEquals("-20mV", text(a, R.id.realVolt));
		assertEquals("-20", text(a, R.id.minVolt));
		assertEquals(81, Curve.series1.getItemCount());
		assertEquals(1, Curve.series1.getX(0), 0);
		assertEquals(-20, Curve.series1.getMinY(), 0);
	}

	@Test
	public void alarmColoursAndSoundFollowTheLimits() {
		prefs.edit().putString("upper", "1000").putString("lower", "0").commit();
		attachMeter();
		MainActivity a = launch();
		// 1500 mV is above the upper limit of 1000, so the text turns red and the alarm loops.
		reading(a, "Voltage:1500mv,PGA=1<");
		assertEquals(Color.RED, ((android.widget.TextView) a.findViewById(R.id.realVolt)).getCurrentTextColor());
		assertTrue(a.player.isPlaying());
		assertTrue(a.player.isLooping());
		// The test expects black on the next reading above the limit.
		reading(a, "Voltage:1500mv,PGA=1<");
		assertEquals(Color.BLACK, ((android.widget.TextView) a.findViewById(R.id.realVolt)).getCurrentTextColor());
		// The loop counters continue the count of readings; readings below the lower limit of 0
		// turn the text blue with the alarm playing.
		for (int i = 2; i <= 16; i++) {
			reading(a, "Voltage:-5mv,PGA=1<");
		}
		assertEquals(Color.BLUE, ((android.widget.TextView) a.findViewById(R.id.realVolt)).getCurrentTextColor());
		assertTrue(a.player.isPlaying());
		// Readings between the limits turn the text green and stop the alarm.
		for (int i = 17; i <= 32; i++) {
			reading(a, "Voltage:500mv,PGA=1<");
		}
		assertEquals(Color.GREEN, ((android.widget.TextView) a.findViewById(R.id.realVolt)).getCurrentTextColor());
		assertFalse(a.player.isPlaying());
		// Units and limits are changed in preferences during the run, and index is set directly;
		// 2500 mV lies between the new limits, so the text is green and silent.
		prefs.edit().putInt("unit", 2).putString("upper", "3000").putString("lower", "1000").commit();
		a.index = 48;
		reading(a, "Voltage:2500mv,PGA=1<");
		assertEquals(Color.GREEN, ((android.widget.TextView) a.findViewById(R.id.realVolt)).getCurrentTextColor());
		assertFalse(a.player.isPlaying());
		// Destroying the screen must release the player.
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.player).getState());
	}

	@Test
	public void everySixteenthReadingIsLogged() throws Exception {
		deleteLogs();
		attachMeter();
		MainActivity a = launch();
		// 17 readings of 100 to 116 mV: the test expects only the first and the seventeenth to be
		// logged, under the header.
		for (int i = 0; i <= 16; i++) {
			reading(a, "Voltage:" + (100 + i) + "mv,PGA=1<");
		}
		List<String> lines = Files.readAllLines(new File(LOG_DIR, "1.csv").toPath());
		assertEquals(3, lines.size());
		assertEquals("Time,Value", lines.get(0));
		assertTrue(lines.get(1).matches("\\d{4}/\\d+/\\d+ \\d\\d:\\d\\d:\\d\\d,100\\.0"));
		assertTrue(lines.get(2).endsWith(",116.0"));
	}

	@Test
	public void unpluggingStopsPollingAndClosesTheDriver() {
		attachMeter();
		launch();
		CH34xAndroidDriver driver = MainActivity.uartInterface;
		assertTrue(MainActivity.READ_ENABLE);
		// Removing the device and idling one second lets the app's detach handling run; resume
		// after replugging must connect again.
		shadowOf(usbManager()).removeUsbDevice(usbDevice);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(MainActivity.READ_ENABLE);
		assertNull(MainActivity.uartInterface);
		assertFalse(driver.isConnected());
		shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, true);
		controller.pause().resume();
		assertTrue(MainActivity.uartInterface.isConnected());
		assertTrue(MainActivity.READ_ENABLE);
	}
}
