/*
 * One server per JVM, made in a static initializer so it is running before any test creates a
 * client, plus helpers for the UI. Waiting covers only work run on AsyncTask's serial executor and
 * posted back to the main looper.
 */
package se.telvovex.thequacker;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

import standin.TwitterStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the Twitter stand-in and, unless -Dtwitter4j.restBaseURL names another server, points
 * twitter4j at it before the first client reads the settings.
 */
abstract class StandInRun {
	static final TwitterStandIn standIn;

	static {
		try {
			standIn = new TwitterStandIn(11, "Donald Quack", "donald", "Quacks for a living", 42);
		} catch (Exception e) {
			// If the server can't start, the class fails to load, and every test that uses it
			// fails.
			throw new IllegalStateException(e);
		}
		if (System.getProperty("twitter4j.restBaseURL") == null) {
			System.setProperty("twitter4j.restBaseURL", standIn.restBaseURL());
		}
	}

	static ListView timeline(Activity activity) throws InterruptedException {
		ListView list = (ListView) activity.getFragmentManager().findFragmentById(R.id.timeline_fragment).getView();
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Sends the text from the compose box and returns the stand-in's newest status once a toast shows. */
	static TwitterStandIn.Posted send(Activity activity, String text) throws InterruptedException {
		// Cleared first, so a toast left from an earlier send can't end the wait at once.
		ShadowToast.reset();
		((TextView) activity.findViewById(R.id.compose_tweet_text)).setText(text);
		activity.findViewById(R.id.button_send_tweet).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// If the server refused the text, this is whatever was posted last, not what was sent.
		return standIn.statuses.get(standIn.statuses.size() - 1);
	}

	/** Lets the queued AsyncTasks end and their results show, again until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			CountDownLatch queued = new CountDownLatch(1);
			// The serial executor runs tasks one at a time in order, so this marker counts down
			// only after everything queued before it has finished.
			AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
			queued.await(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		assertTrue("timed out", done.getAsBoolean());
	}
}
