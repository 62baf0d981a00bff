/*
 * Exercises MainActivity under Robolectric by driving the main looper's paused clock. Each test
 * launches the activity and answers its text-to-speech voice-data check. It then reports engine
 * init, clicks the button and advances the looper to see what was spoken, toasted, held or shown.
 * All helpers and tests share one main-looper shadow, so timed assertions depend on advancing the
 * clock step by step.
 */
package com.galtelix.rakshit.showeralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Work posted to the main looper runs only when a test calls idle (due now) or idleFor (moves
	 * the fake clock), so every timed tick here is test-driven.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	/**
	 * Asserts the first activity started for result is the voice-data check, then feeds the given
	 * code back as its result; a pass code makes the activity create its engine, a fail code makes
	 * it ask to install data.
	 */
	private MainActivity launch(int voiceDataResult) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		shadowOf(activity).receiveResult(check.intent, voiceDataResult, null);
		return activity;
	}

	/**
	 * Calls onInit by hand, as the speech engine would once ready.
	 */
	private MainActivity ready() {
		MainActivity activity = launch(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		activity.onInit(TextToSpeech.SUCCESS);
		return activity;
	}

	/**
	 * Texts handed to speak on the activity's engine, in call order.
	 */
	private List<String> spoken(MainActivity activity) {
		return shadowOf(activity.myTTS).getSpokenTextList();
	}

	/**
	 * Rebuilds the expected announcement from the wall clock; the minute can change between click
	 * and speech, so callers accept the value taken before or after.
	 */
	private static String now() {
		Date dt = new Date();
		return "Current Time is " + dt.getHours() + " Hours and " + dt.getMinutes() + " minutes";
	}

	/**
	 * Registers a bare package with the shadow package manager so a lookup of that name finds it
	 * installed.
	 */
	private static void install(Context context, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void launchShowsStartAndKeepsTheScreenOn() {
		MainActivity activity = launch(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);

		assertTrue(activity.getApplication() instanceof Analytics);
		assertEquals("START", activity.button.getText().toString());
		assertTrue(activity.interval.isEnabled());
		// Bit test of the window flags; other flags may be set as well.
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void startSpeaksTheTimeAtOnceAndEveryInterval() {
		MainActivity activity = ready();
		activity.interval.setText("2");
		String before = now();
		activity.button.performClick();
		looper.idle();
		String line = spoken(activity).get(0);

		assertTrue(line, line.equals(before) || line.equals(now()));
		assertEquals(line, ShadowToast.getTextOfLatestToast());
		assertEquals("STOP", activity.button.getText().toString());
		// While running, the field is locked and a wake lock is held.
		assertTrue(!activity.interval.isEnabled() && ShadowPowerManager.getLatestWakeLock().isHeld());

		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
		// Seeds the last-abandoned listener with a marker so its change to null shows when focus
		// is abandoned: still the marker at 2999 ms, null at 3000 ms.
		AudioManager.OnAudioFocusChangeListener held = focusChange -> {};
		ReflectionHelpers.setField(audio, "lastAbandonedAudioFocusListener", held);
		looper.idleFor(2999, TimeUnit.MILLISECONDS);
		assertEquals(held, audio.getLastAbandonedAudioFocusListener());
		looper.idleFor(1, TimeUnit.MILLISECONDS);
		assertNull(audio.getLastAbandonedAudioFocusListener());

		// Speech came at 0 s and the clock is at 3 s; with a 2-minute interval, 3+116 = 119 s
		// gives no second line, 120 s gives it, and 240 s gives the third.
		looper.idleFor(116, TimeUnit.SECONDS);
		assertEquals(1, spoken(activity).size());
		looper.idleFor(1, TimeUnit.SECONDS);
		assertEquals(2, spoken(activity).size());
		looper.idleFor(2, TimeUnit.MINUTES);
		assertEquals(3, spoken(activity).size());

		// No voice-data answer is given here, yet a click still toasts the time.
		MainActivity unchecked = Robolectric.buildActivity(MainActivity.class).setup().get();
		unchecked.interval.setText("35792");
		unchecked.button.performClick();
		// 35792 × 60000 = 2,147,520,000 ms, just above the int maximum 2,147,483,647, so this
		// checks the interval reaches the timer as a full long.
		assertEquals(35792 * 60000L, (long) ReflectionHelpers.getField(unchecked.t, "mCountdownInterval"));
		looper.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Current Time is "));
	}

	@Test
	public void emptyZeroOrTooLongIntervalIsRefused() {
		MainActivity activity = ready();
		// Empty, zero in two spellings and a ten-digit value must each be refused.
		for (String entry : new String[] { "", "0", "00", "1000000000" }) {
			activity.interval.setText(entry);
			activity.button.performClick();

			assertEquals("Please Enter Valid Entries", ShadowToast.getTextOfLatestToast());
			assertEquals("START", activity.button.getText().toString());
			// Idling lets any wrongly posted announcement reach the spoken list before it is
			// checked.
			looper.idle();
			assertTrue(activity.interval.isEnabled() && spoken(activity).isEmpty());
		}
	}

	@Test
	public void stopOrLeavingEndsTheAnnouncements() {
		MainActivity activity = ready();
		activity.interval.setText("1");
		activity.button.performClick();
		looper.idle();
		// The second click stops; five idle minutes then prove no tick is left scheduled.
		activity.button.performClick();
		looper.idleFor(5, TimeUnit.MINUTES);

		assertEquals("START", activity.button.getText().toString());
		assertTrue(activity.interval.isEnabled());
		assertEquals(1, spoken(activity).size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// A running activity that is paused, stopped and destroyed must release its wake lock too.
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		left.get().interval.setText("1");
		left.get().button.performClick();
		left.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void voiceDataCheckMakesTheEngineOrAsksToInstallData() {
		MainActivity passed = launch(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		assertTrue(passed.myTTS != null && passed.myTTS == ShadowTextToSpeech.getLastTextToSpeechInstance());

		MainActivity failed = launch(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		assertNull(failed.myTTS);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
				shadowOf(failed).getNextStartedActivity().getAction());
	}

	@Test
	public void missingGoogleEngineIsRecommended() {
		MainActivity activity = ready();
		// With neither engine installed, init shows a dialog whose positive button opens the store
		// page of the Google engine.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		looper.idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts",
				store.getDataString());

		install(activity, activity.picoPackage);
		activity = ready();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		looper.idle();
		// mRequestedEngine is the framework's private field, read by reflection to see which
		// engine was asked for.
		assertEquals(activity.picoPackage, ReflectionHelpers.getField(activity.myTTS, "mRequestedEngine"));

		install(activity, activity.googleTtsPackage);
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity = ready();
		// An unchanged count of shown dialogs proves no recommendation appears once the Google
		// engine is installed.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.googleTtsPackage, ReflectionHelpers.getField(activity.myTTS, "mRequestedEngine"));
	}

	@Test
	public void speechFailureIsToasted() {
		launch(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS).onInit(TextToSpeech.ERROR);

		assertEquals("Sorry! Text To Speech failed...", ShadowToast.getTextOfLatestToast());
	}
}
