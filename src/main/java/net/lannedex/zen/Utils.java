/*
 * Static helpers that activities call to change device state around a session: airplane mode,
 * ringer silence, keeping the screen on, and vibration, plus a one-button alert. Every helper
 * takes the Context or Activity to act on and looks up the needed system service on each call, so
 * the class holds no state. Silencing on API 23 and later depends on notification policy access;
 * without it the helper shows a hint and opens the settings screen instead of changing the ringer.
 */
package net.lannedex.zen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

public class Utils {

	public static boolean getAirplainMode( Context ct )
	{
		return false;
	}

	/**
	 * Writes 1 or 0 to the global airplane setting, then broadcasts the change with the new state
	 * as the "state" extra.
	 */
	public static void setAirplainMode( Context ct, boolean state )
	{
		// toggle airplane mode
		Settings.Global.putInt( ct.getContentResolver(), 
				Settings.Global.AIRPLANE_MODE_ON, state ? 1 : 0);


		Intent intent = new Intent( Intent.ACTION_AIRPLANE_MODE_CHANGED );
		intent.putExtra("state", state );
		ct.sendBroadcast(intent);

	}
	
	public static void showAlertDialog( Context ctx, int msg ){
    AlertDialog alertDialog = new AlertDialog.Builder( ctx).create();

    // Not cancelable, so only the OK button closes the dialog.
    alertDialog.setCancelable(false);
    alertDialog.setMessage( ctx.getString( msg ));
    alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); 
                }
    }); 
    // show alert
    alertDialog.show();	    
	}
	
  public static void setSilenceMode( Context ctx, boolean state, int hintMsg ){
    NotificationManager notificationManager =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    // Without notification policy access, the hint dialog is shown and the access settings opened;
    // the ringer stays as it is, so the caller must call again once access is granted.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
         !notificationManager.isNotificationPolicyAccessGranted() ){
      //If no permission to change modes
      showAlertDialog( ctx, hintMsg );
      // Ask for permission
      Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
      ctx.startActivity(intent);
    } 
    // Re-checks the same conditions, so the ringer changes only below API 23 or once access is
    // held.
    if (  Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
          notificationManager.isNotificationPolicyAccessGranted() )){
      // toggle mode      
      AudioManager audioManager =
          (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
      // The previous mode is not kept, so turning silence off always sets NORMAL even if the phone
      // was on vibrate before.
      if ( !state ) 
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      else
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);		
    }
  }

  public static boolean getSilenceMode( Context ctx ){
    AudioManager audioManager =
        (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // Only SILENT counts; vibrate mode returns false.
    return ( audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT );
  }
	
	public static void setScreenOn( Activity act, boolean on )  {
		// The flag lasts only while that activity's window is shown.
		if ( on )
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void VibratePulses( Context ctx ){
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// Start without a delay, then three pulses of 500 milliseconds
		// separated by 500 milliseconds pauses
		long[] pattern = { 0,500,500,500,500,500 };

		// The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
		v.vibrate( pattern, -1 );
	}


	/**
	 * Unlike VibratePulses, this is a single buzz with no pattern.
	 */
	public static void Vibrate( Context ctx ){
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 500 milliseconds
		v.vibrate(500);
	}

}
