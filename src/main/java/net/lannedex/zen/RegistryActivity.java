/*
 * Shows meditation statistics read from the "Registry" shared preferences. LoadStats runs first in
 * onCreate and fills counters, averages and per-attribute arrays for three ranges: all time, the
 * last 30 days and the last 7 days. The list and labels then show those values, and three buttons
 * rebuild the shared mListContent from one of the three sets and attach a fresh SimpleAdapter.
 * Each stored log is one int packed by encodeLog and unpacked by decodeLog into a RegistryLog. The
 * options menu opens an about dialog, and the erase action resets the stored counters after the
 * user confirms, then leaves the screen.
 */
package net.lannedex.zen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RegistryActivity extends Activity{

    /**
     * Counts and whole-minute averages for all time, the month window and the week window;
     * LoadStats sets them all before onCreate reads any of them.
     */
    int mMeditations, mAvgMeditatingTime, mWeekMeditations, mMonthMeditations,
        mAvgMeditatingTimeWeek, mAvgMeditatingTimeMonth;
    /**
     * Per-attribute counts indexed by a log's attribute minus one; each array has one slot past
     * the registry names, and the list never shows that slot.
     */
    int [] mStats, mMonthStats, mWeekStats;
    /**
     * Milliseconds of the first log, from the "First" preference; day counts below are whole days
     * since this instant.
     */
    long mFirstLog;
    int mDaysMeditating, mDaysSinceLastMeditation;
    Toast mToast;
    SimpleAdapter mAdapter;
    /**
     * Backing rows of the list; the button handlers clear and refill this same list, so every
     * adapter built here reads from it.
     */
    ArrayList<Map<String, String>> mListContent = new ArrayList<Map<String, String>>();
    private final String ADAPTER_ID_LEFT = "list_item_name";
    private final String ADAPTER_ID_RIGHT = "list_item_value";
    /**
     * Minute sums for the month and week windows, later divided by the matching counts to give the
     * window averages.
     */
    int mMonthTotalTime, mWeekTotalTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registry);

        // Get data
        LoadStats();

        // Set log list view
        ListView listRegistry = (ListView) findViewById(R.id.listRegistry);

        // Create a full list
        // Gives the list a header and a footer (like the dividers)
        LayoutInflater inflater = LayoutInflater.from(this);
        // Header and footer are added before setAdapter is called, which older Android versions
        // require.
        listRegistry.addHeaderView(inflater.inflate(R.layout.reg_list_header, null));
        listRegistry.addFooterView(inflater.inflate(R.layout.reg_list_footer, null));

        // One label per attribute; name i pairs with stats slot i, that is, attribute i+1.
        String [] regnames = getResources().getStringArray(R.array.straMeditationRegistryAsk);

        // SimpleAdapter copies each row map's ADAPTER_ID_LEFT value into list_left_string and its
        // ADAPTER_ID_RIGHT value into list_right_string.
        mAdapter = new SimpleAdapter(this, mListContent,
                R.layout.registry_row,
                new String [] {ADAPTER_ID_LEFT, ADAPTER_ID_RIGHT},      // IDs for map
                new int [] {R.id.list_left_string, R.id.list_right_string});

        //Puts the counting numbers
        mListContent.add(putData(getResources().getQuantityString(R.plurals.strpMeditation,
                                                               2
                                                                )
                                    +": ",
                                 ""+mMeditations));
        // Rows go in this order: the count, labelled with the plural form for quantity 2; the
        // average; then one row per attribute. Each button rebuilds them in the same order.
        mListContent.add(putData(getResources().getString(R.string.strTimeAvg)+": ",
                                 ""+mAvgMeditatingTime));
        for (int i=0;i<regnames.length;i++) {
            mListContent.add(putData(regnames[i]+": ",
                                     ""+mStats[i]));
        }
        listRegistry.setAdapter(mAdapter);

        //Gets the first date
        Calendar firstDate = Calendar.getInstance();
        firstDate.setTimeInMillis(mFirstLog);
        // Calendar.MONTH counts from zero, hence the +1; the label reads day-month-year in the
        // device's default time zone.
        String stAccountCreation = firstDate.get(Calendar.DATE) +"-"+
                                  (firstDate.get(Calendar.MONTH)+1)+"-"+
                                   firstDate.get(Calendar.YEAR);

        //Sets date
        TextView lblRegistryDate = ((TextView) findViewById(R.id.lblRegistryDate));
        lblRegistryDate.setText(stAccountCreation);

        //Sets days since date
        TextView lblRegistrySince = ((TextView) findViewById(R.id.lblRegistrySince));
        // mDaysMeditating is the number of whole days since the first log, so it is 0 on the first
        // day.
        lblRegistrySince.setText(getString(R.string.strMeditatingSince, mDaysMeditating));
        TextView lblNoMeditationSince = ((TextView) findViewById(R.id.lblNoMeditationSince));
        // The count is passed twice: once to pick the plural form and once as the format argument.
        lblNoMeditationSince.setText(
                getResources().getQuantityString(R.plurals.strpNoMeditatingSince, mDaysSinceLastMeditation,mDaysSinceLastMeditation));

        //Sets avg time
        TextView lblRegistryAvgTime = ((TextView) findViewById(R.id.lblRegistryAvgTime));
        lblRegistryAvgTime.setText(getString(R.string.strMeditatingTimeAvg, mAvgMeditatingTime));

        //Sets button listeners
        Button btnRegTotal = ((Button) findViewById(R.id.btnRegTotal));
        btnRegTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the month and week buttons, this label is a fixed string, not a resource.
                ShowToast("Total");
                // Change all data
                String [] regnames = getResources().getStringArray(R.array.straMeditationRegistryAsk);

                // Clearing first stops rows piling up when the same button is pressed more than
                // once.
                mListContent.clear();
                mListContent.add(putData(getResources().getQuantityString(R.plurals.strpMeditation,
                                                                   2
                                                                       )
                        +": ",
                                          ""+mMeditations));
                mListContent.add(putData(getResources().getString(R.string.strTimeAvg)+": ",
                                          ""+mAvgMeditatingTime));
                for (int i=0;i<regnames.length;i++) {
                   mListContent.add(putData(regnames[i]+": ",
                                            ""+mStats[i]));
               }

                // A fresh adapter over the refilled list is set on the ListView, which then
                // redraws every row.
                mAdapter = new SimpleAdapter(RegistryActivity.this, mListContent,
                        R.layout.registry_row,
                        new String [] {ADAPTER_ID_LEFT, ADAPTER_ID_RIGHT},      // IDs for map
                        new int [] {R.id.list_left_string, R.id.list_right_string});

                listRegistry.setAdapter(mAdapter);
            }
        });
        Button btnRegMonth = ((Button) findViewById(R.id.btnRegMonth));
        btnRegMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowToast(getString(R.string.strMonth));
                // Change all data
                String [] regnames = getResources().getStringArray(R.array.straMeditationRegistryAsk);

                // Same row order as the total view, but filled from the 30-day window values.
                mListContent.clear();
                // mMonthMeditations
                mListContent.add(putData(getResources().getQuantityString(R.plurals.strpMeditation,
                                                               2
                                                                  )
                        +": ",
                                          ""+mMonthMeditations));
                // mAvgMeditatingTimeMonth
                mListContent.add(putData(getResources().getString(R.string.strTimeAvg)+": ",
                                          ""+mAvgMeditatingTimeMonth));
                for (int i=0;i<regnames.length;i++) {
                    mListContent.add(putData(regnames[i]+": ",
                                             ""+mMonthStats[i]));
                }

                mAdapter = new SimpleAdapter(RegistryActivity.this, mListContent,
                        R.layout.registry_row,
                        new String [] {ADAPTER_ID_LEFT, ADAPTER_ID_RIGHT},      // IDs for map
                        new int [] {R.id.list_left_string, R.id.list_right_string});

                listRegistry.setAdapter(mAdapter);
            }
        });
        Button btnRegWeek = ((Button) findViewById(R.id.btnRegWeek));
        btnRegWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowToast(getString(R.string.strWeek));
                // Change all data
                String [] regnames = getResources().getStringArray(R.array.straMeditationRegistryAsk);

                // Same row order again, filled from the 7-day window values.
                mListContent.clear();
                // mWeekMeditations
                mListContent.add(putData(getResources().getQuantityString(R.plurals.strpMeditation,
                                                                   2
                                                                      )
                                          +": ",
                                          ""+mWeekMeditations));
                // mAvgMeditatingTimeWeek
                mListContent.add(putData(getResources().getString(R.string.strTimeAvg)+": ",
                                          ""+mAvgMeditatingTimeWeek));
                for (int i=0;i<regnames.length;i++) {
                    mListContent.add(putData(regnames[i]+": ",
                                             ""+mWeekStats[i]));
                }

                mAdapter = new SimpleAdapter(RegistryActivity.this, mListContent,
                        R.layout.registry_row,
                        new String [] {ADAPTER_ID_LEFT, ADAPTER_ID_RIGHT},      // IDs for map
                        new int [] {R.id.list_left_string, R.id.list_right_string});

                listRegistry.setAdapter(mAdapter);
            }
        });

        // Locked to portrait, so rotation cannot rebuild the activity and reset the
        // list to the Total view.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);      // Fixed portrait mode
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_registry, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() != android.R.id.home) {
            // Any item other than the home item opens the about dialog. Returning true marks every
            // selection as handled, home included.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.strAbout)
                    .setMessage(R.string.strAboutMessage)
                    .setNegativeButton(R.string.strBack, null)
                    .show();
        }

        return true;
    }

    /**
     * Packs one log into an int: date in bits 16-31, attribute in bits 8-15, minutes in bits 0-7.
     * Each input is masked, so minutes above 255 keep only their low byte. For example, min 20,
     * atrib 3, date 5 gives (5<<16)|(3<<8)|20 = 328468, which is 0x50314.
     */
    public static int encodeLog(int min, int atrib, int date) {
        int val = 0;
        // Today - date
        val = val | (date & 0xFFFF);
        // Each shift makes room for the next field below the ones already placed.
        val = val << 8;
        // atrib
        val = val | (atrib & 0xFF);
        val = val << 8;
        // minutes
        val = val | (min & 0xFF);

        Log.d("RegistryActivity", "Registry encoded log " + Integer.toString(val, 16) + " <- " + val);
        return val;
    }
    /**
     * Undoes encodeLog. For example, 0x50314 gives minutes 0x14=20, atrib 3, date 5, which are
     * passed to RegistryLog in that order.
     */
    public static RegistryLog decodeLog(int val) {

        int minutes = val & 0xFF;
        int atrib = (val >> 8) & 0xFF;
        // The mask removes sign bits that the arithmetic shift copies in when bit 31 is set.
        int date = (val >> 16) & 0xFFFF;

        return new RegistryLog(minutes, atrib, date);
    }

    public void onEraseClick(View v) {
        EraseStats();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    private void LoadStats() {
        Date currDate = new Date();

        // This is the same file name and mode that EraseStats writes to.
        SharedPreferences regPreferences = this.getSharedPreferences("Registry", Context.MODE_PRIVATE);

        // "Meditations" holds both the all-time count and the number of stored "MeditationN"
        // entries read below.
        mMeditations = regPreferences.getInt("Meditations", 0);          // we store the number of logs here
        mMonthMeditations = 0;
        mWeekMeditations = 0;
        String [] regnames = getResources().getStringArray(R.array.straMeditationRegistryAsk);
        // The arrays are sized from the string array, while EraseStats sizes mStats from
        // MainActivity.PREFS_KEYS instead.
        mStats = new int[regnames.length+1];
        mWeekStats = new int[regnames.length+1];
        mMonthStats = new int[regnames.length+1];
        for (int i=0;i<regnames.length;i++) {
            mStats[i] = regPreferences.getInt(MainActivity.PREFS_KEYS[i], 0);
            mMonthStats[i] = 0;
            mWeekStats[i] = 0;
        }
        // This loop runs exactly once and zeroes the single extra slot.
        for (int i=regnames.length;i<regnames.length+1;i++) {
            mStats[i] = 0;
            mMonthStats[i] = 0;
            mWeekStats[i] = 0;
        }

        // With no "First" value, now is used, so the day counts come out as 0.
        mFirstLog = regPreferences.getLong("First", (new Date()).getTime());

        // Load logs
        int logsCount = regPreferences.getInt("Meditations", 0);
        Log.d("Loading logs", "Loading logs, count " + logsCount);

        int daysSinceLastLog = 0;
        int currSumMins = 0;
        for (int i=0;i<logsCount;i++) {
            String keyIndex = "Meditation" + Integer.toString(i);
            Log.d(toString(), "Current entry " + keyIndex);
            // A missing entry returns -1 and is skipped, as is any stored value with bit 31 set.
            int val = regPreferences.getInt(keyIndex, -1);
            if (val >= 0) {
                RegistryLog log = decodeLog(val);
                Log.d("Loading logs", "decoded min " + log.minutes + ", days " + log.daysPast + ", attribs " + log.attributes);

                long t= regPreferences.getLong("First", currDate.getTime());
                // Whole days from "First" to now, truncated. For example, 40.9 days gives 40.
                int days = (int) ((currDate.getTime() - t) / (24 * 60 * 60 * 1000));
                // Attribute 1 maps to slot 0, so an attribute of 0 would give index -1.
                int attribIndex = log.attributes - 1;
                // Windows compare the log's day value with today's day offset. For example, with
                // days 40, a log at 35 differs by 5 and counts in both windows, while a log at 5
                // differs by 35 and counts in neither.
                if (Math.abs(log.daysPast - days) <= 30) {// 30 days in the past
                    mMonthStats[attribIndex]++;
                    mMonthMeditations++;
                    mMonthTotalTime += log.minutes;
                }
                if (Math.abs(log.daysPast - days) <= 7) {// 7 days in the past
                    mWeekStats[attribIndex]++;
                    mWeekMeditations++;
                    mWeekTotalTime += log.minutes;
                }
                currSumMins += log.minutes;
                // Keeps the largest day value seen, which is treated as the most recent log.
                if (log.daysPast > daysSinceLastLog) {
                    daysSinceLastLog = log.daysPast;
                }
            }
        }
        mDaysMeditating = (int) ((currDate.getTime() - mFirstLog)/(24*60*60*1000));
        // For example, 40 days since the first log and a latest day value of 35 give 5 days
        // without meditation.
        mDaysSinceLastMeditation = mDaysMeditating - daysSinceLastLog;
        if (logsCount == 0) {
            mAvgMeditatingTime = 0;
        }
        else {
            // Integer division: 3 logs totalling 50 minutes give an average of 16.
            mAvgMeditatingTime = currSumMins / logsCount;
        }
        // Zero-count checks keep the averages at 0 instead of dividing by zero.
        if (mWeekMeditations == 0) {
            mAvgMeditatingTimeWeek = 0;
        }
        else {
            mAvgMeditatingTimeWeek = mWeekTotalTime / mWeekMeditations;
        }
        if (mMonthMeditations == 0) {
            mAvgMeditatingTimeMonth = 0;
        }
        else {
            mAvgMeditatingTimeMonth = mMonthTotalTime / mMonthMeditations;
        }
    }

    private void EraseStats() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.strWarning)
                .setMessage(R.string.strEraseRegistryConfimr)
                .setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences regPreferences = getSharedPreferences("Registry", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = regPreferences.edit();

                        // Only the count and the per-attribute counters are written. With the
                        // count at 0, LoadStats reads no "MeditationN" entries.
                        editor.putInt("Meditations", 0);
                        int statsSize = MainActivity.PREFS_KEYS.length;
                        // mStats is replaced, but the fields holding the window values and
                        // averages keep their old values until LoadStats runs again.
                        mStats = new int [statsSize];
                        for (int i=0;i<statsSize;i++) {
                            editor.putInt(MainActivity.PREFS_KEYS[i], 0);
                        }
                        // commit writes synchronously, so the values are stored before the
                        // activity is left.
                        editor.commit();

                        // The activity closes instead of refreshing, so the cleared data is shown
                        // only the next time the screen is opened.
                        onBackPressed();
                    }
                })
                .setNegativeButton(R.string.strNo, null)
                .show();
    }

    /**
     * Builds one list row keyed by the two adapter IDs, so SimpleAdapter can find the label and
     * the value.
     */
    private HashMap<String, String> putData(String name, String value) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(ADAPTER_ID_LEFT, name);
        item.put(ADAPTER_ID_RIGHT, value);
        return item;
    }

    private void ShowToast(String text) {
        // A single Toast is reused: cancelling it and changing its text makes a quick second tap
        // replace the message instead of queueing another one.
        if(mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }else{
            mToast.cancel();
            mToast.setText(text);
        }
        mToast.show();
    }

}
