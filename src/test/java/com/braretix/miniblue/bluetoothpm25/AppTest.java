/*
 * Robolectric checks of the start and about screens. The title views must hold the very Typeface
 * objects kept in AirApplication's static fields, compared by identity. Button clicks are checked
 * through the intent they ask to start, which the shadow records instead of launching.
 */
package com.braretix.miniblue.bluetoothpm25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start screen in the fonts AirApplication loads, its button, and the about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startShowsTheTitlesInTheLoadedFontsAndEnterOpensTheReadings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(AirApplication.getInstace());
		assertNotNull(AirApplication.TheSansLP5Plain);
		// assertSame passes only for the same instance, so a view given an equal but separately
		// loaded font fails.
		assertSame(AirApplication.TheSansLP8ExBld, ((TextView) main.findViewById(R.id.txAir)).getTypeface());
		assertSame(AirApplication.TheSansLP3Lig, ((TextView) main.findViewById(R.id.txTracker)).getTypeface());
		assertSame(AirApplication.TheSansLP6SeBldIT, ((TextView) main.findViewById(R.id.txMini)).getTypeface());
		assertSame(AirApplication.TheSansLP7Bld, ((TextView) main.findViewById(R.id.txCorporation)).getTypeface());

		main.findViewById(R.id.enterButton).performClick();
		// getNextStartedActivity returns the intent the click asked for; nothing is actually
		// started.
		assertEquals(ShowInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutButtonOpensTheAboutScreenInTheFonts() {
		// A null address is enough here: only the about button is used, not a connection.
		ShowInfoActivity screen = ShowInfoActivityTest.open(null);
		screen.findViewById(R.id.aboutButton).performClick();
		Intent about = shadowOf(screen).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		// Built from the captured intent so AboutActivity starts as the click asked.
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertSame(AirApplication.TheSansLP5Plain, ((TextView) activity.findViewById(R.id.LP5Plain5)).getTypeface());
		assertSame(AirApplication.TheSansLP6SeBldIT, ((TextView) activity.findViewById(R.id.LP6SBI2)).getTypeface());
	}
}
