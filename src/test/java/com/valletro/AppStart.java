/*
 * Drives the app end to end under Robolectric. start builds WelcomePage, uses follow to wait for
 * the activity it launches, builds that activity from the same intent, and prints its read_content
 * text. The other tests also use follow to get past the welcome screen.
 */
package com.valletro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.valletro.fist.WelcomePage;
import com.yingjie.kxx.single12689.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start, not a test: Robolectric is the phone. With storage mounted it starts the
 * launcher activity, WelcomePage, lets its thread finish and the main looper drain, follows the
 * activity that WelcomePage starts and prints what ReadPage shows.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() runs create, start and resume, so WelcomePage's startup work begins here.
		Intent next = follow(Robolectric.buildActivity(WelcomePage.class).setup().get());
		// The class is taken from the intent's component so that the activity is built with that
		// intent's extras, such as book_id.
		Activity reader = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("== " + reader.getClass().getSimpleName() + " shows ==");
		System.out.println(((TextView) reader.findViewById(R.id.read_content)).getText());
	}

	/** Drains the main looper until the activity starts another one, and returns that Intent. */
	public static Intent follow(Activity activity) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds, for background work to post back to the
		// main thread.
		for (int i = 0; i < 200; i++) {
			// idle() runs everything already queued on the main looper, including messages posted
			// from worker threads.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent it returns, so each started activity is
			// seen once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException(activity + " started no activity");
	}
}
