package net.lannedex.zen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part in starting the app: finds the launcher activity in the manifest, brings it
 * to the resumed state, taps its view and prints which activity that opened.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName());

		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		System.out.println("A tap on " + launcher.getSimpleName() + " opened "
				+ opened.getComponent().getShortClassName().substring(1));
	}
}
