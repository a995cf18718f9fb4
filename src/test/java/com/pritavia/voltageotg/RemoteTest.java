/*
 * Tests sharing a meter through the relay on port 16000, viewing a shared meter, viewing when none
 * is shared, and signing out, using the StubServer. In each test MainActivity is driven through
 * AppTest helpers, while a raw Socket plays the other app. In the sharing test that socket is the
 * viewer; in the viewing test it is the sharing app and its meter. The static write and read
 * helpers exchange UTF-8 text on these sockets, and read waits for a marker rather than a line
 * end.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Share and view a meter through the stand-in remote server; sign out. */
public class RemoteTest extends AppTest {
	/**
	 * The user is "r" plus up to nine digits, for example "r123456789". StubServer's user and
	 * meter maps are static and outlive a test, so each test instance needs a fresh name.
	 */
	String user = "r" + System.nanoTime() % 1000000000;

	@Test
	public void sharingAnswersTheServerAndRelaysTheMetersReading() throws Exception {
		MainActivity a = connected();
		reading(a, "Voltage:321mv,PGA=2<");
		signIn(a, user, "secret1");
		popupClick(R.id.positiveButton);
		// This test waits on the title colour rgb(0x99, 0x66, 0x00) as the sign that the app has
		// joined the relay as the sharer.
		waitFor(() -> titleColor(a) == Color.rgb(0x99, 0x66, 0x00));
		Socket viewer = new Socket("127.0.0.1", 16000);
		// Any first answer other than "enter config state" makes the server treat this socket as a
		// viewer. The server then sends "user name and password:", which holds the ":" awaited
		// next.
		read(viewer, "call pritavia!");
		write(viewer, "e");
		read(viewer, ":");
		// The server reads up to "user password:" and matches both fields against the sharer's
		// config. ResetLogin lets this viewer take over even if another viewer is already
		// attached.
		write(viewer, "user name:" + user + "\r\nuser password:secret1\r\nResetLogin:ResetLogin");
		// The server answers with the sharer's whole config, which ends in "firmware:". This
		// proves the app sent this user and password when it shared.
		assertTrue(read(viewer, "firmware:").contains("user name:" + user + "\r\nuser password:secret1\r\n"));
		// The server relays this order to the sharing app, which asks its meter and sends back the
		// reply that reading() set up.
		write(viewer, "ReadVolt>");
		assertEquals("Voltage:321mv,PGA=2<", read(viewer, "<"));
		viewer.close();
	}

	@Test
	public void viewingShowsTheSharedMetersReadings() throws Exception {
		MainActivity a = launch();
		signIn(a, user, "secret1");
		final Socket sharer = new Socket("127.0.0.1", 16000);
		read(sharer, "call pritavia!");
		write(sharer, "enter config state");
		read(sharer, "display configs!");
		write(sharer, "device ipaddress:192.168.1.188\r\nuser name:" + user + "\r\nuser password:secret1\r\nfirmware:VoltOTG");
		// The server stores a meter under the user name only once it has read the config up to
		// "firmware:".
		waitFor(() -> StubServer.meters.containsKey(user));
		// read() left a 50 ms timeout on this socket. A SocketTimeoutException is an IOException,
		// so without this line the thread below would stop at its first quiet spell.
		sharer.setSoTimeout(0);
		// Plays the meter. Each chunk read gets one answer: a version for ReadVersion>, scale and
		// calib for ReadScale>, and a voltage for anything else. The loop ends when the socket
		// closes.
		new Thread(() -> {
			byte[] buffer = new byte[256];
			try {
				for (int n; (n = sharer.getInputStream().read(buffer)) > 0;) {
					String order = new String(buffer, 0, n);
					write(sharer, order.contains("ReadVersion>") ? "Version:3.1<"
							: order.contains("ReadScale>") ? "Scale:2.0,Calib:5<" : "Voltage:2500mv,PGA=4<");
				}
			} catch (IOException e) {
			}
		}).start();
		popupClick(R.id.negativeButton);
		waitFor(() -> titleColor(a) == Color.rgb(0xff, 0x99, 0xcc));
		assertTrue(ArrayModel.isRemote);
		// These checks trace the meter's replies: "Version:3.1<" gives 3.1, "Calib:5<" gives 5,
		// 2500mv is shown as 2.5V, and PGA=4 gives 4.
		assertEquals("3.1", a.version);
		assertEquals(5, prefs.getInt("calib", 0));
		waitFor(() -> "2.5V".equals(text(a, R.id.realVolt)));
		assertEquals(4, ArrayModel.device.getPga());
		sharer.close();
	}

	@Test
	public void viewingWithNoSharedMeterSaysSo() throws Exception {
		MainActivity a = launch();
		signIn(a, user, "secret1");
		// No meter is stored under this fresh user, so the server writes "no device shared".
		popupClick(R.id.negativeButton);
		waitFor(() -> "No remote device".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ArrayModel.isRemote);
	}

	@Test
	public void signingOutStopsRemoteModeAndForgetsTheUser() throws Exception {
		MainActivity a = launch();
		signIn(a, user, "secret1");
		// Remote mode is set up by hand, with remoteRun pending, so the test can check that
		// signing out undoes each part.
		ArrayModel.isRemote = true;
		ArrayModel.reciveFlag = true;
		a.remoteHandle.postDelayed(a.remoteRun, 1000);
		popupClick(R.id.logoutButton);
		assertEquals(Color.BLACK, titleColor(a));
		assertFalse(ArrayModel.isRemote);
		assertFalse(ArrayModel.reciveFlag);
		assertEquals("", ArrayModel.loginUser);
		assertFalse(a.remoteHandle.hasCallbacks(a.remoteRun));
	}

	/**
	 * No terminator is sent; each receiver waits for marker text instead.
	 */
	static void write(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads until the text holds mark, running the app's main looper meanwhile. */
	static String read(Socket socket, String mark) throws Exception {
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[4096];
		// Each read gives up after 50 ms. The timeout is swallowed, and waitFor retries until the
		// mark appears.
		socket.setSoTimeout(50);
		waitFor(() -> {
			try {
				int n = socket.getInputStream().read(buffer);
				// At end of stream n is -1; Math.max turns it into an empty append instead of an
				// exception.
				text.append(new String(buffer, 0, Math.max(n, 0), StandardCharsets.UTF_8));
			} catch (SocketTimeoutException e) {
			}
			return text.toString().contains(mark);
		});
		// Returns everything read so far, which may include bytes past the mark.
		return text.toString();
	}
}
