/*
 * Builds and sends a status update from a text field, with an optional photo and an optional GPS
 * position. The buttons call addPicture, tweet and addLocation. addPicture sets uri, which is kept
 * across recreation through the saved state, and onActivityResult turns it into imageFile when
 * request 1 returns OK. The location listener stores geolocation. tweet wraps these into a
 * StatusUpdate, and TweetTask posts it off the main thread through the shared
 * MainQuackerActivity.twitter client, then resets the form on success.
 */
package se.telvovex.thequacker.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import se.telvovex.thequacker.MainQuackerActivity;
import se.telvovex.thequacker.R;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

public class ComposeTweetFragment extends Fragment {
	private Uri uri;
	private File imageFile = null;
	private TextView composeTweet;
	private TextView numberOfCharacters;
	private GeoLocation geolocation = null;
	private LocationListener locationListener;
	/**
	 * Shows how many of 140 characters are left, so 141 typed characters show -1. The toast fires
	 * only when the count is exactly -1, so it appears as the text goes from 140 to 141 characters
	 * and not for each character after that.
	 */
	private final TextWatcher textEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The counter is looked up through the activity on every change, so the fragment must
			// be attached while text is edited.
			numberOfCharacters = (TextView) getActivity().findViewById(R.id.number_of_characters);
			numberOfCharacters.setText(String.valueOf(140 - s.length()));
			if (140 - s.length() == -1) {
				Toast.makeText(getActivity(), "A tweet can only have 140 characters", Toast.LENGTH_SHORT).show();
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each new view starts without a position. imageFile is not reset here.
		geolocation = null;
		if (savedInstanceState != null) {
			// Restores the capture URI saved in onSaveInstanceState, so onActivityResult can still
			// build the file if the activity was recreated while the camera was open.
			uri = savedInstanceState.getParcelable("uri");
		}

		View view = inflater.inflate(R.layout.compose_tweet, container, false);
		ImageButton button_take_picture = (ImageButton) view.findViewById(R.id.button_take_picture);
		ImageButton button_send_tweet = (ImageButton) view.findViewById(R.id.button_send_tweet);
		ImageButton button_location = (ImageButton) view.findViewById(R.id.button_location);
		composeTweet = (TextView) view.findViewById(R.id.compose_tweet_text);
		composeTweet.addTextChangedListener(textEditorWatcher);

		button_take_picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addPicture();
			}
		});
		button_send_tweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tweet();
			}
		});
		button_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addLocation();
			}
		});
		return view;
	}

	public void addPicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The fixed file name in the app's external files directory means each capture overwrites
		// the previous picture.
		uri = Uri.withAppendedPath(Uri.fromFile(getActivity().getExternalFilesDir(null)), "twitter-picture.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Request code 1 is the value onActivityResult checks before using uri.
		startActivityForResult(intent, 1);
	}

	public void tweet() {
		composeTweet = (TextView) getActivity().findViewById(R.id.compose_tweet_text);

		StatusUpdate status = new StatusUpdate(composeTweet.getText().toString());
		// A photo is attached only after a capture returned RESULT_OK. A sent status clears the
		// photo and location.
		if (imageFile != null) {
			status.media(imageFile);
		}
		if (geolocation != null) {
			status.location(geolocation);
		}
		// The network call runs in the background. The form is cleared only in onPostExecute after
		// it succeeds.
		new TweetTask().execute(status);
	}

	public void setReplyTo(String userName) {
		TextView compose = (TextView) getActivity().findViewById(R.id.compose_tweet_text);
		compose.setText(userName + " ");
		Selection.setSelection((Spannable) compose.getText(), compose.length());
	}

	/**
	 * Asks for GPS updates with zero minimum time and distance. Each call replaces the earlier
	 * listener.
	 */
	public void addLocation() {
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		// Drops the old listener first, so repeated taps leave only one listener registered.
		removeLocationUpdates();
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				ImageButton locationButton = (ImageButton) getActivity().findViewById(R.id.button_location);
				locationButton.setBackgroundColor(Color.DKGRAY);

				// Every new fix overwrites the stored position, so the latest one is sent. The
				// darker button shows that a position is held.
				geolocation = new GeoLocation(location.getLatitude(), location.getLongitude());

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	private void removeLocationUpdates() {
		// Does nothing until addLocation has registered a listener.
		if (locationListener != null) {
			((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops GPS updates when the fragment goes away.
		removeLocationUpdates();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("uri", uri);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any other result leaves imageFile as it was, so a cancelled capture keeps an earlier
		// photo.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			imageFile = new File(uri.getPath());
		}
	}


	private class TweetTask extends AsyncTask<StatusUpdate, Void, Boolean> {

		@Override
		protected Boolean doInBackground(StatusUpdate... statusUpdate) {
			Boolean succeded;
			try {
				// Any TwitterException is reported as false and the form stays as typed.
				MainQuackerActivity.twitter.updateStatus(statusUpdate[0]);
				succeded = true;
			} catch (TwitterException e) {
				e.printStackTrace();
				succeded = false;
			}
			return succeded;
		}

		@Override
		protected void onPostExecute(Boolean succeded) {
			if (succeded) {
				// Runs on the main thread and uses getActivity, so the fragment must still be
				// attached when the post finishes.
				TextView composeTweetTextView = (TextView) getActivity().findViewById(R.id.compose_tweet_text);
				composeTweetTextView.setText("");
				imageFile = null;
				geolocation = null;
				removeLocationUpdates();
				// Light grey undoes the dark grey that the location listener set.
				getActivity().findViewById(R.id.button_location).setBackgroundColor(Color.LTGRAY);
				Toast.makeText(getActivity(), "Quacked!", Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(getActivity(), "Not Quacked!", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
