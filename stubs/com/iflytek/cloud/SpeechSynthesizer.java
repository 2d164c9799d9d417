// Stand-in for iFlytek's SpeechSynthesizer (not served): a speech device whose speaking finishes at once, on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechSynthesizer {
    private final HashMap<String, String> params = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean speaking;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.handler.post(() -> listener.onInit(0));
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /** Speaking takes no time: begin and completion are posted to the main looper. */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        speaking = true;
        handler.post(() -> {
            if (!speaking) return;
            listener.onSpeakBegin();
            speaking = false;
            listener.onCompleted(null);
        });
        return 0;
    }

    public void stopSpeaking() {
        speaking = false;
    }

    public boolean destroy() {
        speaking = false;
        handler.removeCallbacksAndMessages(null);
        return true;
    }
}
