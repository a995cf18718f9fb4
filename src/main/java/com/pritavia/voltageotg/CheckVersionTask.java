/*
 * Checks in the background whether a newer app version is offered. doInBackground fetches
 * version.txt from the host stored under "server" in the "set" preferences and compares its first
 * line with the installed versionName through isNewer. onPostExecute dismisses the caller's
 * ProgressDialog and reacts to one of three results: null for a failure, an empty array when up to
 * date, or the server version and download address. isNeedUpdata starts the task, and an AsyncTask
 * can be executed only once, so each check needs a new instance.
 */
package com.pritavia.voltageotg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server named by the "server" setting for the newest version (first line) and its
 * download address (second line), and offers it when it is newer than the package's versionName.
 */
public class CheckVersionTask extends AsyncTask {
	private Context context;
	private ProgressDialog dialog;

	public CheckVersionTask(Context context, ProgressDialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	public void isNeedUpdata() {
		execute();
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			// Uses the fixed default host when no server has been stored.
			String host = context.getSharedPreferences("set", Context.MODE_PRIVATE).getString("server", "203.0.113.10");
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + "/VoltOTG/version.txt").openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			// Both lines are required: a missing line makes readLine return null, and the
			// NullPointerException from trim ends in the catch as a failure.
			String[] info = new String[] { reader.readLine().trim(), reader.readLine().trim() };
			reader.close();
			String local = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// split takes a regex, so the dot is escaped to split on literal dots.
			return isNewer(info[0].split("\\."), local.split("\\.")) ? info : new String[0];
		} catch (Exception e) {
			// Any failure, including a version part that is not a number, becomes null, which
			// onPostExecute shows as a network error.
			return null;
		}
	}

	/**
	 * Compares dotted versions part by part as numbers and treats a missing part as zero: server
	 * 1.10 against local 1.9 gives 10 > 9 and returns true, while 1.0 against 1 stays equal to the
	 * end and returns false.
	 */
	private boolean isNewer(String[] server, String[] local) {
		for (int i = 0; i < Math.max(server.length, local.length); i++) {
			int s = i < server.length ? Integer.parseInt(server[i]) : 0;
			int l = i < local.length ? Integer.parseInt(local[i]) : 0;
			if (s != l) {
				return s > l;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Object result) {
		dialog.dismiss();
		// doInBackground only ever returns null or a String array, so this cast holds.
		final String[] info = (String[]) result;
		if (info == null) {
			Toast.makeText(context, context.getString(R.string.netException), Toast.LENGTH_SHORT).show();
		} else if (info.length == 0) {
			Toast.makeText(context, context.getString(R.string.latest), Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(context).setTitle(R.string.checkupdate)
					.setMessage(context.getString(R.string.newversion) + info[0])
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// info is final so this listener can read the download address on the
							// second line.
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info[1])));
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	}
}
