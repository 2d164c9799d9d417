/*
 * Counts down a fixed duration on a TextView, rewriting it as minutes and seconds about once per
 * interval and passing a result code to a listener when time runs out. start() fixes the end time
 * against the elapsed-realtime clock and posts a what-1 message; the handler callback recomputes
 * the time left on each message and posts the next one, so this message chain is the only timer.
 * stop() and the static handlerStopped flag both break the chain, and configure() and
 * setListener() must run before start() to affect that run.
 */
package com.valderix.fro.user.homePage;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import com.valderix.fro.util.Logger;

public class TextCountDown {
    private long interval;
    private long endTime;
    /**
     * Static, so setting it true halts every instance's callback at its next message and also
     * suppresses every listener call in onFinish.
     */
    public static boolean handlerStopped = false;
    private long duration;
    private String tag = TextCountDown.class.getSimpleName();
    private boolean running = false;
    private Handler handler;
    private Handler.Callback callback=new Handler.Callback() {
        @Override
        public boolean handleMessage(Message aMessage) {
            synchronized (TextCountDown.this) {
                if (!running || handlerStopped) {
                    Logger.logStatus(tag, "isStopHandlerStatus===" + Boolean.valueOf(handlerStopped).hashCode());
                    return false;
                }else {
                    // Measured against endTime on each message rather than decremented, so late
                    // messages never make the display drift.
                    final long millisLeft = endTime - SystemClock.elapsedRealtime();

                    Logger.log(tag, "millisLeft===" + millisLeft);

                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < interval) {
                        // no tick, just delay until done
                        handler.sendMessageDelayed(handler.obtainMessage(1),
                                millisLeft);
                    } else {
                        final long lastTickStart = SystemClock.elapsedRealtime();

                        showRemaining(millisLeft);

                        // take into account user's onTick taking time to
                        // execute

                        long delay = lastTickStart + interval - SystemClock.elapsedRealtime();

                        // If the tick ran longer than one interval, whole intervals are skipped
                        // until the delay is non-negative; e.g. interval 1000 and a 2300 ms
                        // overrun give -1300, then -300, then 700.
                        while (delay<0)
                            delay+=interval;

                        handler.sendMessageDelayed(handler.obtainMessage(1),
                                delay);
                    }
                    return false;
                }
            }
        }
    };
    private OnFinishListener listener;
    private int resultCode;

    public TextCountDown(long duration, long interval, TextView textView) {
        this.duration=duration;
        this.interval=interval;
        this.textView=textView;

    }

    private TextView textView;
    private void showRemaining(long aSecond) {
        // Whole seconds, truncated: 125400 ms gives 2 minutes and 5 seconds, shown as "2 m 5 s";
        // under a minute only the seconds part appears.
        long second=aSecond/1000;
        int minute = (int) (second / 60);
        int seconds = (int) (second - minute * 60);
        StringBuilder builder=new StringBuilder();

        if (textView!=null) {
            if (minute > 0) {
                builder.append(minute).append(" m ");
            }
            builder.append(seconds).append(" s");
            textView.setText(builder.toString());
        }
    }

    private void onFinish() {
        if (textView!=null) {
            textView.setText("0s");
        }
        stop();
        // The listener hears only about a countdown that ran out; calling stop() alone never
        // reaches it.
        if (!handlerStopped&&listener!=null)listener.onFinished(resultCode);
    }

    public final synchronized TextCountDown start() {
        running = true;
        // A non-positive duration finishes at once, without creating the handler or posting any
        // message.
        if (duration <= 0) {
            onFinish();
            return this;
        }
        endTime = SystemClock.elapsedRealtime() + duration;
        // Created lazily on the first start(); this constructor binds the handler to the calling
        // thread's Looper, so start() must run on a thread that has one.
        if (handler == null) {
            handler = new Handler(callback);
        }
        handler.sendMessage(handler.obtainMessage(1));
        return this;
    }

    public void configure(long duration, long interval, int codeNumber) {
        this.duration=duration;
        this.interval=interval;
        this.resultCode=codeNumber;
    }

    public void setListener(OnFinishListener listener) {
        this.listener=listener;
    }

    public final synchronized void stop() {
        running=false;
        if (handler!=null) handler.removeMessages(1);
    }

    public interface OnFinishListener {
        void onFinished(int aResultCode);
    }

}
