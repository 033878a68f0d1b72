package se.telvovex.thequacker.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.telvovex.thequacker.R;

/**
 * Adapter that shows one status per row. Profile images are cached in memory, keyed by the user's
 * bigger profile image URL, for as long as the adapter exists.
 */
public class TimelineAdapter extends ArrayAdapter<twitter4j.Status> {
	private Activity activityContext;
	private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());

	public TimelineAdapter(Context context) {
		super(context, R.layout.status_item);
		// The context must be an Activity, or this cast throws. Its inflater builds the rows.
		activityContext = (Activity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		twitter4j.Status status = getItem(position);
		View view;

		if (convertView == null) {
			LayoutInflater layoutInflater = activityContext.getLayoutInflater();
			view = layoutInflater.inflate(R.layout.status_item, null);
		} else {
			view = convertView;
		}
		ImageView image = (ImageView) view.findViewById(R.id.tweet_image);
		// On a cache hit the image is set at once. On a miss the URL is marked as asked for and a
		// download starts, and the rows with that URL get the image on a later redraw.
		Bitmap bitmap = bitmapCache.get(status.getUser().getBiggerProfileImageURL());

		if (bitmapCache.containsKey(status.getUser().getBiggerProfileImageURL())) {
			image.setImageBitmap(bitmap);
		} else {
			bitmapCache.put(status.getUser().getBiggerProfileImageURL(), null);
			new LoadProfileImageTask(image, view).execute(status.getUser().getBiggerProfileImageURL());
		}

		TextView tweetText = (TextView) view.findViewById(R.id.tweet_text);
		tweetText.setText(status.getText());
		TextView profileText = (TextView) view.findViewById(R.id.profile_name);
		profileText.setText(status.getUser().getName());
		return view;
	}

	private class LoadProfileImageTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView imageView;
		private View view;

		public LoadProfileImageTask(ImageView imageView, View view) {
			this.imageView = imageView;
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... strings) {
			InputStream response = null;
			try {
				URL url = new URL(strings[0]);
				URLConnection connection = url.openConnection();
				connection.setUseCaches(true);
				response = (InputStream) connection.getContent();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(response);
			// The image is stored under the same URL string that getView looks up. A failed decode
			// stores null, and the URL is not asked for again.
			bitmapCache.put(strings[0], bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The image is not set on the captured view, because a recycled row may now show
			// another status. Redrawing the list makes getView take it from the cache.
			notifyDataSetChanged();
		}
	}
}
