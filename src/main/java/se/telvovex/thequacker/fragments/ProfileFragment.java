/*
 * Shows the signed-in account's profile. onCreateView inflates the layout, takes the shared
 * MainQuackerActivity.twitter client and starts GetUserDataTask. That task fetches the account by
 * its own id in the background. On success it fills the text views and then starts
 * LoadProfilePhotoTask, which downloads the larger profile image into the ImageView. The tasks
 * share the fragment's user and view fields, and the photo is requested only after the user has
 * loaded.
 */
package se.telvovex.thequacker.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import se.telvovex.thequacker.MainQuackerActivity;
import se.telvovex.thequacker.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class ProfileFragment extends Fragment {
	private Twitter twitter;
	private User user;
	private View view;
	private String name;
	private String followers;
	private String description;
	private String statusNumber;
	private String screenName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.profile, container, false);

		// The task reads this field rather than its argument, so it must be set before the task
		// starts.
		twitter = MainQuackerActivity.twitter;

		new GetUserDataTask().execute(twitter);
		return view;


	}

	private class GetUserDataTask extends AsyncTask<Twitter, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Twitter... twitters) {
			Boolean loaded;
			try {
				// Two calls: getId gives the signed-in account's id, and showUser fetches its full
				// record. Either caught exception turns into false.
				user = twitter.showUser(twitter.getId());
				loaded = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				loaded = false;
			} catch (TwitterException e) {
				e.printStackTrace();
				loaded = false;
			}


			return loaded;
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			super.onPostExecute(loaded);
			// Nothing to show when the user could not be loaded
			if (!loaded) {
				return;
			}
			// Counts are turned into strings, for example 42 followers becomes "42", then shown
			// after a leading space.
			name = user.getName();
			followers = String.valueOf(user.getFollowersCount());
			description = user.getDescription();
			statusNumber = String.valueOf(user.getStatusesCount());
			screenName = user.getScreenName();

			TextView textView_name = (TextView) view.findViewById(R.id.profile_name);
			Log.d("NAME", name);
			textView_name.setText(name);
			TextView textView_description = (TextView) view.findViewById(R.id.profile_text);
			textView_description.setText(description);
			TextView textView_numberOfFollowers = (TextView) view.findViewById(R.id.number_of_followers_value);
			textView_numberOfFollowers.setText(" " + followers);
			TextView textView_numberOfStatus = (TextView) view.findViewById(R.id.number_of_statuses_value);
			textView_numberOfStatus.setText(" " + statusNumber);
			TextView textView_screenName = (TextView) view.findViewById(R.id.screen_name_value);
			textView_screenName.setText(" " + screenName);

			ImageView imageView = (ImageView) view.findViewById(R.id.profile_image);
			// Chains the photo download only once the user, and so the image URL, is known.
			new LoadProfilePhotoTask(imageView).execute(user.getBiggerProfileImageURL());
		}
	}

	private class LoadProfilePhotoTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public LoadProfilePhotoTask(ImageView imageView) {
			this.imageView = imageView;
		}

		protected Bitmap doInBackground(String... params) {
			InputStream response = null;
			try {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				connection.setUseCaches(true);
				// If opening or reading the connection throws, response stays null and is still
				// passed to decodeStream.
				response = (InputStream) connection.getContent();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return BitmapFactory.decodeStream(response);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The result, which may be null, is set on the main thread.
			imageView.setImageBitmap(result);
		}

	}
}
