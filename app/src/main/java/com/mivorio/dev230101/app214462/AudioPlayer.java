/*
 * Mirrors MediaPlayer's state machine in the state field. Each wrapper method sets the state
 * MediaPlayer enters after the call, and the listener callbacks set PREPARED, COMPLETED or ERROR
 * before passing the event on, so the service already sees the new state. canPerform reads only
 * that field, so it matches the real player only while every call goes through this class.
 */
package com.mivorio.dev230101.app214462;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * A MediaPlayer together with the state it is in, so that callers can ask whether MediaPlayer's
 * state machine allows a call before making it. The player's callbacks go on to the service.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    enum Action { SET_DATA_SOURCE, PREPARE, START, PAUSE, SEEK_TO, GET_POSITION }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    /**
     * Package-visible, and written by the MediaPlayer callbacks as well as by the wrapper methods.
     */
    State state = State.IDLE;

    AudioPlayer(AudioService service) {
        this.service = service;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        // Audio attributes exist from Lollipop on; older versions select the music stream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /** True when MediaPlayer accepts the action in the current state. */
    boolean canPerform(Action action) {
        // ERROR and END allow no action at all: after an error only reset brings the player back
        // to IDLE, and nothing can follow release.
        switch (action) {
            case SET_DATA_SOURCE:
                return state == State.IDLE;
            case PREPARE:
                return state == State.INITIALIZED || state == State.STOPPED;
            case START:
                // COMPLETED is allowed, so a finished clip can be started again.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            case SEEK_TO:
            case GET_POSITION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            default:
                return false;
        }
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        // Set only after setDataSource returns, so a call that throws leaves the state as it was.
        state = State.INITIALIZED;
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        // PREPARING is set before the call, and onPrepared later moves it to PREPARED.
        state = State.PREPARING;
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
        state = State.STARTED;
    }

    void pause() {
        mediaPlayer.pause();
        state = State.PAUSED;
    }

    /**
     * Seeking keeps the current state; its end arrives through onSeekComplete.
     */
    void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Returns the player to IDLE from ERROR or any other state before release, so a new data
     * source can be set.
     */
    void reset() {
        mediaPlayer.reset();
        state = State.IDLE;
    }

    void release() {
        mediaPlayer.release();
        state = State.END;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = State.PREPARED;
        service.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.COMPLETED;
        service.onPlayerCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.ERROR;
        service.onPlayerError();
        // Handled: MediaPlayer does not call onCompletion after this.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        service.onPlayerSeekComplete();
    }
}
