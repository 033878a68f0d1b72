/*
 * A demonstration run rather than a check: it asserts nothing, and it fails only if a wait for a
 * toast or the timeline times out. The printed toast tells whether the server took the status.
 */
package se.telvovex.thequacker;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (mvn test -Dtest=QuackerStart): opens the app as the launcher does, sends -Dquack's
 * text from the compose box, opens the app again and prints its profile and home timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class QuackerStart extends StandInRun {
	@Test
	public void start() throws Exception {
		// This first activity is used only to post.
		send(Robolectric.buildActivity(MainQuackerActivity.class).setup().get(), System.getProperty("quack", "Hello from the compose box"));
		System.out.println(ShadowToast.getTextOfLatestToast());
		// A fresh activity, so its profile and timeline are fetched after the post.
		Activity activity = Robolectric.buildActivity(MainQuackerActivity.class).setup().get();
		ListView list = timeline(activity);
		System.out.println("Profile: " + ((TextView) activity.findViewById(R.id.profile_name)).getText()
				+ ", @" + ((TextView) activity.findViewById(R.id.screen_name_value)).getText().toString().trim());
		for (int i = 0; i < list.getCount(); i++) {
			twitter4j.Status status = (twitter4j.Status) list.getItemAtPosition(i);
			System.out.println("  " + status.getUser().getName() + ": " + status.getText());
		}
	}
}
