/*
 * Speaks the current time aloud every few minutes, at an interval the user types in whole minutes,
 * while a chronometer shows how long the session has run. The button's label is the running state:
 * START starts the chronometer, takes a wake lock and runs a CountDownTimer whose ticks call
 * speakout, and STOP undoes each of these. Speech is set up in steps: onCreate launches the voice
 * data check, onActivityResult creates myTTS, and onInit picks the engine and language.
 */
package com.galtelix.rakshit.showeralarm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener,
		TextToSpeech.OnInitListener {

	Context context = this;
	TextToSpeech t1;
	Button button;
	Message msg;
	EditText interval;
	Long max_time = Long.MAX_VALUE;
	private static final int STOP = 0;
	AudioManager audioManager;
	CountDownTimer t;
	PowerManager.WakeLock wakeLock;
	/**
	 * Engine packages checked with isPackageInstalled in onInit and in the install dialog.
	 */
	String googleTtsPackage = "com.google.android.tts";
	String picoPackage = "com.svox.pico";
	public TextToSpeech myTTS, tts;
	long firstTime = 0l;
	float pitch = 1.0f;

	long interval_time = 5 * 1000;

	public int MY_DATA_CHECK_CODE = 0;

	private Chronometer chronometer;
	AdView adView;
	public AdRequest adRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		try {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

			// Replace with your tracker ID
			Tracker tracker = analytics.newTracker("UA-00000000-0");
			tracker.setScreenName("Main Screen");
			tracker.enableAdvertisingIdCollection(true);

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("App Started").setAction("click")
					.setLabel("Launched").build());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}

		// Ad Banner Setup
		adView = (AdView) findViewById(R.id.adView2);
		adRequest = new AdRequest.Builder()
				.addTestDevice("TEST_DEVICE_ID").build();
		adView.loadAd(adRequest);

		// This will Keep phone Alive
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		interval = (EditText) findViewById(R.id.interval);
		interval.setGravity(Gravity.CENTER_HORIZONTAL);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		chronometer.setTextSize(25f);
		button = (Button) findViewById(R.id.start);

		// TTS
		Intent checkTTSIntent = new Intent();

		// The result comes back to onActivityResult under MY_DATA_CHECK_CODE, and only a pass
		// there creates myTTS.
		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);

		// The label set in each branch decides what the next press does and tells speakout whether
		// a session is running.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Takes only whole minutes from 1 up to nine digits, which Integer.valueOf below
				// always reads.
				if (!interval.getText().toString().matches("0*[1-9][0-9]{0,8}")) {

					Toast.makeText(context, "Please Enter Valid Entries", Toast.LENGTH_SHORT)
							.show();

				} else {
					// Only the labels START and STOP, in any case, lead anywhere; any other label
					// makes the press do nothing.
					if (button.getText().toString()
							.equalsIgnoreCase("START")) {

						button.setText("STOP");
						try {
							GoogleAnalytics analytics = GoogleAnalytics
									.getInstance(context);

							// Replace with your tracker ID
							Tracker tracker = analytics
									.newTracker("UA-00000000-0");
							tracker.setScreenName("Start Button");
							tracker.enableAdvertisingIdCollection(true);

							tracker.send(new HitBuilders.EventBuilder()
									.setCategory("Start Button")
									.setAction("click").setLabel("submit").build());
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"Error" + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
						chronometer.setBase(SystemClock.elapsedRealtime());
						chronometer.start();
						interval.setEnabled(false);

						PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
						// Each START acquires a fresh lock; STOP or onDestroy releases it.
						wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
								"Music");
						wakeLock.acquire();

						// Minutes are turned into milliseconds in long arithmetic because 60L
						// widens the product, so an entry of 5 gives 5 × 60 × 1000 = 300000 ms
						// between ticks.
						t = new CountDownTimer(max_time, Integer
								.valueOf(interval.getText().toString()) * 60L * 1000) {

							public void onTick(long millisUntilFinished) {

								speakout();

								Log.d("test", "Timer tick");
							}

							// start() runs this same timer again from its full length, so only
							// cancel() in STOP or onDestroy ends it.
							public void onFinish() {
								Log.d("test", "Timer last tick");
								start();
							}
						}.start();

					} else if (button.getText().toString()
							.equalsIgnoreCase("STOP")) {
						button.setText("START");
						// The label reads STOP only after the START branch has run, so t and
						// wakeLock are set by then.
						t.cancel();
						wakeLock.release();
						chronometer.stop();
						interval.setEnabled(true);
					}
				}
			}

		});

	}

	private void speakout() {

		// Ticks that arrive once the label reads START again speak nothing.
		if(button.getText().toString()
				.equalsIgnoreCase("STOP")){
			
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Transient focus asks other audio on the music stream to pause or duck while the time
			// is spoken.
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			Date dt = new Date();
			// Hours are local and run 0 to 23, so at 14:05 the text is "Current Time is 14 Hours
			// and 5 minutes".
			String toSpeak = "Current Time is " + dt.getHours() + " Hours and "
					+ dt.getMinutes() + " minutes";

			Toast.makeText(getApplicationContext(), toSpeak, Toast.LENGTH_SHORT).show();

			// myTTS stays null until the voice data check passes; until then the time is only
			// toasted.
			if (myTTS != null) {
				myTTS.setPitch(pitch);
				// QUEUE_FLUSH drops any utterance still queued, so each tick replaces speech
				// rather than stacking it.
				myTTS.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
			}

			// Focus is handed back after a fixed 3000 ms, whether or not the speech has ended.
			Handler handler_pause = new Handler();
			handler_pause.postDelayed(new Runnable() {
				@Override
				public void run() {
					audioManager.abandonAudioFocus(null);

				}
			}, 3000);
		}
	}

	@Override
	public void onPause() {
		if (t1 != null) {
			t1.stop();
			t1.shutdown();
		}
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// These checks cover a destroy that comes before any START, when t and wakeLock are still
		// null; isHeld skips a lock that STOP already released.
		if (t != null) {
			t.cancel();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (myTTS != null) {
			myTTS.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == MY_DATA_CHECK_CODE) {

			// On a pass, the new engine reports back through onInit; on any other result, the
			// system's voice data installer opens and myTTS stays null.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				myTTS = new TextToSpeech(MainActivity.this, MainActivity.this);
			} else {
				Intent installTTSIntent = new Intent();
				installTTSIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installTTSIntent);
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onInit(int status) {

		// Unless init failed, Google's engine is used when it is installed; otherwise a dialog
		// offers to install it.
		if (status != TextToSpeech.ERROR) {

			if (!isPackageInstalled(getPackageManager(), googleTtsPackage)) {

				// Install Google TTS dialog
				confirmDialog();
			} else {
				myTTS.setEngineByPackageName(googleTtsPackage);
			}

		}

		if (status == TextToSpeech.SUCCESS) {

			// Availability is checked for US English, but the language then set is the device's
			// default locale.
			if (myTTS.isLanguageAvailable(Locale.US) >= TextToSpeech.LANG_AVAILABLE) {

				myTTS.setLanguage(Locale.getDefault());

			}

		} else if (status == TextToSpeech.ERROR) {
			Toast.makeText(this, "Sorry! Text To Speech failed...",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * "Yes" opens Google's engine in the Play Store; "No, later" switches to the Pico engine only
	 * when that package is installed, and otherwise keeps the current engine.
	 */
	private void confirmDialog() {
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle("Install recommeded speech engine?");
		d.setMessage("Your device isn't using the recommended speech engine. Do you wish to install it?(don't forget to restart the application to take effect of new engine)");

		d.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Open Google TTS in Play Store
						Intent installVoice = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ googleTtsPackage));
						startActivity(installVoice);
					}
				});

		d.setNegativeButton("No, later",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// User may have installed Pico before
						if (isPackageInstalled(context.getPackageManager(),
								picoPackage)) {
							myTTS.setEngineByPackageName(picoPackage);
						}
					}
				});

		d.show();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which turns found to
	 * false; if the call returns, found stays true.
	 */
	public static boolean isPackageInstalled(PackageManager pm,
			String packageName) {
		boolean found = true;
		try {
			pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}

}
