/*
 * Plays the detector's alert effects, device vibration and a bundled sound clip, using static
 * state shared by the whole app. init must run first. It stores the application context once, then
 * fetches the vibrator service and creates a MediaPlayer for R.raw.sound, and each step has its
 * own flag so repeat calls do nothing. ring rebuilds the player if an earlier playback released
 * it. stopAll cancels vibration, releases the player and clears both flags, so the next init
 * builds them again.
 */
package detector.bitmaster.dp.ua.metaldetector2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class CallEffect {

	private static Vibrator vibrator;
	private static MediaPlayer mediaPlayer;
	/**
	 * Each flag records that its resource has been set up; the stop methods clear the vibrate and
	 * sound flags so the matching init step runs again.
	 */
	private static boolean initedVibrate = false, initedSound = false, initContext = false;
	private static Context context;

	private static Context getContext() {
		return context;
	}

	private static void setContext(Context context) {
		CallEffect.context = context;
		setInitContext(true);
	}

	private static boolean getInitSound() {
		return initedSound;
	}

	private static void setInitSound(boolean init) {
		initedSound = init;
	}

	private static boolean getInitVibrate() {
		return initedVibrate;
	}

	private static void setInitVibrate(boolean init) {
		initedVibrate = init;
	}

	private static boolean getInitContext() {
		return initContext;
	}

	private static void setInitContext(boolean init) {
		initContext = init;
	}

	private static Vibrator getVibratorService() {
		return vibrator;
	}

	private static void setVibrator(Vibrator vibrator) {
		CallEffect.vibrator = vibrator;
	}

	private static void initVibrate() {
		if (false == getInitVibrate()) {
			setInitVibrate(true);
			setVibrator((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE));
		}
	}

	/**
	 * Needs init to have run, since the vibrator field is only filled by initVibrate.
	 */
	public static void vibrate(long milliseconds) {
		getVibratorService().vibrate(milliseconds);
	}

	private static void initSoundNotification() {
		if (false == getInitSound()) {
			setInitSound(true);
			setMediaPlayer(R.raw.sound);
		}
	}

	public static void init(Context context) {
		if (false == getInitContext()) {
			setContext(context.getApplicationContext());
		}
		initVibrate();
		initSoundNotification();
	}

	private static void setMediaPlayer(int soundID) {
		mediaPlayer = MediaPlayer.create(getContext(), soundID);
		setInitSound(true);
	}

	private static MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public static void ring(float level) {
		initSoundNotification();
		MediaPlayer mediaPlayer = getMediaPlayer();
		// setVolume takes a 0.0 to 1.0 scale per channel, so a level of 0.5 plays both channels at
		// half volume.
		mediaPlayer.setVolume(level, level);
		// the player is released after each playback and recreated on the next ring
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopMediaPlayer();
			}
		});
		mediaPlayer.start();
	}

	private static void stopVibrate() {
		if (getInitVibrate()) {
			getVibratorService().cancel();
			setInitVibrate(false);
		}
	}

	private static void stopMediaPlayer() {
		if (getInitSound()) {
			getMediaPlayer().release();
			setInitSound(false);
		}
	}

	public static void stopAll() {
		stopVibrate();
		stopMediaPlayer();
	}

}
