/*
 * Wraps AudioManager's focus calls so each returns a boolean, true only on
 * AUDIOFOCUS_REQUEST_GRANTED, and turns focus changes into writes to the service's audioFocus and
 * resumeOnFocusGain fields plus pause or play calls. A transient loss sets resumeOnFocusGain only
 * when the service was playing, and the next gain clears it before resuming, so one loss leads to
 * at most one resume.
 */
package com.mivorio.dev230101.app214462;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for focus on behalf of a service and tells the service when focus changes:
 * a loss pauses, a transient loss pauses until the gain comes back and then playback resumes.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    // Android 8.0+ only
    boolean requestAudioFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestLegacyAudioFocus(int streamType) {
        // Registers this object as the listener, so abandonLegacyAudioFocus must pass the same
        // object to drop the request.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // Android 8.0+ only
    boolean abandonAudioFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonLegacyAudioFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes not listed here leave the service untouched.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.audioFocus = AudioService.AudioFocus.GAIN;
                if (service.resumeOnFocusGain) {
                    service.resumeOnFocusGain = false;
                    service.playIfPaused(new Intent(service.getPlayAction()));
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.audioFocus = AudioService.AudioFocus.LOST;
                service.pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // There is no ducking: a can-duck loss pauses just like a plain transient loss, and
            // only the recorded focus differs.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.audioFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        ? AudioService.AudioFocus.LOST_TRANSIENT : AudioService.AudioFocus.LOST_TRANSIENT_CAN_DUCK;
                // A clip that was already paused stays paused on the next gain, since the flag is
                // left unset.
                if (service.isPlaying()) {
                    service.pause(false);
                    service.resumeOnFocusGain = true;
                }
                break;
        }
    }
}
