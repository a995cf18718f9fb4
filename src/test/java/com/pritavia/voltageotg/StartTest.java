/*
 * Checks a first start with languageFlag set. The app stores a language under "language" and
 * finishes, and the activity started next shows the alert limits and unit preset in prefs, the
 * line image and the shared chart view. The test then prints the content view tree and the tip
 * toast to standard output.
 */
package com.pritavia.voltageotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The first start; also the README's start command, which prints the first screen. */
public class StartTest extends AppTest {

	@Test
	public void firstStartStoresTheSystemLanguageAndRestartsInIt() {
		ArrayModel.languageFlag = true;
		// The unit preset 2 is expected to show as "V" after the restart.
		prefs.edit().putString("upper", "500").putString("lower", "-20").putInt("unit", 2).commit();
		MainActivity first = launch();
		assertEquals(2, prefs.getInt("language", 0));
		assertTrue(first.isFinishing());
		MainActivity a = next(MainActivity.class);
		assertEquals("500", text(a, R.id.upAlert));
		assertEquals("-20", text(a, R.id.lowAlert));
		assertEquals("V", text(a, R.id.unitText));
		assertNotNull(((ImageView) a.findViewById(R.id.imageLine)).getDrawable());
		// The chart container holds the static Curve.chart as its first child.
		assertSame(Curve.chart, ((ViewGroup) a.findViewById(R.id.chart)).getChildAt(0));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.tip)));
		System.out.println("Screen of " + a.getClass().getSimpleName() + ":");
		print(a.getWindow().getDecorView().findViewById(android.R.id.content), "");
		System.out.println("Toast: " + a.getString(R.string.tip));
	}

	/**
	 * Prints depth first, indenting two spaces per level. A hidden view is printed with
	 * "(hidden)", but the children of a hidden group are skipped.
	 */
	private void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view.getVisibility() != View.VISIBLE) {
			line += " (hidden)";
		}
		System.out.println(line);
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
