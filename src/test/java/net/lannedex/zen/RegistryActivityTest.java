/*
 * Checks the registry screen against the "Registry" SharedPreferences, which each test fills
 * directly. The screen is opened through the main menu's Registry button, so it gets the same
 * intent a tap would give it. Entries are packed ints from RegistryActivity.encodeLog, and totals
 * are kept under the MainActivity.PREFS_KEYS names. Robolectric starts each test with a fresh
 * application, so the preferences are empty unless seed or the test writes them.
 */
package net.lannedex.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistryActivityTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final SharedPreferences mRegistry = mContext.getSharedPreferences("Registry", 0);
	/**
	 * The first sitting is 40.5 days ago, and the extra half day keeps the expected "40 days since
	 * then" away from a day boundary while the test runs.
	 */
	private final long mFirst = System.currentTimeMillis() - 40 * DAY - DAY / 2;

	/** Three sittings, on days 0, 15 and 37 of the 40 since the first. */
	private void seed() {
		// Minutes 30, 20 and 10 give the all-time average (30 + 20 + 10) / 3 = 20. The stored Calm
		// 1 and Distracted 2 totals match the categories 1, 2 and 2 of the three entries.
		mRegistry.edit()
				.putLong("First", mFirst)
				.putInt("Meditations", 3)
				.putInt("Meditation0", RegistryActivity.encodeLog(30, 1, 0))
				.putInt("Meditation1", RegistryActivity.encodeLog(20, 2, 15))
				.putInt("Meditation2", RegistryActivity.encodeLog(10, 2, 37))
				.putInt(MainActivity.PREFS_KEYS[0], 1)
				.putInt(MainActivity.PREFS_KEYS[1], 2)
				.commit();
	}

	private RegistryActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnRegistry).performClick();
		// Feeding the intent the menu recorded into buildActivity starts the registry as a real
		// tap would.
		return Robolectric.buildActivity(RegistryActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
	}

	private static String text(RegistryActivity registry, int id) {
		return ((TextView) registry.findViewById(id)).getText().toString();
	}

	/** The list's rows, header and footer left out. */
	@SuppressWarnings("unchecked")
	private static String rows(RegistryActivity registry) {
		ListAdapter adapter = ((ListView) registry.findViewById(R.id.listRegistry)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter also holds the header and footer, so only the Map items are read as data
			// rows, each joined as name, value and a bar.
			if (adapter.getItem(i) instanceof Map) {
				Map<String, String> row = (Map<String, String>) adapter.getItem(i);
				sb.append(row.get("list_item_name")).append(row.get("list_item_value")).append('|');
			}
		}
		return sb.toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTotalsMonthWeekAndDays() {
		seed();
		RegistryActivity registry = open();
		assertEquals("Meditations: 3|Average minutes: 20|Calm: 1|Distracted: 2|Sleepy: 0|Restless: 0|",
				rows(registry));
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(mFirst);
		assertEquals(first.get(Calendar.DATE) + "-" + (first.get(Calendar.MONTH) + 1) + "-"
				+ first.get(Calendar.YEAR), text(registry, R.id.lblRegistryDate));
		assertEquals("40 days since then", text(registry, R.id.lblRegistrySince));
		// The last entry is on day 37 of 40, so 40 − 37 = 3 days have passed without a sitting.
		assertEquals("3 days without meditating", text(registry, R.id.lblNoMeditationSince));
		assertEquals("20 minutes on average", text(registry, R.id.lblRegistryAvgTime));

		// The month takes days 15 and 37, the week day 37 only
		registry.findViewById(R.id.btnRegMonth).performClick();
		assertEquals("Last month", ShadowToast.getTextOfLatestToast());
		// Month and week rows come from the entries themselves, not the stored totals. Days 15 and
		// 37 give (20 + 10) / 2 = 15 minutes and two Distracted, while the stored Calm total of 1
		// drops out.
		assertEquals("Meditations: 2|Average minutes: 15|Calm: 0|Distracted: 2|Sleepy: 0|Restless: 0|",
				rows(registry));
		registry.findViewById(R.id.btnRegWeek).performClick();
		assertEquals("Meditations: 1|Average minutes: 10|Calm: 0|Distracted: 1|Sleepy: 0|Restless: 0|",
				rows(registry));
		registry.findViewById(R.id.btnRegTotal).performClick();
		assertTrue(rows(registry).startsWith("Meditations: 3|"));

		assertTrue(shadowOf(registry).clickMenuItem(R.id.menu_about));
		assertEquals(mContext.getString(R.string.strAbout),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		registry.findViewById(R.id.btnRegBack).performClick();
		assertTrue(registry.isFinishing());
	}

	@Test
	public void averagesSkipMissingEntriesAndAreZeroWithoutLogs() {
		RegistryActivity registry = open();
		// With no entries at all, the averages come out as 0 rather than failing on a zero count.
		assertEquals("Meditations: 0|Average minutes: 0|Calm: 0|Distracted: 0|Sleepy: 0|Restless: 0|",
				rows(registry));
		assertEquals("0 days since then", text(registry, R.id.lblRegistrySince));

		// A missing or negative entry is not read, but the count still divides the total
		mRegistry.edit().putLong("First", mFirst).putInt("Meditations", 3)
				.putInt("Meditation0", RegistryActivity.encodeLog(30, 1, 0))
				.putInt("Meditation2", RegistryActivity.encodeLog(30, 1, 0x8000)).commit();
		registry = open();
		// Only Meditation0 counts: 30 minutes over the stored count of 3 gives 10. Meditation1 was
		// never written, and Meditation2 is negative because day 0x8000 sets the sign bit.
		assertEquals("10 minutes on average", text(registry, R.id.lblRegistryAvgTime));
		registry.findViewById(R.id.btnRegMonth).performClick();
		// Day 0 lies 40 days back and the negative entry is skipped, so the month holds no
		// sitting.
		assertTrue(rows(registry).startsWith("Meditations: 0|Average minutes: 0|"));
	}

	@Test
	public void eraseZeroesTheCountsAndKeepsTheEntries() {
		seed();
		RegistryActivity registry = open();
		registry.findViewById(R.id.btnRegErase).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mContext.getString(R.string.strEraseRegistryConfimr), shadowOf(confirm).getMessage());
		// Erasing happens only on the positive button, and idle runs whatever that click left
		// queued on the main looper before the checks.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Erase zeroes the count and each category total but keeps First and the entries; with the
		// count at 0, a reopened registry shows nothing.
		assertEquals(0, mRegistry.getInt("Meditations", -1));
		for (String key : MainActivity.PREFS_KEYS) assertEquals(0, mRegistry.getInt(key, -1));
		assertEquals(mFirst, mRegistry.getLong("First", 0));
		assertEquals(RegistryActivity.encodeLog(10, 2, 37), mRegistry.getInt("Meditation2", 0));
		assertTrue(registry.isFinishing());
		assertEquals("Meditations: 0|Average minutes: 0|Calm: 0|Distracted: 0|Sleepy: 0|Restless: 0|",
				rows(open()));
	}

	@Test
	public void logsPackIntoOneInt() {
		// date in bits 31-16, category in 15-8, minutes in 7-0
		assertEquals(0x50314, RegistryActivity.encodeLog(20, 3, 5));
		// 0x50314 splits as day 5 in the upper half (0x0005), category 3 in 0x03 and minutes 20 in
		// 0x14.
		RegistryLog log = RegistryActivity.decodeLog(0x50314);
		assertEquals(20, log.minutes);
		assertEquals(3, log.attributes);
		assertEquals(5, log.daysPast);

		// Each value keeps only its low bits
		assertEquals(44, RegistryActivity.decodeLog(RegistryActivity.encodeLog(300, 1, 0)).minutes);
		// From day 0x8000 the packed value is negative, yet the day comes back whole
		int late = RegistryActivity.encodeLog(20, 3, 0x8000);
		// 0x8000 moved into bits 31-16 gives 0x80000000, the sign bit, so the int is negative.
		assertTrue(late < 0);
		// The day comes back as 0x8000, not as a negative number, so decoding reads the upper half
		// without sign extension.
		assertEquals(0x8000, RegistryActivity.decodeLog(late).daysPast);
		assertEquals(3, RegistryActivity.decodeLog(late).attributes);
	}
}
