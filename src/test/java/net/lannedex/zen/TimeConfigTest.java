/*
 * Tests the time picker as the main menu opens it, reading the labels of its three time buttons
 * and the extras of the ScreenCountdown intent each choice starts. Proposed times depend on the
 * stored LastDuration and on whether the sitting is logged. The bottom button switches to a custom
 * mode: there, top and bottom step the minutes between 1 and 60, and Next asks for confirmation
 * before anything starts.
 */
package net.lannedex.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeConfigTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** TimeConfig as the main menu opens it: its first button is the logged sitting. */
	private ActivityController<TimeConfig> open(boolean logged) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opening through the menu keeps the STR_TO_BE_LOGGED extra exactly as each menu button
		// sets it.
		main.findViewById(logged ? R.id.btnZazen : R.id.btnShortMeditation).performClick();
		return Robolectric.buildActivity(TimeConfig.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static String text(TimeConfig config, int id) {
		return ((TextView) config.findViewById(id)).getText().toString();
	}

	private static Intent click(TimeConfig config, int id) {
		config.findViewById(id).performClick();
		return shadowOf(config).getNextStartedActivity();
	}

	@Test
	public void lastDurationIsProposedAndStartsTheCountdown() {
		mContext.getSharedPreferences("Registry", 0).edit().putInt("LastDuration", 25).commit();
		TimeConfig config = open(true).get();
		// With 25 stored, the center proposes 25 and the top offers 30.
		assertEquals("30 minutes", text(config, R.id.BtnTimeTop));
		assertEquals("25 minutes", text(config, R.id.BtnTimeCenter));
		assertEquals(mContext.getString(R.string.strMeditationTime), text(config, R.id.TextTimeInfo));

		Intent countdown = click(config, R.id.BtnTimeCenter);
		assertEquals(ScreenCountdown.class.getName(), countdown.getComponent().getClassName());
		assertEquals(25, countdown.getIntExtra(TimeConfig.STR_TIME, 0));
		// Both extras travel: STR_TIME in minutes and STR_TIME_SECS as 25 × 60 = 1500.
		assertEquals(1500, countdown.getIntExtra(TimeConfig.STR_TIME_SECS, 0));
		assertTrue(countdown.getBooleanExtra(TimeConfig.STR_TO_BE_LOGGED, false));
		// Starting the countdown also finishes the picker.
		assertTrue(config.isFinishing());
	}

	@Test
	public void proposedTimesForShortAndLoggedSittings() {
		// Under 20 minutes, 20 is offered above it
		mContext.getSharedPreferences("Registry", 0).edit().putInt("LastDuration", 10).commit();
		TimeConfig config = open(true).get();
		assertEquals("20 minutes", text(config, R.id.BtnTimeTop));
		// The top button's label and the minutes it sends agree.
		assertEquals(20, click(config, R.id.BtnTimeTop).getIntExtra(TimeConfig.STR_TIME, 0));

		// A short meditation offers 15 and 10, whatever was logged, and is not logged
		config = open(false).get();
		assertEquals("10 minutes", text(config, R.id.BtnTimeCenter));
		assertEquals(mContext.getString(R.string.strShortMeditationDesc), text(config, R.id.TextTimeInfo));
		Intent countdown = click(config, R.id.BtnTimeTop);
		// The short button's picker sends 15 from the top, with the logged flag false.
		assertEquals(15, countdown.getIntExtra(TimeConfig.STR_TIME, 0));
		assertFalse(countdown.getBooleanExtra(TimeConfig.STR_TO_BE_LOGGED, true));
	}

	@Test
	public void customTimeClampsSurvivesRecreationAndAsksFirst() {
		ActivityController<TimeConfig> controller = open(true);
		TimeConfig config = controller.get();
		config.findViewById(R.id.BtnTimeBottom).performClick();
		// Custom mode starts from the center time
		assertEquals("+", text(config, R.id.BtnTimeTop));
		assertEquals("20 minutes", text(config, R.id.BtnTimeCenter));
		// In custom mode the center only shows the value and cannot be pressed.
		assertFalse(config.findViewById(R.id.BtnTimeCenter).isEnabled());
		// 45 steps up from 20 would reach 65, but the value stops at 60.
		for (int i = 0; i < 45; i++) config.findViewById(R.id.BtnTimeTop).performClick();
		assertEquals("60 minutes", text(config, R.id.BtnTimeCenter));
		// 65 steps down from 60 would pass zero, but the value stops at 1, shown with the singular
		// "minute".
		for (int i = 0; i < 65; i++) config.findViewById(R.id.BtnTimeBottom).performClick();
		assertEquals("1 minute", text(config, R.id.BtnTimeCenter));

		// After a configuration change, the value, the custom labels and the visible Next all come
		// back.
		config = controller.recreate().get();
		assertEquals("1 minute", text(config, R.id.BtnTimeCenter));
		assertEquals("-", text(config, R.id.BtnTimeBottom));
		Button next = config.findViewById(R.id.BtnTimeNext);
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Meditate for 1 minute?", shadowOf(confirm).getMessage());
		// Next only asks; nothing is started until the positive button is clicked.
		assertNull(shadowOf(config).getNextStartedActivity());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmed 1 minute reaches the countdown as 60 seconds.
		assertEquals(60, shadowOf(config).getNextStartedActivity().getIntExtra(TimeConfig.STR_TIME_SECS, 0));
	}
}
