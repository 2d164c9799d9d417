/*
 * Runs the waiting screen shown after a user asks for a courier: a five-second cancel countdown,
 * then submission of the order with its pictures, then a progress ring that fills over about 70
 * one-second ticks while a looping video plays. One Runnable posted on a main-thread Handler
 * drives the screen, and startTimer, stopTimer and startCountdown share the progress,
 * showingCountdown and timerRunning flags. Progress is rebuilt from startTime on each resume, so
 * time spent paused still counts. submitOrder compresses the pictures on an AsyncTask whose
 * callback posts the order, and a successful post lets checkOrder ask on each resume whether a
 * courier accepted. Acceptance opens the order detail screen, while a failed post freezes the ring
 * full and offers cancel or recall.
 */
package com.valderix.fro.user.request;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.user.orderDetail.UserOrderMain;
import com.valderix.fro.user.request.utils.ProgressRoundView;
import com.valderix.fro.user.request.utils.UserCallReceivedDialog;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class UserRequestCall extends BaseFragment implements WebUtil.ResultListener{
    private final static String TAG = UserRequestCall.class.getSimpleName();

    /**
     * Host activity used to pop this fragment. It is cast from getActivity() in onCreate, so the
     * activity must implement ContentHost or the cast throws.
     */
    private ContentHost container;

    private ExpressAddressInfo addressInfo;
    private int methodId;
    private String postage;
    private String discountMoney;
    private int discountId;
    private String valueOfGoods;
    private int needSecond;
    /**
     * isNight and isPeak are passed through unchanged as the isNight and isPeak request
     * parameters.
     */
    private int isNight;
    private int isPeak;
    private ArrayList<String> picturePaths;
    private String addNote;
    /**
     * Kept as the string "1" or "0", as newInstance stores it, because it goes straight into the
     * request map.
     */
    private String signByOther;

    private View rootView;
    private VideoView videoView;
    private ImageView cacheImageView;
    private ProgressRoundView progressView;
    private TextView startInfoView, endInfoView, countdownView, intervalView;
    private View cancelByTimeBtn;
    private View recallLayout;

    private Handler handler;
    private Vibrator vibrator;
    private PictureSaveTask pictureTask;

    /**
     * Count of one-second ticks since the countdown began. Ticks 0 to 4 are the cancel countdown
     * and tick 5 submits the order. noProgress marks a failed submit, and startTimer then refuses
     * to restart.
     */
    private int progress;
    private final int noProgress = -1;
    private int maxProgress = 70;
    /**
     * Counts ticks only after the countdown ends, and every 8th tick shows the interval message.
     * It is not reset by startCountdown, so a recall continues the same count.
     */
    private int intervalIndex = 0;

    private boolean orderChecked;
    /**
     * timerStarted is set once, on the first startTimer call, so that only the first resume runs
     * startCountdown. timerRunning guards against posting the tick twice. showingCountdown is true
     * from startCountdown until the tick that submits.
     */
    private boolean timerStarted, timerRunning, showingCountdown;
    private long startTime;
    /**
     * Cleared by stopTimer and startCountdown, so the next tick calls videoView.start() again
     * after setVideoPath has reloaded the player.
     */
    private boolean videoStarted;

    /**
     * One tick per second. The cancel-countdown text is updated while progress is below 5, the
     * order is submitted at 5, and the timer stops at maxProgress. Example: the ticks at progress
     * 0 to 4 show 5s, 4s, 3s, 2s and 1s, and the tick at 5 hides the cancel button and calls
     * submitOrder. Ticks 6 to 13 then raise intervalIndex to 1 to 8, so the message first appears
     * at progress 13.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            long executeTime = System.currentTimeMillis();
            // stopTimer may run after this tick is already dequeued, so the flag is checked before
            // touching any view.
            if(!timerRunning) {
                return;
            }

            if(!videoStarted) {// just start
                videoStarted = true;
                videoView.start();
            }

            Logger.info(TAG, "progress===" + progress + "; max====" + maxProgress);

            // ProgressView Count
            Logger.info(TAG, "intervalIndex===" + intervalIndex);
            if(showingCountdown) {
                if(progress < 5) {
                    countdownView.setText((5 - progress) + "s");
                } else {
                    cancelByTimeBtn.setVisibility(View.GONE);
                    submitOrder();
                    showingCountdown = false;
                }
            } else {
                intervalIndex++;
            }
            Logger.info(TAG, "intervalIndex===" + intervalIndex);

            // Show Interval Message
            if(intervalIndex > 0 && intervalIndex % 8 == 0) {
                intervalView.setVisibility(View.VISIBLE);
                intervalView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        intervalView.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            // Timer Set Next
            int duration = 1000; // default 1秒
            // Fraction filled, from 0 at progress 0 to 1.0 at progress 70. The fraction uses the
            // value before the increment, so the ring reaches full on the last tick.
            progressView.setProgress((float)progress / (float)maxProgress);
            // Reaching maxProgress ends the wait: recall and cancel are offered and the tick is no
            // longer rescheduled.
            if(progress >= maxProgress) {
                recallLayout.setVisibility(View.VISIBLE);
                intervalView.setVisibility(View.GONE);
                stopTimer();
            } else {
                progress++;
                // The time spent in this tick is subtracted from the delay. If the tick took 15
                // ms, the next one is posted after 985 ms, which keeps ticks near one second
                // apart.
                long actualDuration = System.currentTimeMillis() - executeTime;
                duration = duration - (int)actualDuration;
                if(handler != null) {
                    handler.postDelayed(timerTask, duration);
                }
            }
        }
    };

    /**
     * Set by getReserveTime to 0 for an immediate pickup and 1 for a reserved one. submitOrder
     * reads it only after calling getReserveTime.
     */
    private int reserveFlag = 0;

    /**
     * Compresses each selected picture into a file on a background thread and hands the file paths
     * to a callback on the main thread. The files are remembered in cachedFiles so the fragment
     * can delete them after the upload finishes, fails or is abandoned.
     */
    private static class PictureSaveTask extends AsyncTask<String, String, List<String>> {

        private PicturesCallback callback = null;

        private ArrayList<File> cachedFiles = new ArrayList<>();

        public PictureSaveTask setCallback(PicturesCallback callback) {
            this.callback = callback;

            return this;
        }

        /**
         * Returns one absolute path per input, in input order. Each file gets the index as a
         * suffix, so the n-th picture is saved under a name ending in its index. An empty input
         * gives an empty list.
         */
        protected List<String> downloadPictures(String... strUrl) {

            List<String> paths = new ArrayList<>();
            for (int i = 0; i < strUrl.length; i++) {
                String path = strUrl[i];

                File file = PhotoHelper.getInstance().saveCompressedImage(path, null, "usercall"+i, 500);

                cachedFiles.add(file);
                paths.add(file.getAbsolutePath());
            }

            return paths;
        }

        /**
         * Deletes only files that still exist, so it can run more than once: onSuccess, onError,
         * onCancelled and onDestroy all call it.
         */
        public void deleteCachedFiles() {
            for(File file : cachedFiles) {
                if(file.exists()) {
                    file.delete();
                }
            }
        }

        /**
         * Runs on the main thread through onPostExecute, so the callback may touch views and start
         * the web request directly.
         */
        protected void notifyResult(List<String> paths) {
            super.onPostExecute(paths);

            if(callback!= null) {
                callback.onPicturesReady(paths);
            }
        }

        @Override
        protected List<String> doInBackground(String... strings) {
            return downloadPictures(strings);
        }

        @Override
        protected void onPostExecute(List<String> uris) {
            notifyResult(uris);
        }

        @Override
        protected void onCancelled(List<String> uris) {
            // Runs once doInBackground has stopped, so every file it wrote is removed here.
            deleteCachedFiles();
        }
    }


    @FunctionalInterface
    private interface PicturesCallback {
        void onPicturesReady(List<String> uris);
    }


    /**
     * Packs the order data into the fragment arguments that onCreate reads back. A null note is
     * stored as an empty string, and the sign-by-other flag becomes "1" or "0" so both can be sent
     * as request parameters without further checks.
     */
    public static UserRequestCall newInstance(ExpressAddressInfo addrInfo, int methodId, String oriPostage, String finalPostage, int discountId,
                                              String valueOfGoods, int needSecond, ArrayList<String> paths, int isNight, int isPeak, String addNoteStr, boolean isSignByOther) {
        UserRequestCall f = new UserRequestCall();
        Bundle bundle = new Bundle();
        bundle.putSerializable("addressInfo", addrInfo);
        bundle.putInt("iMethodId", methodId);
        bundle.putString("iOriPostage", oriPostage);
        bundle.putString("iFinalPostage", finalPostage);
        bundle.putInt("discountId", discountId);
        bundle.putString("valueOfGoods", valueOfGoods);
        bundle.putInt("needSecond", needSecond);
        bundle.putInt("isNight", isNight);
        bundle.putInt("iIsPeak", isPeak);
        bundle.putStringArrayList("picturePaths", paths);
        bundle.putString("addNoteStr", addNoteStr == null ? "" : addNoteStr);
        bundle.putString("isSignBy", isSignByOther ? "1" : "0");
        f.setArguments(bundle);
        return f;
    }

    public UserRequestCall() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the activity only when not already set, and done before the arguments are
        // read.
        if(container == null) {
            container = (ContentHost) getActivity();
        }
        if (getArguments() != null) {
            addressInfo = (ExpressAddressInfo) getArguments().getSerializable("addressInfo");
            methodId = getArguments().getInt("iMethodId");
            postage = getArguments().getString("iOriPostage");
            // The final postage argument is kept as discountMoney and sent under that key in
            // submitOrder.
            discountMoney = getArguments().getString("iFinalPostage");
            discountId = getArguments().getInt("discountId", 0);
            valueOfGoods = getArguments().getString("valueOfGoods");
            needSecond = getArguments().getInt("needSecond");
            isNight = getArguments().getInt("isNight");
            isPeak = getArguments().getInt("iIsPeak");
            picturePaths = getArguments().getStringArrayList("picturePaths");
            addNote = getArguments().getString("addNoteStr");
            signByOther = getArguments().getString("isSignBy");
        }

        videoPath = "android.resource://com.valderix.fro/2131492864";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // addressInfo must already be set by onCreate, because initViews reads its address fields
        // at once.
        rootView = inflater.inflate(R.layout.user_request_call, container, false);

        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) returns false when the task has already finished or was never able to run,
        // so onCancelled will not fire and the files are deleted directly. When cancel succeeds,
        // onCancelled deletes them instead.
        if(pictureTask != null && !pictureTask.cancel(true)) {
            pictureTask.deleteCachedFiles();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the order-submit request is cancelled here. A pending checkcouriertakeorders
        // request is not cancelled and can still report back.
        if(webUtil != null) {
            webUtil.cancelRequests("newcallthecourier");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the ticks and the video while the screen is hidden. startTime is left alone, so
        // onResume can work out how long the pause lasted.
        stopTimer();

        getView().setFocusableInTouchMode(false);
        getView().setOnKeyListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG, "--onResume-----==");

        // Does nothing until an order submit has succeeded. After that, every return to this
        // screen asks the server whether a courier has taken the order.
        checkOrder();
        // The placeholder image covers the video until its first frame renders again.
        cacheImageView.setVisibility(View.VISIBLE);
        startTimer();

        getView().setFocusable(true);
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // The back key is consumed, so the user can leave only through the cancel buttons.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(i == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Sizes and places every view from design sizes scaled to screenWidth. It also wires the three
     * buttons to clickListener, sets the video to loop, and hides the placeholder image on the
     * first rendered frame.
     */
    private void initViews() {
        TextView title = rootView.findViewById(R.id.user_request_call_title);
        ViewHelper.getInstance().setScaledSize(title, screenWidth, 600, 180);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        View animLayout = rootView.findViewById(R.id.user_request_call_anim_lyt);
        ViewHelper.getInstance().setScaledSize(animLayout, screenWidth, 480, 480);
        progressView = rootView.findViewById(R.id.user_request_call_animView);
        ViewHelper.getInstance().setScaledSize(progressView, screenWidth, 480, 480);
        progressView.setRadiusAndStroke(ScreenDimens.scaleWidth(248), ScreenDimens.scaleWidth(96));

        videoView = rootView.findViewById(R.id.user_request_call_video);
        ViewHelper.getInstance().setScaledSize(videoView, screenWidth, 400, 400);
        videoView.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Restarting on completion makes the short clip loop for as long as the timer runs.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });

        cacheImageView = rootView.findViewById(R.id.user_request_call_videoCacheImv);
        ViewHelper.getInstance().setScaledSize(cacheImageView, screenWidth, 400, 400);
        cacheImageView.setBackgroundResource(R.drawable.usercall_cache_bg);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                        // The placeholder stays visible until the player reports that the first
                        // video frame has rendered, so the view is never shown blank.
                        if(i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            cacheImageView.setVisibility(View.GONE);
                        }

                        return true;
                    }
                });
            }
        });

        View startAddressLayout = rootView.findViewById(R.id.user_request_call_start_lyt);
        ViewHelper.getInstance().setScaledSize(startAddressLayout, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(startAddressLayout, -1, 50, -1, 20);
        ImageView startIcon = rootView.findViewById(R.id.user_request_call_start_bg);
        ViewHelper.getInstance().setScaledSize(startIcon, screenWidth, 24, 24);
        ViewHelper.getInstance().setScaledMargins(startIcon, -1, 10, 20, -1);
        ViewHelper.getInstance().setBackgroundRes(startIcon, R.drawable.ic_call_start);
        startInfoView = rootView.findViewById(R.id.user_request_call_start_info);
        startInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        // Start and end rows show the address followed by its detail text, joined with no
        // separator.
        startInfoView.setText(addressInfo.startAddress + addressInfo.startAddressDetail);

        View endAddressLayout = rootView.findViewById(R.id.user_request_call_end_lyt);
        ViewHelper.getInstance().setScaledSize(endAddressLayout, screenWidth, 600, -1);
        ImageView endIcon = rootView.findViewById(R.id.user_request_call_end_bg);
        ViewHelper.getInstance().setScaledSize(endIcon, screenWidth, 24, 24);
        ViewHelper.getInstance().setScaledMargins(endIcon, -1, 10, 20, -1);
        ViewHelper.getInstance().setBackgroundRes(endIcon, R.drawable.ic_call_end);
        endInfoView = rootView.findViewById(R.id.user_request_call_end_info);
        endInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        endInfoView.setText(addressInfo.endAddress + addressInfo.endAddressDetail);

        cancelByTimeBtn = rootView.findViewById(R.id.user_request_call_cancelByTime_btn);
        ViewHelper.getInstance().setScaledSize(cancelByTimeBtn, screenWidth, 600, 100);
        ViewHelper.getInstance().setScaledMargins(cancelByTimeBtn, -1, 50, -1, -1);
        cancelByTimeBtn.setBackgroundResource(R.drawable.common_green_btn);
        cancelByTimeBtn.setOnClickListener(clickListener);
        countdownView = rootView.findViewById(R.id.user_request_call_cancelByTime_time);
        ViewHelper.getInstance().setScaledSize(countdownView, screenWidth, 120, 100);
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        View line = rootView.findViewById(R.id.user_request_call_cancelByTime_line);
        ViewHelper.getInstance().setScaledSize(line, screenWidth, ScreenDimens.intScale, 80);
        TextView cancelView = rootView.findViewById(R.id.user_request_call_cancelByTime_cancel);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        recallLayout = rootView.findViewById(R.id.user_request_call_recall_kyt);
        ViewHelper.getInstance().setScaledSize(recallLayout, screenWidth, 600, 100);
        ViewHelper.getInstance().setScaledMargins(recallLayout, -1, 50, -1, 20);
        Button cancel = rootView.findViewById(R.id.user_request_call_recall_cancel_btn);
        ViewHelper.getInstance().setScaledSize(cancel, screenWidth, 250, 100);
        cancel.setBackgroundResource(R.drawable.common_gray_btn);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        cancel.setOnClickListener(clickListener);
        Button recall = rootView.findViewById(R.id.user_request_call_recall_btn);
        ViewHelper.getInstance().setScaledSize(recall, screenWidth, 250, 100);
        recall.setBackgroundResource(R.drawable.common_green_btn);
        recall.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        recall.setOnClickListener(clickListener);

        intervalView = rootView.findViewById(R.id.user_call_intervalTv);
        ViewHelper.getInstance().setScaledSize(intervalView, screenWidth, 600, -1);
        intervalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.getInstance().scaleDimen(33));
        ViewHelper.getInstance().setScaledMargins(intervalView, -1, 50, -1, -1);
    }


    /**
     * Reloaded into videoView on every startTimer call, because stopTimer calls stopPlayback,
     * which releases the loaded video.
     */
    private String videoPath;
    /**
     * Has three outcomes. The very first call starts the countdown, which calls back in here. A
     * call while running or after a failed submit does nothing. Any other call resumes from the
     * elapsed time. Example: paused at progress 20 and resumed 10 s later, progress becomes 30. A
     * value past 70 makes the first tick show recall and stop.
     */
    private void startTimer() {
        Logger.info(TAG, "isStartTimmer====" + timerRunning + "; progress====" + progress);

        if(!timerStarted) {
            timerStarted = true;
            startCountdown();
            return;
        }

        if(timerRunning) {
            return;
        }

        if(progress == noProgress) {
            return;
        }

        timerRunning = true;
        // Cast before the division, so the elapsed milliseconds are truncated to whole seconds
        // after the cast.
        progress = (int)(System.currentTimeMillis() - startTime) / 1000;

        videoView.setVideoPath(videoPath);

        // The Handler is created lazily on the main thread and then reused, so removeCallbacks in
        // stopTimer reaches the same queue.
        if(handler == null) {
            handler = new Handler();
        }

        if(timerTask != null) {
            handler.post(timerTask);
        }
    }

    /**
     * Safe to call repeatedly. It is called on pause, when the ring fills, on a failed submit and
     * on acceptance.
     */
    private void stopTimer() {
        timerRunning = false;
        if(handler != null && timerTask != null) {
            handler.removeCallbacks(timerTask);
        }

        videoStarted = false;
        videoView.stopPlayback();
    }

    /**
     * Also used by the recall button: progress returns to 0, the recall row gives way to the
     * cancel button, and startTime restarts the elapsed-time clock. Because timerStarted is
     * already true when startTimer runs from here, startTimer takes its resume branch and posts
     * the tick.
     */
    private void startCountdown() {
        progress = 0;
        recallLayout.setVisibility(View.GONE);
        cancelByTimeBtn.setVisibility(View.VISIBLE);
        showingCountdown = true;
        videoStarted =false;
        startTime = System.currentTimeMillis();

        startTimer();
    }

    /**
     * Handles the three buttons. Both cancel buttons record the same event, with isStartToCancel
     * set to 1 before submission and 0 after the ring fills or a submit fails, and then pop this
     * fragment. Recall restarts the countdown and so submits a new order.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HashMap<String, String> properties = new HashMap<>();
            switch (view.getId()) {
                case R.id.user_request_call_cancelByTime_btn: // 取消下单
                    properties.put("isStartToCancel", String.valueOf(1)); // 开始前取消
                    CommonUtil.trackEvent("userRequest_package_goCall", properties);
                    cacheImageView.setVisibility(View.VISIBLE);
                    container.popFragment();
                    break;
                case R.id.user_request_call_recall_cancel_btn: // 回显后的取消操作
                    properties.put("isStartToCancel", String.valueOf(0));
                    CommonUtil.trackEvent("userRequest_package_goCall", properties);
                    cacheImageView.setVisibility(View.VISIBLE);
                    container.popFragment();
                    break;
                case R.id.user_request_call_recall_btn:
                    startCountdown();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Returns an empty string and sets reserveFlag to 0 when pickTime equals the present label.
     * Otherwise it sets reserveFlag to 1 and builds today's date, or tomorrow's when pickTime
     * contains the tomorrow label, in yyyy-MM-dd form, followed by a space and the time text, then
     * passes the result through DateHelper.
     */
    private String getReserveTime() {
        String time = addressInfo.pickTime;
        if (time.equalsIgnoreCase(getString(R.string.userRequest_package_present))) {
            reserveFlag = 0;
            return "";
        } else {
            reserveFlag = 1;
            String reserveDate = "";
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            if (time.contains(getString(R.string.time_selector_time_tomorrow))) {
                calendar.add(Calendar.DATE, 1);
            }
            reserveDate += formatter.format(calendar.getTime());
            reserveDate += " ";
            reserveDate += time.substring(2); // drop the two-character day prefix
            reserveDate = DateHelper.getInstance().convertDate(reserveDate, "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm");
            return reserveDate;
        }
    }

    /**
     * Called once per countdown, from the tick at progress 5. getReserveTime must run before the
     * map is filled, because it sets the reserveFlag sent as isReserve. valueOfGoods is sent only
     * when non-empty. picturePaths must be non-null, because its array is handed to the task.
     */
    private void submitOrder() {
        String reserveTime = getReserveTime();

        final HashMap<String, String> params = new HashMap<>();
        params.put("deliveryId", "" + addressInfo.iId);
        params.put("methodId", "" + methodId);
        params.put("postage", postage);
        params.put("isReserve", "" + reserveFlag);
        params.put("reserveTime", reserveTime);
        params.put("itemType", addressInfo.goodsType);
        params.put("isNight", "" + isNight);
        params.put("isPeak", "" + isPeak);
        params.put("remarks", addNote);
        params.put("signByOther", signByOther);
        params.put("discountMoney", discountMoney);
        params.put("discountId", "" + discountId);
        if(valueOfGoods != null && !valueOfGoods.isEmpty()) {
            params.put("valueOfGoods", valueOfGoods);
        }
        params.put("arriveSecond", String.valueOf(needSecond));

        // The request is sent from the callback, so the server receives the compressed copies and
        // not the original files. The picture parts are named myPicture1, myPicture2 and so on,
        // because of the pre-increment.
        pictureTask = new PictureSaveTask().setCallback(new PicturesCallback() {
            @Override
            public void onPicturesReady(List<String> uris) {

                ArrayList<WebUtil.fileDataObject> files = new ArrayList<>();
                int i = 0;
                for(String path : uris) {
                    files.add(new WebUtil.fileDataObject("myPicture"+(++i), "image/jpeg", path));
                }
                // Sent as the number of selected pictures. An empty list sends "0" with no file
                // parts.
                params.put("picCount", String.valueOf(picturePaths.size()));

                webUtil.sendRequest("newcallthecourier", params, files, true, true, UserRequestCall.this);

            }
        });
        // An AsyncTask can be executed only once, so each submit, including each recall, creates a
        // new task and replaces the field.
        pictureTask.execute(picturePaths.toArray(new String[]{}));
    }

    /**
     * Polls acceptance only after orderChecked is set by a successful submit in onSuccess. An
     * iAccept of 1 in the reply leads to showPayNotification with this order's id.
     */
    private void checkOrder() {
        if(!orderChecked) {
            return;
        }
        Logger.info(TAG, "--refreshOrder-----==" + addressInfo.iId);
        HashMap<String,String> params = new HashMap<>();
        params.put("deliveryId",""+addressInfo.iId);
        webUtil.sendRequest("checkcouriertakeorders",params,null,true,true,this);
    }

    /**
     * 由Notification 调用处理显示
     */
    public void showPayNotification(int deliveryId) {
        // The vibrator is fetched once from the application context and reused. The device
        // vibrates for 1000 ms before the id is compared, so it vibrates even for another order.
        if (vibrator == null) {
            vibrator = (Vibrator) ExpressApplication.getInstance().getSystemService(Service.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(1000);

        Logger.info(TAG, "goPayByNotification() delivryID=====" + deliveryId + "; addressInfo.iId===" + addressInfo.iId);
        if (deliveryId != addressInfo.iId) {
            return;
        }

        // The timer stops before the dialog, so no further tick can submit or show recall. After
        // 1000 ms the order detail screen opens in a modal activity and this activity is finished.
        stopTimer();
        new UserCallReceivedDialog(getContext()).show();
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(addressInfo.iId));
                startActivity(intent);
                getActivity().finish();
            }
        }, 1000);
    }



    @Override
    public void onError(String APIName, int errorCode, int responseJSONString, String bodyJSONString) {
        Logger.error(TAG, "didFailWithError====" + APIName + "; progress==" + progress + "; MAX==" + maxProgress);

        // The compressed copies are removed whatever the outcome, because a failed upload does not
        // reuse them.
        hideLoading();
        if(pictureTask != null) {
            pictureTask.deleteCachedFiles();
        }

        if(APIName.equalsIgnoreCase("newcallthecourier")) {

            // With this error code the same order detail screen is opened as on acceptance, and no
            // error message is shown.
            if(errorCode == -9002 ) {
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(addressInfo.iId));
                (getActivity()).startActivity(intent);
                getActivity().finish();
                return;
            }

            // 取消操作
            progress = noProgress;
            progressView.setProgress(1);
            recallLayout.setVisibility(View.VISIBLE);
            stopTimer();
        }
        ErrorHandler.showError(errorCode, bodyJSONString);
        Logger.error(TAG, " progress==" + progress);

    }

    @Override
    public void onSuccess(String APIName, String aJSONString) {
        Logger.info(TAG, "didFinishi  aJSONString ====" + aJSONString);

        // Only the acceptance poll is parsed. Any other successful API, which here is the order
        // submit, marks the order as checkable and removes the uploaded picture copies.
        if(APIName.equalsIgnoreCase("checkcouriertakeorders")) {

            Gson gson = new Gson();
            ResultData.getAcceptResult obj = gson.fromJson(aJSONString, ResultData.getAcceptResult.class);
            if(obj.iAccept == 1) {
                showPayNotification(addressInfo.iId);
            }
        } else {
            orderChecked = true;
            if(pictureTask != null) {
                pictureTask.deleteCachedFiles();
            }
        }
    }
}
