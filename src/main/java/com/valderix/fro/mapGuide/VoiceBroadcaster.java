/*
 * Queues text and speaks it one item at a time through a speech synthesizer, holding transient,
 * duckable audio focus while it speaks. One shared instance is created lazily by getInstance, and
 * its constructor sets up the speech SDK, the synthesizer, the AudioManager and the voice
 * parameters. Callers append text with enqueue and start speech with playNext. The synthesizer
 * reports back to this same object, whose onCompleted clears the speaking flag and gives up focus.
 * release stops and destroys the synthesizer and clears the shared instance, so the next
 * getInstance builds a new one.
 */
package com.valderix.fro.mapGuide;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.util.LinkedList;

public class VoiceBroadcaster implements AudioManager.OnAudioFocusChangeListener, SynthesizerListener {

	/**
	 * Shared instance; release sets it back to null so a later getInstance constructs a fresh
	 * broadcaster.
	 */
	private static VoiceBroadcaster instance;
	Context context = null;

	private SpeechSynthesizer synthesizer;
	private boolean speaking = false;
	private AudioManager audioManager = null;
	/**
	 * First-in first-out store of texts waiting to be spoken: enqueue appends at the tail and
	 * playNext takes from the head.
	 */
	private LinkedList<String> pendingQueue = new LinkedList<>();


	private VoiceBroadcaster(Context context) {
		this.context = context;
		// The speech utility is set up before the synthesizer is created from the same context.
		SpeechUtility.createUtility(this.context, "appid=YOUR_APP_ID");
		synthesizer = SpeechSynthesizer.createSynthesizer(context, null);

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		configure();
	}

	/**
	 * Not synchronized. Only the context passed on the first call is kept; contexts passed on
	 * later calls are ignored until release.
	 */
	public static VoiceBroadcaster getInstance(Context context) {
		if (instance == null) {
			instance = new VoiceBroadcaster(context);
		}
		return instance;
	}

	/**
	 * Null or blank text is dropped, and so is text for which focus is refused. Because playNext
	 * has already removed that text from the queue, a refusal loses it.
	 */
	private void speak(String text) {
		if (text == null || text.trim().length() <= 0) {
			return;
		}
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				!= AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return;
		}
		synthesizer.startSpeaking(text, this);
		speaking = true;
	}

	private void configure() {
		// voice_name，发音人
		// speed，合成语速
		// volume，合成音量
		// pitch，合成的语调

		synthesizer.setParameter("voice_name", "xiaoyan");
		synthesizer.setParameter("speed", "55");
		synthesizer.setParameter("volume", "tts_volume");
		synthesizer.setParameter("pitch", "tts_pitch");
		// The synthesizer is told not to take focus itself, so focus is requested only in speak
		// and abandoned only in onCompleted.
		synthesizer.setParameter("request_audio_focus", "false");
		synthesizer.setParameter("voice_name","vixy");
	}

	/**
	 * Speaks at most one queued item per call and does nothing when the queue is empty. For
	 * example, with two items queued, one call starts the first and leaves one waiting.
	 */
	public void playNext() {

		if (pendingQueue.size() > 0) {
			speak(pendingQueue.removeFirst());
		}

	}

	public void enqueue(String content) {
		pendingQueue.addLast(content);
	}

	public void stop() {
		if (synthesizer != null) {
			synthesizer.stopSpeaking();
		}
		speaking = false;
	}

	/**
	 * Stops speech, then destroys the synthesizer. The shared reference is cleared only when it
	 * still points at this object.
	 */
	public void release() {
		stop();
		if (synthesizer != null) {
			synthesizer.destroy();
		}
		if (instance == this) {
			instance = null;
		}
	}

	public boolean isSpeaking() {
		return speaking;
	}

	@Override
    public void onAudioFocusChange(int focusChange) {

    }

	@Override
    public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {

    }

	/**
	 * Clears the speaking flag and hands back the focus that speak requested.
	 */
	@Override
    public void onCompleted(SpeechError error) {
		speaking = false;
		if (audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
		if (error != null) {
			playNext();
		}
    }

	@Override
    public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {

    }

	@Override
    public void onSpeakBegin() {
		speaking = true;

    }

	@Override
    public void onSpeakPaused() {
		speaking = false;

    }

	@Override
    public void onSpeakProgress(int arg0, int arg1, int arg2) {

    }

	@Override
    public void onSpeakResumed() {

    }

}
