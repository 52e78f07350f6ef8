/*
 * Robolectric tests that drive SoundBooster through an ActivityController and check what it leaves
 * behind: stream volumes read back from AudioManager, dialogs found through ShadowDialog, intents
 * it starts, and the lines the ad classes log for each call. Each test calls launch(), which puts
 * all seven streams at LAUNCH_LEVEL before the lifecycle runs, so the activity records those as
 * its saved levels. Work done on worker threads only takes effect once the main looper is idled,
 * which runUntil and tap do. Every int array here is indexed in STREAMS order.
 */
package com.dalbevia.soundbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.GdprRegion;

@RunWith(RobolectricTestRunner.class)
public class SoundBoosterTest {

	// alarm, dtmf, music, notification, ring, system, voice call
	private static final int[] STREAMS = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF,
			AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING,
			AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
	/**
	 * Set on every stream before the activity is created, so it is what SoundBooster saves and
	 * what a restore must bring back; LAUNCH_LEVEL + 1 serves as a distinct later level in the Do
	 * Not Disturb test.
	 */
	private static final int LAUNCH_LEVEL = 2;

	/**
	 * Replaced by each launch(), so setAll, assertLevels and maxima work on the AudioManager of
	 * the most recent activity.
	 */
	private ActivityController<SoundBooster> controller;
	private AudioManager audio;
	/**
	 * Shadow of the app's package manager; tests add and remove packages and activities through it
	 * to change what SoundBooster finds installed.
	 */
	private ShadowPackageManager packages;

	/** A device rejects volume changes that would break through Do Not Disturb. */
	@Implements(AudioManager.class)
	public static class DndBlockedAudioManager extends ShadowAudioManager {
		/**
		 * Static, so a test can switch it on after launch() has already set the levels; it stays
		 * set across tests unless setUp clears it.
		 */
		static boolean blocked;

		@Implementation
		@Override
		protected void setStreamVolume(int streamType, int index, int flags) {
			if (blocked) {
				throw new SecurityException("Not allowed to change Do Not Disturb state");
			}
			super.setStreamVolume(streamType, index, flags);
		}
	}

	@Before
	public void setUp() {
		// Cleared first because the static flag would otherwise carry over from the blocked-volume
		// test.
		DndBlockedAudioManager.blocked = false;
		packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// A browser that opens the store links
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// Gives ACTION_VIEW https intents an activity to resolve to, so the store links the app
		// opens show up as started intents for assertOpened.
		packages.addActivityIfNotPresent(browser);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, view);
	}

	/** Launches SoundBooster as Android would, with every stream at LAUNCH_LEVEL. */
	private SoundBooster launch() {
		// buildActivity creates the instance without running its lifecycle, so the levels can be
		// set before onCreate reads them.
		controller = Robolectric.buildActivity(SoundBooster.class);
		audio = controller.get().getSystemService(AudioManager.class);
		setAll(LAUNCH_LEVEL);
		// setup() runs create, start and resume, during which SoundBooster reads the LAUNCH_LEVEL
		// values set just before.
		return controller.setup().get();
	}

	private void setAll(int level) {
		for (int stream : STREAMS) {
			// Flags 0 changes the level without showing any volume UI.
			audio.setStreamVolume(stream, level, 0);
		}
	}

	private void assertLevels(int[] expected) {
		for (int i = 0; i < STREAMS.length; i++) {
			// The failure message carries the stream's constant, so a wrong level points at the
			// stream that differs.
			assertEquals("stream " + STREAMS[i], expected[i], audio.getStreamVolume(STREAMS[i]));
		}
	}

	private int[] maxima() {
		int[] max = new int[STREAMS.length];
		for (int i = 0; i < STREAMS.length; i++) {
			max[i] = audio.getStreamMaxVolume(STREAMS[i]);
		}
		return max;
	}

	private static int[] launchLevels() {
		int[] levels = new int[STREAMS.length];
		Arrays.fill(levels, LAUNCH_LEVEL);
		return levels;
	}

	/** Lets the worker threads run and the main looper handle what they send. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Fails the test after 15 seconds rather than spinning forever if the condition never
		// becomes true.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives worker threads time to post their results; idle() then runs
			// whatever they queued on the main looper before the condition is checked again.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Exact match on the whole message, so "showAd sb_main" does not match "showAd".
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the latest alert dialog, which hands the tap on through the main looper. */
	private static void tap(int which) {
		latestAlert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void simCountry(String country) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(country);
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void assertOpened(SoundBooster activity, int link) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// intent in the order they were started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(string(link), next.getDataString());
	}

	/** Taps the volume button and waits for the progress run to end in the rating dialog. */
	private ProgressDialog tapAndFinish(SoundBooster activity) throws InterruptedException {
		activity.findViewById(R.id.volumeButton).performClick();
		// Right after the click the newest dialog must be the progress dialog; it is kept so the
		// wait can tell when a later dialog replaces it.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(string(R.string.progress_dialog_title), shadowOf(progress).getTitle());
		// Both parts are needed: the progress dialog must be dismissed and a newer dialog (the
		// rating one) must have become the latest.
		runUntil(() -> ShadowDialog.getLatestDialog() != progress && !progress.isShowing());
		return (ProgressDialog) progress;
	}

	private static int imageOf(SoundBooster activity) {
		// The drawable's source resource id identifies which image the button shows, since the
		// drawable objects themselves differ.
		return shadowOf(activity.volumeButton.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchShowsTheMainScreenAndReadsEveryStream() {
		SoundBooster activity = launch();

		assertEquals(R.drawable.boost_off, imageOf(activity));
		assertEquals(string(R.string.enable_volume), activity.actionMessage.getText().toString());
		assertNotNull(activity.findViewById(R.id.btnCarKey));
		assertNotNull(activity.findViewById(R.id.btnBassBooster));
		assertNotNull(activity.findViewById(R.id.adView));
		assertTrue(logged("MobileAds", "initialize"));
		// Exactly one log line from AdView means the banner requested one ad during launch.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());

		// Fields listed in STREAMS order so the array can be compared with launchLevels().
		int[] saved = {activity.savedAlarm, activity.savedDtmf, activity.savedMusic, activity.savedNotification,
				activity.savedRing, activity.savedSystem, activity.savedVoiceCall};
		assertTrue(Arrays.equals(launchLevels(), saved));
		int[] max = {activity.maxAlarm, activity.maxDtmf, activity.maxMusic, activity.maxNotification,
				activity.maxRing, activity.maxSystem, activity.maxVoiceCall};
		assertTrue(Arrays.equals(maxima(), max));
	}

	@Test
	public void pauseAndResumeReachTheAds() {
		launch();
		// Clearing first leaves only the lines written by pause and resume.
		ShadowLog.clear();
		controller.pause();
		assertTrue(logged("StartAppAd", "onPause"));
		controller.resume();
		assertTrue(logged("StartAppAd", "onResume"));
	}

	@Test
	public void boostRaisesEveryStreamToItsMax() throws InterruptedException {
		SoundBooster activity = launch();

		ProgressDialog progress = tapAndFinish(activity);

		assertEquals(100, progress.getProgress());
		assertEquals(string(R.string.boost_dialog_finish_optimizations), shadowOf(progress).getMessage().toString());
		assertLevels(maxima());
		assertEquals(R.drawable.boost_on, imageOf(activity));
		assertEquals(string(R.string.disable_volume), activity.actionMessage.getText().toString());
		// The rating dialog's text is the boost message followed directly by the rating request.
		assertEquals(string(R.string.boost_dialog_message) + string(R.string.ask_for_rating),
				shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void secondTapRestoresTheLaunchLevels() throws InterruptedException {
		SoundBooster activity = launch();
		tapAndFinish(activity);

		// The second tap finds the streams boosted, so it runs the restore path with its own
		// finish message.
		ProgressDialog progress = tapAndFinish(activity);

		assertEquals(string(R.string.restore_dialog_finish_optimizations), shadowOf(progress).getMessage().toString());
		assertLevels(launchLevels());
		assertEquals(R.drawable.boost_off, imageOf(activity));
		assertEquals(string(R.string.restore_dialog_message) + string(R.string.ask_for_rating),
				shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void doNotDisturbLimitsTheStreamsThatChange() {
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// filter, then whether alarm, dtmf, music, notification, ring, system, voice call may change
		Object[][] cases = {
				{NotificationManager.INTERRUPTION_FILTER_ALARMS, new boolean[] {true, false, true, false, false, false, true}},
				{NotificationManager.INTERRUPTION_FILTER_PRIORITY, new boolean[] {true, false, true, false, false, false, true}},
				{NotificationManager.INTERRUPTION_FILTER_NONE, new boolean[] {false, false, true, false, false, false, true}},
				{NotificationManager.INTERRUPTION_FILTER_UNKNOWN, new boolean[7]}};
		for (Object[] filterCase : cases) {
			// A fresh launch per case, so the saved levels are LAUNCH_LEVEL again; the filter is
			// set afterwards and read when the DND methods run.
			SoundBooster activity = launch();
			notifications.setInterruptionFilter((Integer) filterCase[0]);
			boolean[] changes = (boolean[]) filterCase[1];
			int[] max = maxima();

			int[] boosted = new int[STREAMS.length];
			int[] restored = new int[STREAMS.length];
			for (int i = 0; i < STREAMS.length; i++) {
				// For NONE, for example, music goes to its max and ring stays at 2; after
				// setAll(3) and a restore, music returns to 2 while ring keeps 3. UNKNOWN's
				// all-false array means no stream changes at all.
				boosted[i] = changes[i] ? max[i] : LAUNCH_LEVEL;
				restored[i] = changes[i] ? LAUNCH_LEVEL : LAUNCH_LEVEL + 1;
			}

			activity.maximizeVolumesForDnd();
			assertLevels(boosted);

			// Moving every stream to 3 first shows exactly which streams the restore touches:
			// untouched ones stay at 3.
			setAll(LAUNCH_LEVEL + 1);
			activity.restoreVolumesForDnd();
			assertLevels(restored);
		}
	}

	@Test
	public void destroyRestoresTheLaunchLevels() {
		launch();
		// Levels changed after launch must not be what destroy keeps: it puts back the saved
		// LAUNCH_LEVEL values.
		setAll(5);

		// Runs the lifecycle in Android's order; destroy alone would skip pause and stop.
		controller.pause().stop().destroy();

		assertLevels(launchLevels());
	}

	@Test
	@Config(shadows = DndBlockedAudioManager.class)
	public void blockedVolumeChangeAsksForDoNotDisturbAccess() {
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		SoundBooster activity = launch();
		// Switched on only after launch(), since launch's own setAll calls would otherwise throw.
		DndBlockedAudioManager.blocked = true;

		// With policy access already granted, a blocked change starts nothing, so the settings
		// screen is not opened.
		shadowOf(notifications).setNotificationPolicyAccessGranted(true);
		activity.maximizeVolumes();
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(notifications).setNotificationPolicyAccessGranted(false);
		activity.maximizeVolumes();
		// Without access the activity opens the Do Not Disturb access settings and shows a toast
		// about it.
		assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("DO NOT DISTURB"));
	}

	@Test
	public void ratingDialogNoShowsAnAdAndYesOpensTheApp() throws InterruptedException {
		SoundBooster activity = launch();
		ShadowLog.clear();

		activity.showBoostDialog();
		// Here the positive button shows the interstitial ad and starts loading the next one off
		// the main thread, hence the wait for loadAd.
		tap(AlertDialog.BUTTON_POSITIVE);
		assertTrue(logged("StartAppAd", "showAd sb_main"));
		runUntil(() -> logged("StartAppAd", "loadAd"));

		activity.showRestoreDialog();
		// On the restore dialog the negative button opens the app's store link.
		tap(AlertDialog.BUTTON_NEGATIVE);
		assertOpened(activity, R.string.app_link);
	}

	@Test
	public void exitDialogExitsOpensMoreAppsOrGoesHome() {
		SoundBooster activity = launch();
		activity.onBackPressed();
		assertEquals(string(R.string.exit_dialog_message), shadowOf(latestAlert()).getMessage().toString());
		tap(AlertDialog.BUTTON_POSITIVE);
		assertTrue(logged("StartAppAd", "onBackPressed"));
		assertTrue(activity.isFinishing());

		// A new launch for each button, since the first two buttons finish the activity.
		activity = launch();
		activity.onBackPressed();
		tap(AlertDialog.BUTTON_NEUTRAL);
		assertOpened(activity, R.string.dev_link);
		assertTrue(activity.isFinishing());

		activity = launch();
		activity.onBackPressed();
		tap(AlertDialog.BUTTON_NEGATIVE);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Going home starts the home screen without finishing, so the activity stays alive.
		assertFalse(activity.isFinishing());
	}

	/** The app is missing: its button asks; Yes opens the store link, Not now shows an ad. */
	private void assertAsksToInstall(SoundBooster activity, int button, int link) {
		// Clicked twice because each tap closes the dialog; the second pass checks the other
		// answer.
		activity.findViewById(button).performClick();
		tap(AlertDialog.BUTTON_POSITIVE);
		assertOpened(activity, link);
		activity.findViewById(button).performClick();
		tap(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(logged("StartAppAd", "showAd sb_main"));
	}

	@Test
	public void carKeyButtonAsksToInstallUntilCarKeyIsSeen() {
		SoundBooster activity = launch();
		assertAsksToInstall(activity, R.id.btnCarKey, R.string.cross_link);

		// Once the package is installed the button is no longer added to the layout.
		packages.addPackage("com.dalbevia.carkey");
		assertNull(launch().findViewById(R.id.btnCarKey));

		// The button stays hidden after the package is removed again, so the activity keeps the
		// sighting across launches rather than checking each time.
		packages.removePackage("com.dalbevia.carkey");
		assertNull(launch().findViewById(R.id.btnCarKey));
	}

	@Test
	public void bassBoosterButtonLaunchesItOrAsksToInstall() {
		SoundBooster activity = launch();
		assertAsksToInstall(activity, R.id.btnBassBooster, R.string.bassbooster);

		ComponentName bassBooster = new ComponentName("com.dalbevia.bassbooster", "com.dalbevia.bassbooster.Main");
		packages.addActivityIfNotPresent(bassBooster);
		// A MAIN/LAUNCHER filter makes the package launchable, which turns the button from asking
		// to install into starting that activity.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(bassBooster, launcher);
		activity.findViewById(R.id.btnBassBooster).performClick();
		assertEquals(bassBooster, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void privacyMenuItemOpensThePolicy() {
		SoundBooster activity = launch();
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.item_privacy));

		shadowOf(activity).clickMenuItem(R.id.item_privacy);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());

		// Built from the started intent, as Android would create it from the menu click.
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, started).setup().get();
		ViewGroup content = privacy.findViewById(android.R.id.content);
		// The content view's first child is the ScrollView and its only child is the policy
		// TextView.
		TextView policy = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(string(R.string.privacy_policy), policy.getText().toString());
	}

	@Test
	public void gdprCountryAsksForConsentOnce() throws InterruptedException {
		// Lower case, as a SIM reports it; GdprRegion upper-cases it to "DE".
		simCountry("de");
		int[] buttons = {R.id.okBtn, R.id.cancelBtn};
		boolean[] consent = {true, false};
		for (int i = 0; i < buttons.length; i++) {
			ShadowLog.clear();
			SoundBooster activity = launch();
			// The splash and ads wait until the consent dialog is answered.
			assertFalse(logged("StartAppAd", "showSplash"));
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(buttons[i]).performClick();
			// OK gives consent true and Cancel false; both lead on to the splash and the ad load.
			assertTrue(logged("StartAppSDK", "setUserConsent pas " + consent[i]));
			assertTrue(logged("StartAppAd", "showSplash"));
			runUntil(() -> logged("StartAppAd", "loadAd"));
			assertFalse(dialog.isShowing());

			// Answered: the next launch loads the ads without asking
			ShadowLog.clear();
			// An unchanged count of shown dialogs means the relaunch asked nothing.
			int shown = ShadowDialog.getShownDialogs().size();
			launch();
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
			assertTrue(logged("StartAppAd", "showSplash"));
			// Clearing the stored answer lets the next iteration be asked again; the preferences
			// survive across launches within one test.
			activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
		}
	}

	@Test
	public void otherCountriesGiveConsentWithoutAsking() {
		// "us" is not in the GDPR set, so consent is set to true without a dialog.
		simCountry("us");
		launch();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertTrue(logged("StartAppSDK", "setUserConsent pas true"));
		assertTrue(logged("StartAppAd", "showSplash"));
	}

	@Test
	public void gdprDependsOnTheSimCountryThenTheLocale() {
		// Locale.setDefault is process-wide, so the old value is put back in finally for the other
		// tests.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			// The SIM country wins over the locale: "gb" gives true though the locale is US.
			simCountry("gb");
			assertTrue(GdprRegion.isConsentRequired(RuntimeEnvironment.getApplication()));
			Locale.setDefault(Locale.GERMANY);
			simCountry("ch");
			assertFalse(GdprRegion.isConsentRequired(RuntimeEnvironment.getApplication()));
			// An empty SIM country falls back to the locale, here Germany, so the result is true.
			simCountry("");
			assertTrue(GdprRegion.isConsentRequired(RuntimeEnvironment.getApplication()));
			// Still no SIM country, and Japan's "JP" is not in the set, so the result is false.
			Locale.setDefault(Locale.JAPAN);
			assertFalse(GdprRegion.isConsentRequired(RuntimeEnvironment.getApplication()));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
