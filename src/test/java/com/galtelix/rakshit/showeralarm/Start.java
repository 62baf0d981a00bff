package com.galtelix.rakshit.showeralarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, its host: run with {@code mvn test -Dtest=Start}. It does
 * the host's part only: launches MainActivity, answers the voice-data check and calls onInit as a
 * speech engine would, types -Dinterval minutes (default 1), presses START, lets -Dminutes
 * (default 3) of the looper's clock pass and prints the label and each line spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		activity.onInit(TextToSpeech.SUCCESS);

		// Text comes from -Dinterval, as if typed, so empty or invalid values show the refusal
		// toast.
		activity.interval.setText(System.getProperty("interval", "1"));
		activity.button.performClick();
		// Running queued work first lets the line spoken on START happen before the clock moves.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Long.getLong("minutes", 3), TimeUnit.MINUTES);

		// After a successful start this prints STOP.
		System.out.println(activity.button.getText());
		for (String line : shadowOf(activity.myTTS).getSpokenTextList()) {
			System.out.println(line);
		}
	}
}
