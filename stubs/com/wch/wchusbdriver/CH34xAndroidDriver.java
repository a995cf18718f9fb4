// Stand-in for the CH34x USB serial chip's driver and the meter behind it (a device: not rebuilt).
// It opens the first device in the UsbManager's list; what the app writes is recorded as the
// meter's orders, and the meter's replies are queued by whoever plays the meter (a test, a run).
package com.wch.wchusbdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CH34xAndroidDriver {
	private static final Queue<String> replies = new ConcurrentLinkedQueue<String>();
	private static final List<String> orders = new ArrayList<String>();

	private UsbManager usbManager;
	private Context context;
	private UsbDevice device;

	public CH34xAndroidDriver(UsbManager usbManager, Context context, String permission) {
		this.usbManager = usbManager;
		this.context = context;
	}

	/** Queues a reply from the meter, handed out by the next ReadData. */
	public static void meterReply(String reply) {
		replies.add(reply);
	}

	/** Takes the orders written to the meter so far. */
	public static List<String> takeOrders() {
		synchronized (orders) {
			List<String> taken = new ArrayList<String>(orders);
			orders.clear();
			return taken;
		}
	}

	public boolean UsbFeatureSupported() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	/** Opens the first attached device: 0, or 2 where there is none. */
	public int ResumeUsbList() {
		Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
		if (!devices.hasNext()) {
			return 2;
		}
		device = devices.next();
		return 0;
	}

	public boolean isConnected() {
		return device != null;
	}

	public boolean UartInit() {
		return isConnected();
	}

	public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
		return isConnected();
	}

	public int WriteData(byte[] buffer, int length) {
		if (!isConnected()) {
			return -1;
		}
		synchronized (orders) {
			orders.add(new String(buffer, 0, length, StandardCharsets.UTF_8));
		}
		return length;
	}

	/** Copies the meter's next reply into data; its length, or 0 when none waits. */
	public int ReadData(char[] data, int length) {
		String reply = isConnected() ? replies.poll() : null;
		if (reply == null) {
			return 0;
		}
		int n = Math.min(reply.length(), length);
		reply.getChars(0, n, data, 0);
		return n;
	}

	public void CloseDevice() {
		device = null;
	}
}
