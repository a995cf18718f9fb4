/*
 * Checks the log screen: entries written by PubMethod.addLog or as CSV files under LOG_DIR must
 * appear newest first, a hundred rows a page, with a toast at either end of the pages. The screen
 * is reached from MainActivity's settings, which turns auto-send off and finishes the main screen,
 * and back returns to MainActivity. In remote mode the screen is refused.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The log screen. */
public class LogScreenTest extends AppTest {

	@Test
	public void loggedLinesShowNewestFirstAHundredAPage() throws Exception {
		deleteLogs();
		for (int i = 0; i < 150; i++) {
			// Writes 150 lines with distinct times and values 0.0 to 149.0, so the newest line
			// carries 149.0.
			PubMethod.addLog("2026/12/16 10:" + (10 + i / 60) + ":" + (10 + i % 60) + "," + i + ".0", "Log");
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a = connected();
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setSystem);
		popupClick(R.id.setLog);
		assertTrue(sent("SetAutoSend:0>"));
		assertTrue(a.isFinishing());
		FileActivity f = next(FileActivity.class);
		LinearLayout table = (LinearLayout) f.findViewById(R.id.infoTable);
		// Rows load in the background, so the test waits for the first page.
		waitFor(() -> table.getChildCount() == 100);
		assertEquals("2026/12/16 10:12:39", cell(table, 0, R.id.tid));
		assertEquals("149.0", cell(table, 0, R.id.ttemp));
		assertEquals(100, Curve.series1.getItemCount());
		f.nextPage(null);
		// The second page holds the remaining 50 lines, the newest of them 49.0.
		assertEquals(50, table.getChildCount());
		assertEquals("49.0", cell(table, 0, R.id.ttemp));
		f.nextPage(null);
		// Past the last page a toast appears and the table keeps its rows.
		assertEquals("已无数据", ShadowToast.getTextOfLatestToast());
		assertEquals("49.0", cell(table, 0, R.id.ttemp));
		f.forwardPage(null);
		assertEquals("149.0", cell(table, 0, R.id.ttemp));
		// Resetting makes sure the next check sees a new toast and not the previous one.
		ShadowToast.reset();
		f.forwardPage(null);
		assertEquals("已无数据", ShadowToast.getTextOfLatestToast());
		f.onBackPressed();
		assertTrue(f.isFinishing());
		next(MainActivity.class);
	}

	@Test
	public void filesShowNewestFirstAndLinesWithoutACommaAreSkipped() throws Exception {
		deleteLogs();
		LOG_DIR.mkdirs();
		for (int i = 1; i <= 4; i++) {
			// Each file has a header, a blank line and a line without a comma, none of which may
			// become rows, followed by one reading; file 4 holds the newest.
			Files.write(new File(LOG_DIR, i + ".csv").toPath(), ("Time,Value\r\n\r\nnone\r\n2026/12/16 10:00:0" + i + "," + i + ".0\r\n").getBytes());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LinearLayout table = (LinearLayout) Robolectric.buildActivity(FileActivity.class).setup().get().findViewById(R.id.infoTable);
		waitFor(() -> table.getChildCount() == 4);
		for (int i = 0; i < 4; i++) {
			assertEquals((4 - i) + ".0", cell(table, i, R.id.ttemp));
		}
	}

	@Test
	public void remoteModeKeepsTheLogScreenShut() {
		MainActivity a = launch();
		// Set after launch so that only the log screen check is affected.
		ArrayModel.isRemote = true;
		a.showSetting(a.findViewById(R.id.realVolt));
		popupClick(R.id.setSystem);
		popupClick(R.id.setLog);
		assertEquals(a.getString(R.string.remotetip), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	static String cell(LinearLayout table, int row, int id) {
		return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
	}
}
