/*
 * Lets the user pick a meditation length in minutes and starts ScreenCountdown with it. Two preset
 * buttons start at once; tapping the bottom button switches to a custom mode in which top and
 * bottom step the time within 1 to 60 minutes and Next asks for confirmation. Presets come from
 * the "LastDuration" preference when the to-be-logged extra is true, its default, or are fixed at
 * 10 and 15 minutes otherwise. Mode and time survive recreation through the saved instance state,
 * and StartMeditation passes the time and flag on as extras, then finishes this activity.
 */
package net.lannedex.zen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TimeConfig extends Activity implements View.OnClickListener, DialogInterface.OnClickListener  {

  /**
   * Keys of the extras StartMeditation puts on the intent; STR_TO_BE_LOGGED is also read from the
   * incoming intent.
   */
  public static final String STR_TIME = "net.lannedex.zen.meditationTime";	
  public static final String STR_TIME_SECS = "net.lannedex.zen.meditationTimeInSecs"; 
  public static final String STR_TO_BE_LOGGED = "net.lannedex.zen.toBeLogged";

  private Button    mBtnTop, mBtnBottom, mBtnCenter, 
  mBtnBack, mBtnNext;

  private boolean   mCustomTimeMode;
  private boolean   mToBeLogged;
  private int       mTopBtnTime;
  private int       mBottomBtnTime;
  private int       mTime;
  
  /**
   * Keys for the instance state saved in onSaveInstanceState and read back in onCreate.
   */
  private static final String SAVE_TIME_MODE = "time mode";
  private static final String SAVE_TIME      = "time";
  
  @Override
  public void onClick(View view) {

    if ( !mCustomTimeMode ){
      // With LastDuration 25, top starts 30 minutes and center 25; bottom switches to custom mode
      // starting at 25.
      if ( view == mBtnTop )         mTime = mTopBtnTime;
      else if ( view == mBtnCenter ) mTime = mBottomBtnTime;
      else if ( view == mBtnBottom ){
        ActivateCustomMode();
        //Copies values from shared btn to custom
        mTime = mBottomBtnTime;
        UpdateCustomTime();
      } 

      // Only the two preset taps start at once; the bottom tap just changes mode.
      if ( view == mBtnTop || view == mBtnCenter ) StartMeditation();
    } else {

      if ( view == mBtnTop ){
        mTime++;
        // Capped at 60 minutes; the lower bound of 1 is kept below.
        if (mTime>60) mTime=60;
        UpdateCustomTime();
      } else if ( view == mBtnBottom ) {
        mTime--;
        if (mTime<1) mTime=1;
        UpdateCustomTime();
      } 

    }

    // Back and Next are handled in either mode; Next is made visible by ActivateCustomMode.
    if ( view == mBtnBack ) {
      //returns back
      onBackPressed();
    } else if ( view == mBtnNext ) {	 
      // Shows conf dialog
      AlertDialog.Builder builder = new AlertDialog.Builder( this );
      Resources res = getResources();
      // The time and a plural suffix, empty only for 1, fill the confirmation text.
      builder.setMessage( 
          res.getString( R.string.strMeditationConfirm, mTime, (mTime==1?"":"s") ) 
          )
      .setPositiveButton( R.string.strYes, this )
      .setNegativeButton( R.string.strNo, null )
      .show();
    }

  }

  /**
   * Only the positive button has this listener; the negative button has none.
   */
  @Override
  public void onClick(DialogInterface dialog, int id) {
    //should only be yes
    if ( id == DialogInterface.BUTTON_POSITIVE ) StartMeditation();
  }

  private void StartMeditation(){
    Intent intMeditating = new Intent(TimeConfig.this, ScreenCountdown.class);
    //Time to meditate in seconds
    intMeditating.putExtra(TimeConfig.STR_TIME_SECS, mTime*60);
    //Time to meditate in minutes
    intMeditating.putExtra(TimeConfig.STR_TIME, mTime);
    //Only zazens have to be logged
    intMeditating.putExtra(TimeConfig.STR_TO_BE_LOGGED, mToBeLogged);
    startActivity( intMeditating );
    // Finishing keeps Back on the countdown screen from returning here.
    finish();
  }

  private void ActivateCustomMode(){
    mCustomTimeMode = true;
    mBtnNext.setVisibility( View.VISIBLE );
    mBtnTop.setText( "+" );
    mBtnBottom.setText( "-" );
    // The center button now only shows the custom time and ignores taps.
    mBtnCenter.setEnabled( false );
  }

  private void UpdateProposedTime(){
    Resources res = getResources();	
    // Plural strings are picked by the count and parsed as HTML for the button labels.
    mBtnTop.setText( 
        Html.fromHtml( res.getQuantityString(R.plurals.strpMinutes, mTopBtnTime, mTopBtnTime ) )
        );
    mBtnCenter.setText(
        Html.fromHtml(res.getQuantityString(R.plurals.strpMinutes, mBottomBtnTime, mBottomBtnTime) )
        );			
  }

  private void UpdateCustomTime(){
    Resources res = getResources();
		
    mBtnCenter.setText(
        Html.fromHtml(res.getQuantityString(R.plurals.strpMinutes, mTime, mTime) )
        );
  }

  @Override
	protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_time_config);
			
    Bundle extras = getIntent().getExtras();		
    mToBeLogged = extras.getBoolean( STR_TO_BE_LOGGED, true);

    mBtnTop = (Button) findViewById(R.id.BtnTimeTop);
    mBtnBottom = (Button) findViewById(R.id.BtnTimeBottom);
    mBtnCenter = (Button) findViewById(R.id.BtnTimeCenter);
    mBtnBack = (Button) findViewById(R.id.BtnTimeBack);
    mBtnNext = (Button) findViewById(R.id.BtnTimeNext);
				
    mBtnTop.setOnClickListener(this);
    mBtnBottom.setOnClickListener(this);
    mBtnBack.setOnClickListener(this);
    mBtnCenter.setOnClickListener(this);
    mBtnNext.setOnClickListener(this);

    TextView TextTimeInfo = (TextView) findViewById(R.id.TextTimeInfo);

    if ( mToBeLogged ){
      // You have chosen to zazen
      // Default time is the last duration used.
      SharedPreferences settings = getSharedPreferences( "Registry", Context.MODE_PRIVATE);
      int defTime = settings.getInt( "LastDuration", 20);
      mBottomBtnTime = defTime;
      // A last duration under 20 gives presets 20 and that value; otherwise 30 and that value,
      // e.g. 30 gives 30 and 30.
      mTopBtnTime = ( defTime < 20 ? 20 : 30);
      TextTimeInfo.setText(R.string.strMeditationTime);	
    } else {
      mBottomBtnTime = 10;
      mTopBtnTime = 15;
      TextTimeInfo.setText( R.string.strShortMeditationDesc);
    }
		
    UpdateProposedTime();
			
    // Starts in preset mode unless saved state says otherwise.
    mCustomTimeMode = false;

    if ( savedInstanceState != null ){
	  mCustomTimeMode = savedInstanceState.getBoolean( SAVE_TIME_MODE, false );
	  // Restored time defaults to 20 for logged sessions and 10 otherwise; custom mode is then
	  // rebuilt on the new views.
	  mTime           = savedInstanceState.getInt( SAVE_TIME, (mToBeLogged ? 20 : 10) );
      if ( mCustomTimeMode ) {
        ActivateCustomMode();
        UpdateCustomTime();
      }
    }

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Volume keys adjust the music stream while this screen is shown.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }


  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean( SAVE_TIME_MODE, mCustomTimeMode );
    outState.putInt( SAVE_TIME, mTime );
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_time_config, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
