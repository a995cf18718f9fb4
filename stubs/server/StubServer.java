// Stand-in for the vendor's servers (not to be had here), on this machine:
// - the sign-in web service on port 80: Registered and Login remember and check the UserEmail and
//   UserPwd pairs as they arrive (encrypted, so the same input gives the same text), and
//   /VoltOTG/version.txt gives the newest version and its download address;
// - the remote meter server on port 16000: it pairs the app that shares a meter with the app that
//   views it by user name and relays between them.
// Start: java stubs/server/StubServer.java [newest version]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
	public static volatile String version = "1.0";
	public static final Map<String, String> users = new ConcurrentHashMap<String, String>();
	public static final Map<String, Meter> meters = new ConcurrentHashMap<String, Meter>();
	private static boolean started;

	public static class Meter {
		Socket socket;
		String config;
		volatile Socket viewer;
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			version = args[0];
		}
		start();
		System.out.println("stub server on ports 80 and 16000, newest version " + version);
	}

	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String user = form.get("UserEmail");
				String answer;
				if (path.endsWith("/Registered")) {
					answer = users.putIfAbsent(user, form.get("UserPwd")) == null ? "1" : "11";
				} else if (path.endsWith("/Login")) {
					answer = user != null && form.get("UserPwd").equals(users.get(user)) ? "1" : "0";
				} else if (path.equals("/VoltOTG/version.txt")) {
					answer = version + "\nhttp://" + exchange.getLocalAddress().getHostString() + "/VoltOTG/VoltOTG.apk\n";
				} else {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		http.start();
		final ServerSocket relay = new ServerSocket(16000);
		new Thread() {
			public void run() {
				while (true) {
					try {
						final Socket socket = relay.accept();
						new Thread() {
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}.start();
		started = true;
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** A sharing app answers the first query with "enter config state", a viewing app with "e". */
	static void serve(Socket socket) {
		Meter held = null;
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			out.write("call pritavia!".getBytes(StandardCharsets.UTF_8));
			if (readUntil(in, "").contains("enter config state")) {
				out.write("display configs!".getBytes(StandardCharsets.UTF_8));
				Meter meter = new Meter();
				meter.socket = socket;
				meter.config = readUntil(in, "firmware:");
				meters.put(field(meter.config, "user name:"), meter);
				relay(in, meter, null);
			} else {
				out.write("user name and password:".getBytes(StandardCharsets.UTF_8));
				String login = readUntil(in, "user password:");
				Meter meter = meters.get(field(login, "user name:"));
				if (meter == null || !field(meter.config, "user password:").equals(field(login, "user password:"))
						|| (meter.viewer != null && !login.contains("ResetLogin"))) {
					out.write("no device shared".getBytes(StandardCharsets.UTF_8));
				} else {
					held = meter;
					meter.viewer = socket;
					out.write(meter.config.getBytes(StandardCharsets.UTF_8));
					relay(in, null, meter.socket);
				}
			}
		} catch (IOException e) {
		} finally {
			if (held != null && held.viewer == socket) {
				held.viewer = null;
			}
			meters.values().removeIf(m -> m.socket == socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Passes what arrives on in to the meter's viewer, or to the given socket. */
	static void relay(InputStream in, Meter meter, Socket to) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			Socket target = meter != null ? meter.viewer : to;
			if (target != null) {
				target.getOutputStream().write(buffer, 0, n);
			}
		}
	}

	static String readUntil(InputStream in, String mark) throws IOException {
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[4096];
		do {
			int n = in.read(buffer);
			if (n < 0) {
				throw new IOException("closed");
			}
			text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
		} while (!text.toString().contains(mark));
		return text.toString();
	}

	static String field(String text, String name) {
		int start = text.indexOf(name);
		if (start < 0) {
			return "";
		}
		start += name.length();
		int end = text.indexOf("\r\n", start);
		return text.substring(start, end < 0 ? text.length() : end).trim();
	}
}
