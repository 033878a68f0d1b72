/*
 * Drives the whole app under Robolectric against the local server that StandInRun starts, then
 * checks views, toasts, started intents and the server's record of posts and requests. The
 * server's statuses and log persist for the whole JVM and are never cleared, so counts are
 * compared with the server's total or with a figure read earlier in the same test.
 * MainQuackerActivity.twitter is static, so each new activity, and load(), replaces the client
 * that later calls go through.
 */
package se.telvovex.thequacker;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import se.telvovex.thequacker.fragments.ProfileFragment;
import se.telvovex.thequacker.fragments.TimelineFragment;

import twitter4j.GeoLocation;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.PropertyConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuackerTest extends StandInRun {
	private ActivityController<MainQuackerActivity> controller;
	private MainQuackerActivity activity;

	private void startAfterPosting(String... texts) throws Exception {
		for (String text : texts) {
			// A separate client built from the same system properties, so these statuses are on
			// the server before the activity starts and its first timeline load includes them.
			new TwitterFactory().getInstance().updateStatus(text);
		}
		controller = Robolectric.buildActivity(MainQuackerActivity.class).setup();
		activity = controller.get();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static boolean hasBitmap(View view, int id) {
		// False while the view holds no drawable or a non-bitmap one, so it works as a waitFor
		// condition for an image that has finished loading.
		return ((ImageView) view.findViewById(id)).getDrawable() instanceof BitmapDrawable image && image.getBitmap() != null;
	}

	private static long downloads() {
		return standIn.log.stream().filter(line -> line.endsWith("_bigger.png")).count();
	}

	/** Adds a fragment that loads through the given client. */
	private <F extends Fragment> F load(Twitter twitter, F fragment) throws InterruptedException {
		// Each waitFor(() -> true) makes exactly one round. The first lets work already queued end
		// while the previous client is still set; the second lets the new fragment's loads end
		// before the caller reads its view.
		waitFor(() -> true);
		MainQuackerActivity.twitter = twitter;
		activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
		waitFor(() -> true);
		return fragment;
	}

	/** Has the settings' credentials; the stand-in answers none of its requests. */
	private static Twitter refusingClient() {
		// With refused/ appended, verify_credentials goes to
		// /1.1/refused/account/verify_credentials.json, which no route matches, so a signed
		// request gets 404 with code 34.
		return new TwitterFactory(new ConfigurationBuilder().setRestBaseURL(standIn.restBaseURL() + "refused/").build()).getInstance();
	}

	private IntentForResult tapFirstRow() throws Exception {
		// Row 0 is the newest status. The shadow records the activity this click starts for a
		// result instead of launching it.
		shadowOf(timeline(activity)).performItemClick(0);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void startShowsComposeProfileAndTimelineWithOneClient() throws Exception {
		startAfterPosting();
		timeline(activity);
		assertEquals("140", text(R.id.number_of_characters));
		assertEquals("Donald Quack", text(R.id.profile_name));
	}

	@Test
	public void timelineShowsNewestFirstWithAuthorAndImage() throws Exception {
		// Lets image loads left by earlier tests finish, so they can't raise the count after the
		// baseline below is read.
		waitFor(() -> true);
		long downloads = downloads();
		startAfterPosting("Quack one", "Quack two");
		ListView list = timeline(activity);
		waitFor(() -> hasBitmap(list.getChildAt(1), R.id.tweet_image) && hasBitmap(activity.getWindow().getDecorView(), R.id.profile_image));
		// Equal to the server's total, not 2, because earlier tests' posts stay on the server and
		// the timeline gets them all.
		assertEquals(standIn.statuses.size(), list.getCount());
		assertEquals("Quack two", text(list.getChildAt(0), R.id.tweet_text));
		assertEquals("Quack one", text(list.getChildAt(1), R.id.tweet_text));
		assertEquals("Donald Quack", text(list.getChildAt(1), R.id.profile_name));
		// The profile's download, and one for the rows, which share their author's image.
		assertEquals(downloads + 2, downloads());

		// Nor is an image that can't be decoded asked for again.
		byte[] image = standIn.image;
		// An empty body can't be decoded. The expected total is the 2 downloads above plus the
		// same 2 requests for this second start, so any repeat request for the failed image would
		// go past 4.
		standIn.image = new byte[0];
		startAfterPosting();
		waitFor(() -> true);
		waitFor(() -> true);
		// Restored before the assertion, so a failure here still leaves later tests a decodable
		// image.
		standIn.image = image;
		assertEquals(downloads + 4, downloads());
	}

	@Test
	public void tapOpensStatusWhoseReplyGoesToComposeBox() throws Exception {
		startAfterPosting("Look at this pond");
		IntentForResult opened = tapFirstRow();
		assertEquals(DetailedTweetActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(5, opened.requestCode);
		Activity detail = Robolectric.buildActivity(DetailedTweetActivity.class, opened.intent).setup().get();
		View shown = detail.getWindow().getDecorView();
		assertEquals("Look at this pond", text(shown, R.id.tweet_text));
		assertEquals("Donald Quack", text(shown, R.id.profile_name));

		detail.findViewById(R.id.button_reply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Hands the detail screen's result intent back to the main activity as if that screen had
		// just returned.
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		// "@donald" gets a space appended and the cursor goes to the end: 7 characters plus the
		// space make 8.
		assertEquals("@donald ", text(R.id.compose_tweet_text));
		assertEquals(8, ((TextView) activity.findViewById(R.id.compose_tweet_text)).getSelectionStart());
	}

	@Test
	public void cancelledStatusStartsMainActivityAgain() throws Exception {
		startAfterPosting("Never mind");
		// The test expects a cancelled detail screen, which sends no data, to make the main
		// activity start itself again.
		shadowOf(activity).receiveResult(tapFirstRow().intent, Activity.RESULT_CANCELED, null);
		assertEquals(MainQuackerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void counterShowsWhatIsLeftAndToastComesAtExactly141() throws Exception {
		startAfterPosting();
		TextView box = (TextView) activity.findViewById(R.id.compose_tweet_text);
		box.setText("q".repeat(145));
		// 140 - 145 = -5, and this length brings no toast.
		assertEquals("-5", text(R.id.number_of_characters));
		assertNull(ShadowToast.getTextOfLatestToast());
		box.setText("q".repeat(141));
		assertEquals("A tweet can only have 140 characters", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sentStatusClearsBoxAndRefusedOneStays() throws Exception {
		startAfterPosting();
		assertEquals("Quack for the pond", send(activity, "Quack for the pond").text());
		assertEquals("Quacked!", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.compose_tweet_text));

		// 150 characters reach the server, which refuses anything over 140 with a 403, so the box
		// keeps the text.
		send(activity, "q".repeat(150));
		assertEquals("Not Quacked!", ShadowToast.getTextOfLatestToast());
		assertEquals("q".repeat(150), text(R.id.compose_tweet_text));
	}

	@Test
	public void photoGoesWithNextStatusOnlyAfterCapture() throws Exception {
		startAfterPosting();
		// Below 30, Android hands the camera's file:// Uri to the media store, which Robolectric lacks.
		activity.getApplicationInfo().targetSdkVersion = 30;
		activity.findViewById(R.id.button_take_picture).performClick();
		// A cancelled capture must leave no photo pending, so the next status goes out without
		// media.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(send(activity, "No photo").photo());

		activity.findViewById(R.id.button_take_picture).performClick();
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Recreated before the result arrives, so the new activity must still know the file chosen
		// for the capture.
		activity = controller.recreate().get();
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), send(activity, "With a photo").photo());
		assertNull(send(activity, "No photo again").photo());
	}

	@Test
	public void locationFixDarkensButtonAndGoesWithNextStatus() throws Exception {
		startAfterPosting();
		ShadowLocationManager gps = shadowOf(activity.getSystemService(LocationManager.class));
		activity.findViewById(R.id.button_location).performClick();
		activity.findViewById(R.id.button_location).performClick();
		// Two taps while waiting still make just one GPS request.
		assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(57.7);
		fix.setLongitude(11.97);
		gps.simulateLocation(fix);
		waitFor(() -> true);
		assertEquals(Color.DKGRAY, ((ColorDrawable) activity.findViewById(R.id.button_location).getBackground()).getColor());

		send(activity, "Here I am");
		// The server writes the coordinates longitude first, and twitter4j reads them back as
		// latitude 57.7, longitude 11.97.
		assertEquals(new GeoLocation(57.7, 11.97), MainQuackerActivity.twitter.getHomeTimeline().get(0).getGeoLocation());
		// The test expects a fix that arrives after a send not to attach itself to the next
		// status.
		gps.simulateLocation(fix);
		waitFor(() -> true);
		assertNull(send(activity, "Not here").latitude());

		activity.findViewById(R.id.button_location).performClick();
		controller.destroy();
		gps.simulateLocation(fix);
		waitFor(() -> gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void profileShowsSignedInAccount() throws Exception {
		startAfterPosting();
		waitFor(() -> hasBitmap(activity.getWindow().getDecorView(), R.id.profile_image));
		assertEquals("Donald Quack", text(R.id.profile_name));
		assertEquals("Quacks for a living", text(R.id.profile_text));
		// Counts show with a leading space: 42 followers read " 42".
		assertEquals(" 42", text(R.id.number_of_followers_value));
		assertEquals(" " + standIn.statuses.size(), text(R.id.number_of_statuses_value));
		assertEquals(" donald", text(R.id.screen_name_value));
	}

	@Test
	public void profileAndTimelineStayEmptyWithoutCredentialsOrWhenRefused() throws Exception {
		startAfterPosting("Not to be seen");
		TimelineFragment refused = load(refusingClient(), new TimelineFragment());
		// A refused load still leaves an adapter, but one with no rows.
		assertEquals(0, ((ListView) refused.getView()).getAdapter().getCount());
		Twitter noCredentials = new TwitterFactory(new PropertyConfiguration(new Properties())).getInstance();
		for (Twitter twitter : new Twitter[] {noCredentials, refusingClient()}) {
			ProfileFragment profile = load(twitter, new ProfileFragment());
			assertEquals("", text(profile.getView(), R.id.profile_name));
		}
	}
}
