/*
 * Runs the countdown screen from the intent TimeConfig builds, with its length cut to a few
 * seconds. It walks the setup dialogs that come before timing: the sound mode, the bowl volume,
 * then the preferences and Next. The tests check the audio, ringer, wake-lock and window state
 * those dialogs set, and the incense and progress views while the timer thread ticks. They also
 * check what a finished sitting writes to the "Registry" preferences, including the request to
 * buy. The static MainActivity.s_alredyBought is shared across tests, so it is reset after each
 * one.
 */
package net.lannedex.zen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenCountdownTest {

	/**
	 * Item positions in the dialogs: 0 and 1 pick bowl or vibration in the mode dialog, and 2 is
	 * the highest level in the volume dialog.
	 */
	private static final int BOWL = 0, VIBRATION = 1, HIGH = 2;

	private Context mContext;
	private AudioManager mAudio;
	private SharedPreferences mRegistry;
	/**
	 * Counts the MediaPlayer sources created, that is, how many bowl sounds were played.
	 */
	private final AtomicInteger mGongs = new AtomicInteger();
	private ActivityController<ScreenCountdown> mController;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mRegistry = mContext.getSharedPreferences("Registry", 0);
		// Every bowl sound is playable, and each one created is counted
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			mGongs.incrementAndGet();
			// Each sound reports a 1000 ms length and no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
	}

	@After
	public void tearDown() {
		// The flag is a static that outlives the activity, so a test that sets it must not leak it
		// into the next.
		MainActivity.s_alredyBought = false;
	}

	/** The countdown as TimeConfig starts it, with its length cut to a few seconds. */
	private ScreenCountdown open(boolean logged, int secs) {
		Intent config = new Intent(mContext, TimeConfig.class).putExtra(TimeConfig.STR_TO_BE_LOGGED, logged);
		// TimeConfig's center button yields the real countdown intent with its proposed minutes.
		// Only STR_TIME_SECS is overwritten afterwards, so logged entries still record those
		// minutes.
		TimeConfig timeConfig = Robolectric.buildActivity(TimeConfig.class, config).setup().get();
		timeConfig.findViewById(R.id.BtnTimeCenter).performClick();
		Intent intent = shadowOf(timeConfig).getNextStartedActivity();
		intent.putExtra(TimeConfig.STR_TIME_SECS, secs);
		mController = Robolectric.buildActivity(ScreenCountdown.class, intent).setup();
		return mController.get();
	}

	/** What the host does once the activity has finished. */
	private void leave() {
		// finish() alone does not run the teardown callbacks, so pause, stop and destroy are
		// driven here; that is where the tests see the ringer and wake lock restored.
		mController.pause().stop().destroy();
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the setup dialogs: the mode, the volume (bowls only), then Next. */
	private ScreenCountdown start(boolean logged, int secs, int mode) {
		ScreenCountdown countdown = open(logged, secs);
		shadowOf(latest()).clickOnItem(mode);
		// Vibration has no volume dialog, so only the bowl mode needs a second click.
		if (mode == BOWL) shadowOf(latest()).clickOnItem(HIGH);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return countdown;
	}

	/** The timer ticks in real time on its own thread: waits a bounded time for its messages. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			// The timer thread's messages wait on the main looper until it is idled, so each round
			// drains them.
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int incenseRes(ScreenCountdown countdown) {
		ImageView incense = countdown.findViewById(R.id.imgZenIncense);
		return shadowOf(incense.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void setupDialogsSetVolumeAndPreferences() {
		ScreenCountdown countdown = open(true, 600);
		AlertDialog mode = latest();
		assertEquals(mContext.getString(R.string.strOptions), shadowOf(mode).getTitle());
		shadowOf(mode).clickOnItem(BOWL);
		shadowOf(latest()).clickOnItem(HIGH);
		// Almost max of the default 15 levels
		assertEquals(13, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Granting notification-policy access lets item 0 actually silence the ringer; without it,
		// a request for access appears instead.
		shadowOf(mContext.getSystemService(android.app.NotificationManager.class))
				.setNotificationPolicyAccessGranted(true);
		AlertDialog prefs = latest();
		shadowOf(prefs).clickOnItem(0);
		shadowOf(prefs).clickOnItem(1);
		assertEquals(AudioManager.RINGER_MODE_SILENT, mAudio.getRingerMode());
		// Checking items 0 and 1 silenced the ringer and set FLAG_KEEP_SCREEN_ON, both before Next
		// is pressed.
		assertTrue((countdown.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		prefs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Next is what takes the wake lock and dims the window to 0.1 brightness.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0.1f, countdown.getWindow().getAttributes().screenBrightness, 0);

		// Leaving restores the ringer and lets the screen sleep again
		countdown.finish();
		leave();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, mAudio.getRingerMode());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void volumeLevelsFollowTheStreamRange() {
		// Each row is stream maximum, volume item and expected level. Item 0 gives 2 of 15 and 1
		// of 7, and item 2 gives 6 of 7 here and 13 of 15 in the test above.
		int[][] cases = { // max, item, level
				{ 15, 0, 2 }, { 15, 1, 7 }, { 7, 0, 1 }, { 7, 2, 6 } };
		for (int[] c : cases) {
			shadowOf(mAudio).setStreamMaxVolume(c[0]);
			open(true, 600);
			shadowOf(latest()).clickOnItem(BOWL);
			shadowOf(latest()).clickOnItem(c[1]);
			assertEquals(c[2], mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	@Test
	public void cancellingStepsBackToTheModeDialog() {
		open(true, 600);
		AlertDialog mode = latest();
		mode.cancel();
		idle();
		// Cancelling the mode picks the bowl sound and asks for its volume
		assertEquals(mContext.getString(R.string.strBowl), ShadowToast.getTextOfLatestToast());
		AlertDialog volume = latest();
		assertEquals(mContext.getString(R.string.strVolume), shadowOf(volume).getTitle());

		// Cancelling the volume dialog goes back to the mode dialog rather than leaving the
		// screen.
		volume.cancel();
		idle();
		AlertDialog mode2 = latest();
		assertEquals(mContext.getString(R.string.strOptions), shadowOf(mode2).getTitle());
		shadowOf(mode2).clickOnItem(VIBRATION);
		AlertDialog prefs = latest();
		assertNotSame(mode2, prefs);
		prefs.cancel();
		idle();
		assertEquals(mContext.getString(R.string.strOptions), shadowOf(latest()).getTitle());
		// Next was never reached, so the wake lock is not held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pauseNotificationsWithoutAccessAsksForIt() {
		ScreenCountdown countdown = open(true, 600);
		shadowOf(latest()).clickOnItem(VIBRATION);
		AlertDialog prefs = latest();
		shadowOf(prefs).clickOnItem(0);

		// Without access, checking item 0 opens the notification-policy settings and explains why
		// with strPermission. It also leaves the item unchecked and the ringer at normal.
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
				shadowOf(countdown).getNextStartedActivity().getAction());
		assertEquals(mContext.getString(R.string.strPermission), shadowOf(latest()).getMessage());
		assertFalse(prefs.getListView().isItemChecked(0));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, mAudio.getRingerMode());
	}

	@Test
	public void restoringFlightModeWritesTheGlobalSetting() {
		// setAirplainMode writes AIRPLANE_MODE_ON as 1 in Settings.Global.
		Utils.setAirplainMode(mContext, true);
		assertEquals(1, Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
	}

	@Test
	public void countdownTicksBurnsIncenseRingsBowlsAndCancels() throws Exception {
		ScreenCountdown countdown = start(true, 20, BOWL);
		// Three bowls at the start, 10 seconds apart
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		// The main looper's clock is virtual here, so idling 25 s covers bowls at 0, 10 and 20 s
		// without real waiting.
		assertEquals(3, mGongs.get());

		// From the third tick, 17 of 20 seconds are left: the stick is at 90%
		waitFor(() -> incenseRes(countdown) == R.drawable.barrita90);
		ProgressBar bar = countdown.findViewById(R.id.pBarTime);
		// The bar's maximum is the seconds from the intent, 20.
		assertEquals(20, bar.getMax());
		// The timer keeps ticking in real time while waitFor idles, so the bar may already be
		// below 17.
		assertTrue(bar.getProgress() <= 17);

		countdown.findViewById(R.id.btnCancel).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(countdown).getNextStartedActivity().getComponent().getClassName());
		assertTrue(countdown.isFinishing());
		// Cancelling early logs nothing and restores the screen
		leave();
		// An early cancel leaves the Meditations count unwritten.
		assertEquals(0, mRegistry.getInt("Meditations", 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
				countdown.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void shortSittingVibratesAndEndsWithoutLogging() throws Exception {
		ScreenCountdown countdown = start(false, 1, VIBRATION);
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern starts with an off time: no delay, then three 500 ms pulses with 500 ms
		// gaps.
		assertArrayEquals(new long[] { 0, 500, 500, 500, 500, 500 }, shadowOf(vibrator).getPattern());

		waitFor(() -> latest() != null
				&& mContext.getString(R.string.strShortMeditation).equals(shadowOf(latest()).getTitle()));
		// By the time the end dialog shows, the incense has reached barrita00.
		assertEquals(R.drawable.barrita00, incenseRes(countdown));
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(countdown.isFinishing());
		assertEquals(0, mRegistry.getInt("Meditations", 0));
		// Vibration mode created no bowl sound at all.
		assertEquals(0, mGongs.get());
	}

	/** Ends a logged one-second sitting and picks the category item. */
	private ScreenCountdown sit(int item) throws Exception {
		ScreenCountdown countdown = start(true, 1, BOWL);
		String ask = mContext.getString(R.string.strMeditationRegistryAsk);
		// The category dialog appears when the logged sitting ends, once the timer's messages have
		// been idled through.
		waitFor(() -> ask.equals(shadowOf(latest()).getTitle()));
		shadowOf(latest()).clickOnItem(item);
		return countdown;
	}

	@Test
	public void loggedSittingWritesTheEntry() throws Exception {
		ScreenCountdown countdown = sit(2);
		// The default proposed time is 20 minutes, logged as category 3 on day 0
		assertEquals(RegistryActivity.encodeLog(20, 3, 0), mRegistry.getInt("Meditation0", -1));
		// Item 2 becomes category 3 in the entry and adds one to PREFS_KEYS[2], and Meditations,
		// LastDuration and First are written with it.
		assertEquals(1, mRegistry.getInt("Meditations", 0));
		assertEquals(20, mRegistry.getInt("LastDuration", 0));
		assertEquals(1, mRegistry.getInt(MainActivity.PREFS_KEYS[2], 0));
		assertTrue(mRegistry.contains("First"));
		assertTrue(countdown.isFinishing());

		// A second entry takes the next key and the "First" date stays
		long first = mRegistry.getLong("First", 0);
		// Moving First three days back makes the next entry's day 3, so with item 0 it packs as
		// encodeLog(20, 1, 3).
		mRegistry.edit().putLong("First", first - 3 * 86400000L).commit();
		sit(0);
		assertEquals(RegistryActivity.encodeLog(20, 1, 3), mRegistry.getInt("Meditation1", -1));
		assertEquals(2, mRegistry.getInt("Meditations", 0));
		assertEquals(first - 3 * 86400000L, mRegistry.getLong("First", 0));
	}

	@Test
	public void askToBuyFromTheThirdLogOnce() throws Exception {
		// Starting the count at 1 makes the first sit here the second log, which finishes without
		// asking.
		mRegistry.edit().putInt("Meditations", 1).commit();
		assertTrue(sit(0).isFinishing());

		// The third log asks; Remind me asks again next time
		ScreenCountdown third = sit(0);
		// On the third log, the screen stays open behind the buy request.
		assertFalse(third.isFinishing());
		assertEquals(mContext.getString(R.string.strAskToBuy), shadowOf(latest()).getMessage());
		// The neutral button closes the request without setting AskedToBuy, so the next log asks
		// again.
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(third.isFinishing());
		assertFalse(mRegistry.getBoolean("AskedToBuy", false));

		sit(0);
		// The negative button sets AskedToBuy, after which a further log finishes straight away.
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(mRegistry.getBoolean("AskedToBuy", false));
		assertTrue(sit(0).isFinishing());

		// Bought: never asked
		mRegistry.edit().putBoolean("AskedToBuy", false).commit();
		// With AskedToBuy cleared, the bought flag alone keeps the request from appearing.
		MainActivity.s_alredyBought = true;
		assertTrue(sit(0).isFinishing());
	}
}
