/*
 * A soundboard version of AudioService that turns start-command intents carrying one of eight
 * action strings into playback calls, and restarts a sound that is already playing before playing
 * again. It asks for transient, may-duck audio focus through focusHelper, using an
 * AudioFocusRequest on Android 8.0+ and the legacy stream call before that, and tracks the result
 * in the inherited audioFocus field. A receiver registered in onCreate and removed in onDestroy
 * turns the audio-becoming-noisy broadcast into a pause command.
 */
package com.mivorio.dev230101.app214462;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	/**
	 * Built once by getFocusRequest and reused, so abandonFocus hands the platform the same
	 * request object that requestFocus used.
	 */
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	final int getFlagsId() {
		return 1;
	}
	
	@Override
	final int getModeId() {
		return 2;
	}
	
	@Override
	protected final void onStartPlayback() {
	}
	
	@Override
	protected final void onPausePlayback () {
	}
	
	@Override
	protected final void onStopPlayback() {
	}
	
	@Override
	final void play (Intent intent) {
		// If a sound is already playing and the player can seek, it jumps back to 0, so pressing
		// play again restarts the sound from the beginning before the base play runs.
		if (playbackState == AudioService.PlaybackState.Playing && player != null && player.canPerform (AudioPlayer.Action.SEEK_TO)) {
			player.seekTo (0);
		}
		
		super.play (intent);
	}
	
	@Override
	final void requestFocus() {
		// AudioFocusRequest exists only from API 26, so older devices take the legacy stream-based
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Android 8.0+ --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
			if (audioFocus != AudioService.AudioFocus.GAIN && focusHelper != null) {
				if (focusHelper.requestAudioFocus (getFocusRequest())) {
					audioFocus = AudioService.AudioFocus.GAIN;
				}
			}
		}
		else {
			//Pre-Android 8.0 -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
			if (audioFocus != AudioService.AudioFocus.GAIN && focusHelper != null) {
				if (focusHelper.requestLegacyAudioFocus (AudioManager.STREAM_MUSIC)) {
					audioFocus = AudioService.AudioFocus.GAIN;
				}
			}
		}
	}

	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Android 8.0+ --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
			if (audioFocus == AudioService.AudioFocus.GAIN && focusHelper != null) {
				if (focusHelper.abandonAudioFocus (getFocusRequest())) {
					// Any value other than GAIN makes the next requestFocus ask for focus again.
					audioFocus = AudioService.AudioFocus.LOST_TRANSIENT_CAN_DUCK;
				}
			}
		}
		else {
			//Pre-Android 8.0 -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
			if (audioFocus == AudioService.AudioFocus.GAIN && focusHelper != null) {
				if (focusHelper.abandonLegacyAudioFocus()) {
					audioFocus = AudioService.AudioFocus.LOST_TRANSIENT_CAN_DUCK;
				}
			}
		}
	}
	
	// Android 8.0+ only
	@Override
	final AudioFocusRequest getFocusRequest() {
		// Built lazily, because it needs getAudioAttributes and focusHelper. With
		// setWillPauseWhenDucked(true) the system does not lower the volume itself; it reports the
		// duck to the listener.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes (getAudioAttributes())
				.setAcceptsDelayedFocusGain (true)
				.setWillPauseWhenDucked (true)
				.setOnAudioFocusChangeListener (focusHelper)
				.build();
		}
		
		return focusRequest;
	}

	@Override
	protected final void onSeekComplete () {
	}
	
	@Override
	public final String getPlayAction() {
		// The five action getters return the same literals that onStartCommand compares against,
		// so a change here must be made there too.
		return "com.mivorio.dev230101.app214462.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev230101.app214462.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.mivorio.dev230101.app214462.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev230101.app214462.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev230101.app214462.soundboard.action.REWIND";
	}
	
	//receives the audio-becoming-noisy intent and pauses audio playback
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			
			// Any action other than becoming-noisy is ignored.
			if (!action.equals (AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				return;
			}
			
			// The pause command goes straight to onStartCommand in this process rather than
			// through startService, with the IGNORE_PAUSE_IF_STOPPED extra set to true.
			final Intent serviceIntent = new Intent (getPauseAction(), null, context, AudioService.class);
			serviceIntent.putExtra ("com.mivorio.dev230101.app214462.extra.IGNORE_PAUSE_IF_STOPPED", true);
			onStartCommand (serviceIntent, 0, 0);
		}
	};
	
	@Override
	public IBinder onBind (Intent intent) {
		// Local binding hands callers this service instance wrapped in a LocalBinder.
		return new LocalBinder<SoundboardService>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//register a broadcast receiver to pause when audio becomes noisy
		try {
			// It is registered on the application context, so onDestroy must unregister on that
			// same context. Failures are swallowed, and the service then runs without noisy
			// handling.
			this.getApplicationContext().registerReceiver (noisyReceiver, new IntentFilter (AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ex) {
			// ignored
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//unregister the audio-becoming-noisy receiver
		try {
			// Unregistering a receiver that never registered throws IllegalArgumentException,
			// which this catch absorbs.
			this.getApplicationContext().unregisterReceiver (noisyReceiver);
		} catch (Exception ex) {
			// ignored
		}
	}
	
	@Override
	public void onPrepared (MediaPlayer mp) {
		// Playback state is set before the notification, which reads, for example, "Title (playing
		// text)", and beginPlayback runs last.
		setPlaybackState (AudioService.PlaybackState.Playing);
		updateNotification (getTitle() + " (" + getString (R.string.audio_notification_playing) + ")");
		beginPlayback();
	}
	
	@Override
	protected final void onMessage (final String message) {
		// do nothing
	}
	
	@Override
	protected final void onTrackInfo (final String artistName, final long trackId) {
		// do nothing
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A null intent and any unknown action fall through with no playback call.
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev230101.app214462.soundboard.action.PLAY".equals (action)) {
				play (intent);
			}
			else if ("com.mivorio.dev230101.app214462.soundboard.action.PAUSE".equals (action)) {
				pause (true);
			}
			else if ("com.mivorio.dev230101.app214462.soundboard.action.SKIP".equals (action)) {
				skip();
			}
			else if ("com.mivorio.dev230101.app214462.soundboard.action.STOP".equals (action)) {
				stop();
			}
			else if ("com.mivorio.dev230101.app214462.soundboard.action.REWIND".equals (action)) {
				rewind();
			}
			else if ("com.mivorio.dev230101.app214462.soundboard.action.URL".equals (action)) {
				playUrl (intent);
			}
			else if ("com.mivorio.dev230101.app214462.soundboard.action.PAUSE_IF_PLAYING".equals (action)) {
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev230101.app214462.soundboard.action.PLAY_IF_PAUSED".equals (action)) {
				playIfPaused (intent);
			}
		}
		
		// If the process is killed, the system does not recreate the service until a new start
		// command arrives.
		return START_NOT_STICKY;
	}
}
