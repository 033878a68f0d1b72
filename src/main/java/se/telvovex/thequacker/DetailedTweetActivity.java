/*
 * Displays one status handed over in the starting intent and turns the Reply button into an
 * activity result that the caller uses to prefill its compose box; nothing is posted from this
 * screen.
 */
package se.telvovex.thequacker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import twitter4j.Status;

/**
 * Shows the status put under "status_data". Reply returns RESULT_OK with "@" and the author's
 * screen name; back returns RESULT_CANCELED.
 */
public class DetailedTweetActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailed_tweet);
		// Must hold a twitter4j Status. Without the extra, the cast gives null and the next lines
		// throw a NullPointerException. It is final so the click listener below can capture it.
		final Status status = (Status) getIntent().getSerializableExtra("status_data");

		TextView author = (TextView) findViewById(R.id.profile_name);
		author.setText(status.getUser().getName());
		TextView text = (TextView) findViewById(R.id.tweet_text);
		text.setText(status.getText());

		findViewById(R.id.button_reply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// No trailing space is added here: for screen name donald the extra is "@donald".
				data.putExtra("reply_to", "@" + status.getUser().getScreenName());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
