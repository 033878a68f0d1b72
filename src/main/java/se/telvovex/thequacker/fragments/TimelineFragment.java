package se.telvovex.thequacker.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import se.telvovex.thequacker.DetailedTweetActivity;
import se.telvovex.thequacker.MainQuackerActivity;
import se.telvovex.thequacker.R;
import se.telvovex.thequacker.adapters.TimelineAdapter;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Shows the home timeline in a list and opens a tapped status in DetailedTweetActivity.
 * onCreateView wires the click listener and starts LoadTimelineTask. That task stores the fetched
 * statuses in the public field and, on the main thread, fills a new TimelineAdapter with them in
 * order. A click uses its list position to index statuses, which works because the adapter holds
 * the same items in the same order. Results from the detail screen come back through
 * onActivityResult.
 */
public class TimelineFragment extends Fragment {
	private ListView listView;
	private TimelineAdapter adapter;
	/**
	 * Set by LoadTimelineTask in the background and read by the click listener.
	 */
	public ResponseList<twitter4j.Status> statuses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.timeline, container, false);
		listView = (ListView) view.findViewById(R.id.timeline_list);
		listView.setOnItemClickListener(clickOnTweet);

		new LoadTimelineTask().execute();
		return view;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED restarts the main activity. Any other result passes the data on as a
		// reply.
		if (resultCode == Activity.RESULT_CANCELED) {
			Intent intent = new Intent(getActivity(),MainQuackerActivity.class);
			startActivity(intent);
		}else {
			Activity activity = getActivity();
			if (activity instanceof MainQuackerActivity) {
				((MainQuackerActivity) activity).replyToUser(data);
			}
		}
	}

	AdapterView.OnItemClickListener clickOnTweet = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Assumes the timeline has loaded. A row exists only for a status that was added, so
			// the position is within range.
			twitter4j.Status status = statuses.get(position);
			Intent intent = new Intent(getActivity(), DetailedTweetActivity.class);
			intent.putExtra("status_data", status);
			// Request code 5 is not checked in onActivityResult, which acts on the result code
			// alone.
			startActivityForResult(intent, 5);
		}

	};

	private class LoadTimelineTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			Twitter twitter = MainQuackerActivity.twitter;

			try {
				statuses = twitter.getHomeTimeline();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void finished) {
			super.onPostExecute(finished);
			// Each load builds a new adapter, and setting it replaces the previous list contents.
			adapter = new TimelineAdapter(getActivity());
			// statuses stays null when the timeline could not be loaded
			if (statuses != null) {
				for (twitter4j.Status status : statuses) {
					adapter.add(status);
				}
			}
			// The adapter is set even when nothing loaded, which leaves an empty list.
			listView.setAdapter(adapter);

		}
	}


}
