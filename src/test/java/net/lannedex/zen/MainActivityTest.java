/*
 * Drives the main menu under Robolectric: each of the three buttons is clicked in turn, and
 * getNextStartedActivity reads back the intent that click queued, so each click is checked before
 * the next one. Both meditation buttons must open TimeConfig and differ only in the logged flag.
 */
package net.lannedex.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void buttonsOpenTheSittingTheShortMeditationAndTheRegistry() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.btnZazen).performClick();
		Intent sitting = shadowOf(main).getNextStartedActivity();
		assertEquals(TimeConfig.class.getName(), sitting.getComponent().getClassName());
		assertTrue(sitting.getBooleanExtra(TimeConfig.STR_TO_BE_LOGGED, false));

		main.findViewById(R.id.btnShortMeditation).performClick();
		Intent shortOne = shadowOf(main).getNextStartedActivity();
		assertEquals(TimeConfig.class.getName(), shortOne.getComponent().getClassName());
		// The default of true means a missing extra fails here; only an explicit false passes.
		assertFalse(shortOne.getBooleanExtra(TimeConfig.STR_TO_BE_LOGGED, true));

		main.findViewById(R.id.btnRegistry).performClick();
		assertEquals(RegistryActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
