/*
 * Unit tests for PubMethod's static helpers: running maximum, minimum and average, text checks,
 * two-decimal rounding and the CSV log. reset restores the running figures first, because each
 * call builds on the previous ones.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the readings, checks and log rest on. */
public class PubMethodTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void reset() {
		PubMethod.max = 0;
		PubMethod.min = 100000;
		PubMethod.avg = 0;
		PubMethod.avgIndex = 1;
	}

	@Test
	public void runningFiguresKeepExtremesAndATruncatedMean() {
		// The mean truncates: 10, then (10+13)/2 = 11.5 gives 11, then (10+13-1)/3 = 7.33 gives 7.
		assertEquals(10, PubMethod.getAvg(10));
		assertEquals(11, PubMethod.getAvg(13));
		assertEquals(7, PubMethod.getAvg(-1));
		// max starts at 0, so -5 leaves it at 0.
		assertEquals(0, PubMethod.getMax(-5));
		assertEquals(30, PubMethod.getMax(30));
		assertEquals(30, PubMethod.getMax(20));
		assertEquals(-5, PubMethod.getMin(-5));
		assertEquals(-5, PubMethod.getMin(3));
	}

	@Test
	public void textChecks() {
		assertTrue(PubMethod.isNullOrEmpty(null));
		assertTrue(PubMethod.isNullOrEmpty(" \t"));
		assertFalse(PubMethod.isNullOrEmpty(" a"));
		assertTrue(PubMethod.isDouble("-1.5"));
		assertFalse(PubMethod.isDouble("1,5"));
		assertFalse(PubMethod.isDouble(" "));
		assertTrue(PubMethod.isInteger("-15"));
		assertFalse(PubMethod.isInteger("1.5"));
		assertEquals(1.23, PubMethod.saveTwoDouble(1.234), 0);
		assertEquals(-2.5, PubMethod.saveTwoDouble(-2.5), 0);
		// Rounding is repeated under a locale that writes a decimal comma, so the result must not
		// depend on the locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(1.23, PubMethod.saveTwoDouble(1.234), 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void logStartsAFileWithAHeaderPast30000Lines() throws Exception {
		// Log files go in a folder named by the log type under this path.
		PubMethod.path = folder.getRoot() + "/";
		PubMethod.addLog("t1,1.0", "Log");
		FileWriter full = new FileWriter(new File(folder.getRoot(), "Log/1.csv"), true);
		// Fills 1.csv past 30000 lines, so the next entry must start 2.csv with its own header.
		for (int i = 0; i < 30000; i++) {
			full.write("t,0.0\r\n");
		}
		full.close();
		PubMethod.addLog("t2,2.0", "Log");
		List<String> second = Files.readAllLines(new File(folder.getRoot(), "Log/2.csv").toPath());
		assertEquals(List.of("Time,Value", "t2,2.0"), second);
		assertEquals("Time,Value", Files.readAllLines(new File(folder.getRoot(), "Log/1.csv").toPath()).get(0));
	}
}
