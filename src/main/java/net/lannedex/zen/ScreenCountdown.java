/*
 * Runs a timed meditation session. onCreate records the starting silence mode, airplane mode and
 * brightness, then opens a chain of dialogs: notify mode, then volume when bowl sound is chosen,
 * then in-session preferences. The preference dialog's positive button posts MSG_START to
 * MyHandler. Start acquires a partial wake lock, ticks a TimerTask every second and rings or
 * vibrates the opening. The timer thread forwards stop and incense updates back to the main thread
 * through the handler. Stop asks how to log the session in the "Registry" preferences and rings
 * the close, and Cleanup restores what onCreate captured.
 */
package net.lannedex.zen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenCountdown extends Activity implements View.OnClickListener, 
	DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnMultiChoiceClickListener {

	/**
	 * Short bowl sounds. ChooseBowlHitSounds draws BOWL_HITS - 1 distinct ones from this set for
	 * each gong sequence.
	 */
	private int[] mBowls = new int[] { R.raw.bowl_1, R.raw.bowl_2, R.raw.bowl_hard_1, R.raw.bowl_hard_2 };
	/**
	 * Long bowl sounds. One of them is picked at random for the final hit.
	 */
	private int[] mBowlsLong = new int[] { R.raw.bowl_hard_long_1, R.raw.bowl_hard_long_2,
				R.raw.bowl_hard_long_3, R.raw.bowl_hard_long_4, R.raw.bowl_long_1 };


	private static final int BOWL_HITS = 3;  // Total bowl hits; the last one is a long bowl sound
	
	/**
	 * Whole minutes from the caller. Used only for the registry entry and "LastDuration", not for
	 * timing.
	 */
	private int					mDurationInMins;
	/**
	 * Fixed session length in seconds. The progress bar maximum and the incense step size derive
	 * from it.
	 */
	private int					mDurationInSecs;
	private Timer 				mTimer;
	private	ProgressBar			mTimeBar;
	/**
	 * Decremented once per second on the timer thread. When it reaches zero it is parked at minus
	 * the duration, so the ended state reads as a value at or below zero.
	 */
	private int					mSecondsLeft;
	/**
	 * Index of the incense image now shown. UpdateIncense swaps the drawable only when the
	 * computed block differs.
	 */
	private int					mIncenseStep;
	/**
	 * Silence and airplane state captured in onCreate. Cleanup reverts to them only where the
	 * current state differs.
	 */
	private boolean				mBeganSilenced;
	private boolean				mBeganFlyMode;
	/**
	 * elapsedRealtime at Start. Only used to log the elapsed time in Stop.
	 */
	private long				mStartTick;
	/**
	 * When false, a finished session shows a short-meditation notice instead of the registry
	 * question.
	 */
	private boolean				mToBeLogged;
	private MyHandler			mHandler;
	/**
	 * Acquired in Start so the CPU keeps the Timer running while the screen is dim. Released in
	 * Cleanup if held.
	 */
	PowerManager.WakeLock		mLock;

	/**
	 * True rings bowls and false vibrates. Set from the notify-mode dialog, and forced true if
	 * that dialog is cancelled.
	 */
	private boolean				mSound;
	private AlertDialog			mNotifyModeDialog;
	private AlertDialog			mVolumeDialog;
	private AlertDialog			mPreferenceDialog;
	/**
	 * Volume dialog index: 0 is minimum, 1 is half, 2 or more is almost max. Reset to 2 whenever
	 * the mode dialog is answered.
	 */
	private int					mVolume;
	/**
	 * Window brightness at creation, restored by TurnScreen(true).
	 */
	private float				mBrightness;
	private ImageView			mIncense;

	private MediaPlayer mediaPlayer;
	private ArrayList<Integer> mAvailableBowls;
	/**
	 * Queue consumed front-first by PlayGong and rebuilt by ChooseBowlHitSounds on every PlayGongs
	 * call.
	 */
	private ArrayList<Integer> mSelectedBowls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Views
        setContentView(R.layout.activity_countdown);
        mIncense 		= (ImageView) findViewById(R.id.imgZenIncense);
        final Button btnCancel = (Button) findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(this);
        
    	// Received parameters
		mToBeLogged			= getIntent().getExtras().getBoolean(TimeConfig.STR_TO_BE_LOGGED, true);
    	mSecondsLeft		= getIntent().getExtras().getInt(TimeConfig.STR_TIME_SECS);
    	mDurationInSecs		= mSecondsLeft;
    	mDurationInMins		= getIntent().getExtras().getInt(TimeConfig.STR_TIME);
    	mIncenseStep		= 0;
    	mTimeBar 			= (ProgressBar) findViewById(R.id.pBarTime);
    	// The bar counts down because each tick sets progress to mSecondsLeft, so it starts full.
    	mTimeBar.setMax(mSecondsLeft);
       	mTimer 				= new Timer();
       	mHandler 			= new MyHandler(this);
        // Created here but acquired only in Start.
        mLock 				= ((PowerManager) getSystemService(Context.POWER_SERVICE))
        							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zendo:tag");
        
        // Get default volumes
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.i(this.toString(), "Volume " + currentVolume + " (max: " + maxVolume + ")");
		// Calculate almost max volume
		int almostMaxVolume = maxVolume - Math.round((float) (maxVolume + 1) / 10);
		Log.i(this.toString(), "Volume " + currentVolume + " (almost max: " + almostMaxVolume + ")");
        
        // Save initial brightness
        WindowManager.LayoutParams layout = getWindow().getAttributes(); 
		// Captured before any dimming so TurnScreen(true) can put the user's value back.
		mBrightness = layout.screenBrightness;
		
		// Store initial settings
        mBeganSilenced 	= Utils.getSilenceMode(this);
        mBeganFlyMode 	= Utils.getAirplainMode(this);
        
        // Nothing counts down until this dialog chain ends with the preference dialog's positive
        // button.
        ShowNotifyModeDialog(); 
               
		// Lock to portrait
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }
     
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Stops further ticks and drops pending bowl hits before the settings are restored.
        mTimer.cancel();
        mTimer.purge();
        mHandler.removeCallbacks(mGongThread);
        
		Log.i(this.toString(), "onDestroy");
		Cleanup();	
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Restores settings as soon as the activity is finishing. Cleanup runs again from
		// onDestroy, where each restore compares with the current state and the lock release
		// checks isHeld.
		if (isFinishing())
		{
			Cleanup();
			Log.i(this.toString(), "To make sure...");
		}
	}
	
	/**
	 * Reverts the session's changes. It restores brightness and adds the wake flags via
	 * TurnScreen, resets silence and airplane mode where they differ from onCreate, clears
	 * keep-screen-on and releases the wake lock.
	 */
	private void Cleanup() {
        // Restore previous settings
		TurnScreen(true);
		
		// Restore silence mode
    	if (mBeganSilenced != Utils.getSilenceMode(this))
    	{
    		Utils.setSilenceMode(this, mBeganSilenced, R.string.strPermission);
    	}
    	
	    // Restore Fly mode
    	if (mBeganFlyMode != Utils.getAirplainMode(this))
    	{
			Utils.setAirplainMode(this, mBeganFlyMode);
    	}
    	
    	Utils.setScreenOn(this, false);
    	if (mLock.isHeld())
    	{
    		mLock.release();
    	}
        Log.i(this.toString(), "Released lock");
	}

	/**
	 * Maps mVolume to an absolute music-stream level and shows the system volume UI. With a
	 * maximum of 15 the levels are 13, 7 or 2. With a maximum of 7 they are 7 - round(0.8) = 6, 3
	 * or 1.
	 */
	private void SetVolume()
    {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// Set volume as per user preference
		int newVolumeLevel = 2; // Min level on devices with a wide volume range
		if (mVolume > 1) // Almost max
		{
			newVolumeLevel = maxVolume - Math.round((float) (maxVolume + 1) / 10);
		}
		else if (mVolume == 1) // Half
		{
			newVolumeLevel = maxVolume / 2;
		}
		else // Min
		{
			// On narrow ranges (maximum of 10 or less) the minimum drops to 1 so it stays
			// proportionally quiet.
			if (maxVolume <= 10)
			{
				newVolumeLevel = 1;
			}
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolumeLevel, AudioManager.FLAG_SHOW_UI);
    }
	
	/**
	 * Item clicks go to onClick and cancellation to onCancel. Both identify the dialog by
	 * comparing with this field, so the field is set before show.
	 */
	private void ShowNotifyModeDialog() {
		// Setup dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.strOptions)
		           .setItems(R.array.straModes, this);
		// Create the AlertDialog
		mNotifyModeDialog = builder.create();
		mNotifyModeDialog.setOnCancelListener(this);
		mNotifyModeDialog.show();
	}

	/**
	 * The chosen item index becomes mVolume. onClick treats any dialog matching neither other
	 * field as this one.
	 */
	private void ShowVolumeDialog() {
		// Setup dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.strVolume)
		           .setItems(R.array.straVolumes, this);
		// Create the AlertDialog
		mVolumeDialog = builder.create();
		mVolumeDialog.setOnCancelListener(this);
		mVolumeDialog.show();
	}

	/**
	 * Checkbox toggles reach the three-argument onClick and take effect at once. The positive
	 * button starts the session, and no box starts checked.
	 */
	private void ShowPreferenceDialog() {
		// Setup dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.strDuringMeditation) + "...")
				.setMultiChoiceItems(R.array.straMeditationPrefs, null, this) 
		           .setPositiveButton(R.string.strNext, this);
		
		// Create the AlertDialog
		mPreferenceDialog = builder.create();
		mPreferenceDialog.setOnCancelListener(this);
		mPreferenceDialog.show();
	}

	/**
	 * Runs on the main thread via MSG_START. The first tick fires with no delay, so a 600 s
	 * session reaches zero about 599 s after Start. Opening bowls begin after 3 s, then the screen
	 * dims.
	 */
	private void Start() {
		mLock.acquire();
		Log.i(this.toString(), "Adquired lock");
    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.i(this.toString(), "Volume " + currentVolume);
    	mTimer.scheduleAtFixedRate(new SecondsUpdater(), 0, 1000);
    	mStartTick = SystemClock.elapsedRealtime();
    	PlayGongs(3000);
		TurnScreen(false);
    }
	
	/**
	 * Start runs later from the handler queue on the main thread, after the current dialog click
	 * returns.
	 */
	private void TriggerMeditation() {
		mHandler.obtainMessage(MyHandler.MSG_START).sendToTarget();
	}

	/**
	 * Reached through MSG_STOP when time runs out, or directly from the cancel button. A dialog
	 * appears only when time has run out, so an early cancel shows none.
	 */
	private void Stop() {
		final long d = (SystemClock.elapsedRealtime() - mStartTick);
		Log.i(this.toString(), "Elapsed time " + d );
		int	extraDelay = 0;
		
		AlertDialog.Builder dialog = null;

	    // Show the dialog
		if (mToBeLogged && mSecondsLeft <= 0)
		{
			dialog = new AlertDialog.Builder(this)
	 		.setTitle(R.string.strMeditationRegistryAsk)
			.setCancelable(false)
	 		.setItems(R.array.straMeditationRegistryAsk, new DialogInterface.OnClickListener() 
		    {
	            // The chosen answer's index plus one is what encodeLog receives.
	            public void onClick(DialogInterface dialog, int item) 
	            {
	            	// Update registry
		           SharedPreferences registry = getSharedPreferences("Registry", Context.MODE_PRIVATE);
		           SharedPreferences.Editor ed = registry.edit();
		           int counter = registry.getInt("Meditations", 0);
		           // Calculate the time span in days since the first registry
		           int daysSinceFirst = 0;
		           // The first entry stores its timestamp as "First". Later entries count whole
		           // days since then: 302,400,000 ms divided by 86,400,000 gives 3.
		           if (counter == 0)
		           {
		        	   ed.putLong("First", new Date().getTime());
		           }
		           else
		           {
		        	   Date d1 = new Date();
		        	   long firstTime = registry.getLong("First", d1.getTime());
		        	   daysSinceFirst = (int) ((d1.getTime() - firstTime) / 86400000); // Do the math
		           }
		           int encodedLogData = RegistryActivity.encodeLog(mDurationInMins, 
		        		   item + 1,
		        		   daysSinceFirst);
				   // Entries are keyed Meditation0, Meditation1 and so on by the counter before it
				   // is incremented, so "Meditations" matches the number of entries written.
				   String currentEntry = "Meditation" + Integer.toString(counter);
		           Log.d(this.toString(), "Current entry " + currentEntry);
				   ed.putInt(currentEntry, encodedLogData);
			       ed.putInt("LastDuration", mDurationInMins);
			       counter++;
			       ed.putInt("Meditations", counter);
				   // A per-answer total is kept only for answers that have a key in PREFS_KEYS.
				   if (item < MainActivity.PREFS_KEYS.length)
				   {
					   int grandTotal = registry.getInt(MainActivity.PREFS_KEYS[item], 0);
					   grandTotal++;
					   ed.putInt(MainActivity.PREFS_KEYS[item], grandTotal);
				   }
		           // commit writes synchronously, so GoBack reads the incremented counter.
		           ed.commit();
		           // Now check if the user has enough meditations to be asked to buy the app
		           GoBack(registry);
	            }
	    }); // Options dialog
		}
		else if (!mToBeLogged && mSecondsLeft <= 0)
		{
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.strShortMeditation)
			.setCancelable(false)
         	.setMessage(R.string.strShortMeditationDesc)
			.setPositiveButton(R.string.strOK, new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int item) 
	            {
	            	onBackPressed();
	            }
		    });
		}
		
		if (dialog != null)
		{
			dialog.show();
		}
		
		// Release screen
		Button button = (Button) findViewById(R.id.btnCancel);
		// Disabling the button means it cannot trigger a second Stop. onClick also ignores clicks
		// once the count is at or below zero.
		button.setEnabled(false);

		TurnScreen(true);
		mTimer.cancel();
		// Closing bowls start after 1 s. In vibration mode PlayGongs ignores the delay.
		PlayGongs(mSound ? 1000 : extraDelay);
	}

	/**
	 * From three logged sessions on, unless already asked or the static flag is set, shows a
	 * prompt. OK stores "AskedToBuy" so it never returns. "Remind me" leaves it unset, so it
	 * reappears after the next logged session.
	 */
	private void GoBack(final SharedPreferences registry) {
		int counter = registry.getInt("Meditations", 0);
		boolean alreadyAsked = registry.getBoolean("AskedToBuy", false);
		boolean alreadyBought = MainActivity.s_alredyBought; 
		if (counter < 3 || alreadyAsked || alreadyBought)
		{
			onBackPressed();
		}
		else
		{
			new AlertDialog.Builder(this)
		    .setTitle(R.string.strIfYouLike)
         	.setMessage(R.string.strAskToBuy)
		    .setNegativeButton(R.string.strOK, new DialogInterface.OnClickListener() 
		    {
		            public void onClick(DialogInterface dialog, int id) 
		            {
			        	 SharedPreferences.Editor ed = registry.edit();
						 ed.putBoolean("AskedToBuy", true);
						 ed.commit();
		            	 onBackPressed();
		            }
		    })
		    .setNeutralButton(R.string.strRemindMe, new DialogInterface.OnClickListener() 
			{
		            public void onClick(DialogInterface dialog, int item) 
		       		{
		            	onBackPressed();
	         		 }
		    })
		    .show();
		}
	}

	/**
	 * Posted three times per PlayGongs, and one removeCallbacks drops every pending copy.
	 */
	private Runnable mGongThread = new Runnable() {
		public void run() {
			PlayGong();
		}
	};

	/**
	 * Splits the duration into ten blocks and shows the image for the block that mSecondsLeft is
	 * in. With 600 s the step is 60, so 330 s left gives block 5 and barrita60. The integer
	 * division happens before the float conversion. Negative counts after the end give negative
	 * blocks and fall to barrita00.
	 */
	private void UpdateIncense() {
		float secondsPerStep = mDurationInSecs / 10;
		int blockStatus = (int) (mSecondsLeft / secondsPerStep);
		if (blockStatus != mIncenseStep)
		{
			switch (blockStatus)
			{
				case 0: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita10)); break;
				case 1: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita20)); break;
				case 2: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita30)); break;
				case 3: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita40)); break;
				case 4: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita50)); break;
				case 5: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita60)); break;
				case 6: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita70)); break;
				case 7: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita80)); break;
				case 8: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita90)); break;
				case 9: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita100)); break;
				default: mIncense.setImageDrawable(getResources().getDrawable(R.drawable.barrita00)); break;
			}
			mIncenseStep = blockStatus;
			Log.d(this.toString(), "Incense step:" + mIncenseStep);
		}
	}

	/**
	 * Picks fresh bowls and schedules three hits at the delay, +10 s and +20 s, with the delay
	 * clamped to 0–5000 ms. For example, 3000 gives hits at 3, 13 and 23 s. Without sound it
	 * vibrates instead.
	 */
	private void PlayGongs(int extraDelay)
	{
		if (mSound)
		{
			ChooseBowlHitSounds();
			// Play the bowl sounds, 10 seconds apart
			// 1st bowl
			extraDelay = extraDelay < 0 ? 0 : extraDelay;
			extraDelay = extraDelay > 5000 ? 5000 : extraDelay;
			// Clearing earlier pending hits keeps leftover opening gongs from draining the new
			// closing queue.
			mHandler.removeCallbacks(mGongThread);
			mHandler.postDelayed(mGongThread, extraDelay);
			// 2nd bowl
			mHandler.postDelayed(mGongThread, extraDelay + 10000);
			// 3rd bowl
			mHandler.postDelayed(mGongThread, extraDelay + 20000);
		}
		else
		{
			Utils.VibratePulses(this);
		}
	}

	/**
	 * While meditating the screen is dimmed to 10% rather than switched off. Restoring brings back
	 * the captured brightness and adds flags that turn the screen on and show the window over the
	 * lock screen. These flags are added and never cleared here.
	 */
	private void TurnScreen(Boolean on)
	{
		WindowManager.LayoutParams layout = getWindow().getAttributes(); 
        if (!on)
		{
			layout.screenBrightness = 0.1f;
		}
		else
		{
			layout.screenBrightness = mBrightness;
			layout.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			layout.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			layout.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		}
		getWindow().setAttributes(layout);	
	}

	private void PlayGong() {
		// An empty queue makes surplus calls do nothing.
		if (mSelectedBowls.size() == 0) return;
		
		// Taken from the front, so the long bowl, appended last, rings on the third hit.
		int bowlSoundId = mSelectedBowls.remove(0);
		
		// The field keeps only the latest player. Each player is released by its own completion
		// listener.
		mediaPlayer = MediaPlayer.create(getBaseContext(), bowlSoundId);
		// Each player is freed once its bowl has rung out
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mediaPlayer.start();
	}

	/**
	 * Draws two distinct short bowls by removing each pick from a copy of mBowls, then appends one
	 * random long bowl. Picking index 3 and then index 1 from bowl_1, bowl_2, bowl_hard_1,
	 * bowl_hard_2 yields bowl_hard_2 and then bowl_2.
	 */
	private void ChooseBowlHitSounds() {
		mAvailableBowls = new ArrayList<Integer>();
		for (int bowlSound : mBowls) {
			mAvailableBowls.add(bowlSound);
		}
		
		mSelectedBowls = new ArrayList<Integer>();
		Random rand = new Random();
		for (int i = 0; i < BOWL_HITS - 1; i++) {
			int randomIndex = rand.nextInt(mAvailableBowls.size());
			mSelectedBowls.add(mAvailableBowls.get(randomIndex));
			mAvailableBowls.remove(randomIndex);
		}
		
		int randomIndex = rand.nextInt(mBowlsLong.length);
		mSelectedBowls.add(mBowlsLong[randomIndex]);
	}

	// Ticker class -----
	
	class SecondsUpdater extends TimerTask
	{
        /**
         * Runs on the Timer's own thread. Stop and incense work are handed to the main thread as
         * messages.
         */
        public void run()
        {
        	mSecondsLeft--;
         	
        	// On reaching zero, one stop message is queued before the count is parked below zero.
        	if (mSecondsLeft <= 0)
        	{
				mSecondsLeft = 0;
        		mHandler.obtainMessage(MyHandler.MSG_STOP).sendToTarget();
        		// The negative count makes onClick ignore the cancel button and sends
        		// UpdateIncense to its default image.
        		mSecondsLeft = - mDurationInSecs;
        	}
    		
        	// Update incense
        	mHandler.obtainMessage(MyHandler.MSG_UPDATE_INCENSE).sendToTarget();
        	        	
			mTimeBar.setProgress(mSecondsLeft);

			Log.i(this.toString(), "Time left: " + mSecondsLeft);
        }
	}
    
	// On click events
	
	public void onClick(View view) {
		// Ignored after the countdown has ended, because Stop has already run and its dialogs
		// drive navigation.
		if (mSecondsLeft <= 0)
		{
			return;
		}
    	Stop();
		// After an early cancel, Stop shows no dialog because time remains. This opens
		// MainActivity and finishes, and onPause then runs Cleanup.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Dialogs are told apart by identity against the stored fields.
		if (dialog == mNotifyModeDialog)
		{
			Log.i(this.toString(), "Which " + which );

			// Sound if the first option is chosen
			mSound = (which == 0);
			// Default volume level
			mVolume = 2;
			if (mSound)
			{
				ShowVolumeDialog();
			}
			else
			{
				ShowPreferenceDialog();
			}
		}
		else if (dialog == mPreferenceDialog) // Preference dialog
		{
			// Checkbox toggles arrive through the three-argument overload, so only the button
			// reaches this branch.
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				TriggerMeditation();
			}
		}
		else // Volume dialog
		{
			mVolume = which;
			SetVolume();
			ShowPreferenceDialog();
		}
	}
	
	/**
	 * Backing out of the volume or preference dialog returns to the mode dialog. Cancelling the
	 * mode dialog defaults to bowl sound and moves on to volume.
	 */
	public void onCancel(DialogInterface dialog) {
		if (dialog == mNotifyModeDialog) // Notification mode dialog
		{
			// Use the bowl sound by default
			mSound = true;
			Toast.makeText(this, R.string.strBowl, Toast.LENGTH_SHORT).show();
			ShowVolumeDialog();
		}
		else if (dialog == mPreferenceDialog) // Preference dialog
		{
			ShowNotifyModeDialog();
		}
		else // Volume dialog
		{
			ShowNotifyModeDialog();
		}
	}
	
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (which == 0) // Pause notifications
		{
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// From Android 6, changing the silence mode needs notification policy access. Without
			// it the user is sent to that settings screen and the box is unchecked, so it must be
			// ticked again after access is granted.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 	!nm.isNotificationPolicyAccessGranted()) 
			{
				Utils.showAlertDialog(this, R.string.strPermission);
				Intent goToSilenceDialog = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				startActivity(goToSilenceDialog);
				
		    	// Uncheck checkbox
				AlertDialog ad = (AlertDialog) dialog;
		    	ListView lv = ad.getListView();
		    	lv.setItemChecked(which, false);
			}
			else
			{
				Utils.setSilenceMode(this, isChecked, R.string.strPermission);
			}
		}
		else if (which == 1) // Keep screen on
		{
			// Applied immediately. Cleanup switches it off when the session ends.
			Utils.setScreenOn(this, isChecked);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_countdown, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up/Home is consumed without any action.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// MyHandler class ---------
	
	static class MyHandler extends Handler
	{
		/**
		 * MSG_START comes from TriggerMeditation, and MSG_STOP and MSG_UPDATE_INCENSE come from
		 * the timer thread.
		 */
		static final int MSG_START = 1;
		static final int MSG_STOP = 2;
		static final int MSG_UPDATE_INCENSE = 3;
		
	    /**
	     * Held weakly so queued messages don't keep the activity alive. handleMessage calls get()
	     * without a check, so the activity must still be reachable when a message is handled.
	     */
	    WeakReference<ScreenCountdown> mActivity;
	    
	    MyHandler(ScreenCountdown act){
	    	mActivity = new WeakReference<ScreenCountdown>(act);
	    	Log.i(this.toString(), "Paso por aqu\u00ed");
	    }
	
	    /**
	     * Runs on the main thread, whose looper the handler took when onCreate built it.
	     */
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        if (msg.what == MSG_START)
	        {
	        	mActivity.get().Start();
	        }
	        else if (msg.what == MSG_STOP)
	        {
	        	mActivity.get().Stop();
			}
	        else if (msg.what == MSG_UPDATE_INCENSE)
	        {
	        	mActivity.get().UpdateIncense();
			}
	    }
	}	

}
