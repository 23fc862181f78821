package net.lannedex.zen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Main menu: a logged sitting, a short unlogged meditation, or the registry. It also holds the
 * statics that the other screens read.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	// One "Registry" key per item of straMeditationRegistryAsk, in the same order
	public static final String[] PREFS_KEYS = { "TotalCalm", "TotalDistracted", "TotalSleepy",
			"TotalRestless" };
	// There is no billing in the app, so it stays unpaid
	public static boolean s_alredyBought = false;
	// Hidden data, decoded into ALTER by ScreenSplash
	public static final char[] MISC = {};
	public static String ALTER;

	private Button mBtnZazen, mBtnShort, mBtnRegistry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mBtnZazen = (Button) findViewById(R.id.btnZazen);
		mBtnShort = (Button) findViewById(R.id.btnShortMeditation);
		mBtnRegistry = (Button) findViewById(R.id.btnRegistry);
		mBtnZazen.setOnClickListener(this);
		mBtnShort.setOnClickListener(this);
		mBtnRegistry.setOnClickListener(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onClick(View view) {
		if (view == mBtnRegistry) {
			startActivity(new Intent(this, RegistryActivity.class));
		} else {
			// Only the sitting is logged, the short meditation is not
			Intent intent = new Intent(this, TimeConfig.class);
			intent.putExtra(TimeConfig.STR_TO_BE_LOGGED, view == mBtnZazen);
			startActivity(intent);
		}
	}
}
