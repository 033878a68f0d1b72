/*
 * Creates the client before inflating the layout and passes a reply handle from a detail screen's
 * result on to the compose fragment.
 */
package se.telvovex.thequacker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import se.telvovex.thequacker.fragments.ComposeTweetFragment;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/**
 * Shows the compose box, the profile and the home timeline, which share the client made here.
 */
public class MainQuackerActivity extends Activity {
	/**
	 * Static, so the fragments and the tests reach the same client; each onCreate replaces it, and
	 * QuackerTest.load swaps it for other clients.
	 */
	public static Twitter twitter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From twitter4j.properties, over system properties, before the fragments use it.
		twitter = new TwitterFactory().getInstance();
		setContentView(R.layout.main_quacker);
	}

	/**
	 * Takes the name to reply to from DetailedTweetActivity's result.
	 */
	public void replyToUser(Intent data) {
		ComposeTweetFragment compose = (ComposeTweetFragment) getFragmentManager().findFragmentById(R.id.compose_fragment);
		compose.setReplyTo(data.getStringExtra("reply_to"));
	}
}
