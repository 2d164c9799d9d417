/*
 * Shows a pushed delivery order read from the intent's JSON extra, lets the courier accept it, and
 * closes itself when time runs out or the request ends. onCreate parses the order, then fills and
 * sizes the views in initViews, then centres a static map on the sender in initMap. onResume
 * starts two things: a per-second countdown capped by the order's ring time, and a looping
 * ringtone with vibration. onPause stops both, so each return to the screen restarts them with
 * freshly computed time. Accepting goes through a confirm dialog to an acceptdelivery request,
 * whose result arrives in onSuccess or onError. The close button, the timeout, a success and most
 * errors end through closeActivity, which silences sound and vibration before finishing.
 */
package com.valderix.fro.expressUser.pushedorder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.ExpressPushedProgressbar;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements WebUtil.ResultListener so the accept request reports back to onSuccess or onError on
 * this activity.
 */
public class ExpressPushedOrderActivity extends AppCompatActivity implements WebUtil.ResultListener {
	private String tag=this.getClass().getSimpleName();
	
	private View.OnClickListener clickListener;
	
	//接单动画
	private TextView titleText;
	private TextureMapView mapView;
	private ExpressPushedProgressbar progressBar;
	//取单等待
	private ProgressBar progressView;
	private Button pickOrderBtn;
	
	//判断是否接单
	public boolean isAccepting=false;
	/**
	 * Pulsing alpha animation on the title while the accept request runs. It is kept so it can be
	 * cancelled before a new one starts or when the screen is destroyed.
	 */
	private ObjectAnimator titleAnimator;

	private WebUtil webUtil=new WebUtil();
	private ContentData.ExpressPushedOrderInfo orderInfo;

	/**
	 * isCountingDown gates countdownRunnable, so a tick posted before stopCountdown does nothing.
	 * remainingSeconds is the value shown on the progress ring.
	 */
	private boolean isCountingDown;
	private Handler countdownHandler;
	private int remainingSeconds;

	private Ringtone ringtone;
	/**
	 * True from the first play until stopAlert. soundRunnable stops rescheduling once it is false.
	 */
	private boolean isPlayingSound;
	private Handler soundHandler;

	/**
	 * maxCount is the ring limit in ticks of soundIntervalMs, taken from ScreenDimens.smallSize.
	 * soundStartCount counts startAlert calls since the last stopAlert.
	 */
	private int maxCount;
	private int soundStartCount;
	private int soundCountNumber = 0;  //响铃循环次数累加
	private int soundIntervalMs =1000;

	// 震动
	private Vibrator vibrator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.express_fragment_pushed_order);

		// Gson returns null for a missing extra. Then none of the views or the map are set up, and
		// the screen closes.
		orderInfo = new Gson().fromJson(getIntent().getStringExtra("order_json"), ContentData.ExpressPushedOrderInfo.class);
		if (orderInfo == null) {
			finish();
			return;
		}
		initViews();
		mapView.onCreate(savedInstanceState);
		initMap();
	}
	
	/**
	 * 格式化预约时间
	 * @return 今天/明天 + 时间，否则为 日期 + 时间
	 */
	private String formatPushTime(String time) {
		// The time part and the date part both come from DateHelper in the given patterns. The
		// date string is parsed back so its year and day of year can be compared with now.
		String iReserveTimeShort = DateHelper.getInstance().convertDateToLocal(time, null, "HH:mm");
		Calendar currentCal = Calendar.getInstance();
		currentCal.setTimeInMillis(System.currentTimeMillis());
		String iReserveDate = DateHelper.getInstance().convertDateToLocal(time, null, "yyyy-MM-dd");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		try {
			Date date = format.parse(iReserveDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Example: a reservation on day 120 of this year, with today being day 119, gives a
			// difference of 1, so the result is the tomorrow label plus HH:mm. Any other
			// difference, or a date in another year, falls through to the yyyy-MM-dd HH:mm form.
			if (calendar.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)) {
				int day = calendar.get(Calendar.DAY_OF_YEAR) - currentCal.get(Calendar.DAY_OF_YEAR);
				if (day == 0)
					return getString(R.string.time_selector_time_today) + iReserveTimeShort;
				if (day == 1)
					return getString(R.string.time_selector_time_tomorrow) + iReserveTimeShort;
			}
		} catch (ParseException e) {
			// A parse failure is only printed, and the date-plus-time form below is still
			// returned.
			e.printStackTrace();
		}
		return iReserveDate + " " + iReserveTimeShort;
	}

	// 获取并设置铃声循环播放
	private void enableRingtoneLooping(Ringtone r) {
		try {

			// Reflection reaches the ringtone's private mLocalPlayer MediaPlayer to switch on
			// looping. If the field is missing or inaccessible, the exception is printed and the
			// sound plays without looping.
			Field f = android.media.Ringtone.class.getDeclaredField("mLocalPlayer");
			f.setAccessible(true);
			MediaPlayer mp = (MediaPlayer) f.get(r);
			mp.setLooping(true);

			Logger.debug(tag, "setRingtoneRepeat  setLooping(true)");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		// One listener serves both clickable views, dispatched by view id: the close icon ends the
		// screen and the pick button opens the confirm dialog.
		clickListener=view -> {
			switch (view.getId()) {
				case R.id.new_pushedOrder_backBtn: {
					closeActivity();
					break;
				}
				case R.id.new_pushedOrder_pickOrder_btn: {
					showAcceptDialog();
					break;
				}
			}
		};
		int screenWidth = ExpressApplication.getInstance().screenWidth;

		View layout = findViewById(R.id.new_pushedOrder_titleBar);
		ViewHelper.getInstance().setSize(layout, screenWidth, 720, ScreenDimens.itemHeight);
		ImageView backBtn = (ImageView) findViewById(R.id.new_pushedOrder_backBtn);
		ViewHelper.getInstance().setSize(backBtn, screenWidth, 64, 64);
		ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_close_white);
		ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1, -1, -1);
		backBtn.setOnClickListener(clickListener);
		titleText = (TextView) findViewById(R.id.new_pushedOrder_titleTv);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

		ImageView orderTypeView = (ImageView) findViewById(R.id.new_pushedOrder_orderTypeView);
		ViewHelper.getInstance().setSize(orderTypeView, screenWidth, 92, 40);
		
		mapView = (TextureMapView) findViewById(R.id.new_pushedOrder_mapView);
		ViewHelper.getInstance().setSize(mapView, screenWidth, 380, 380);
		ViewHelper.getInstance().setScaledMargins(mapView, -1, 48, -1, 20);

		progressBar = (ExpressPushedProgressbar) findViewById(R.id.new_pushedOrder_progressbar);
		ViewHelper.getInstance().setSize(progressBar, screenWidth, 380, 380);
		ViewHelper.getInstance().setScaledMargins(progressBar, -1, 48, -1, 20);

		TextView postageTv = (TextView) findViewById(R.id.new_pushedOrder_postageTv);
		postageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.widthScale * 65);
		TextView postageUnitTv = (TextView) findViewById(R.id.new_pushedOrder_postageUnitTv);
		postageUnitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

		TextView goodTypeTv = (TextView) findViewById(R.id.new_pushedOrder_goodTypeTv);
		ViewHelper.getInstance().setScaledMargins(goodTypeTv, 20, -1, -1, -1);
		goodTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		goodTypeTv.setBackgroundResource(R.drawable.bg_rect_white);
		int padding = ScreenDimens.scaleWidth(10);
		goodTypeTv.setPadding(padding,0,padding,0);
		goodTypeTv.setMaxWidth(ScreenDimens.scaleWidth(250));
		TextView nightServiceTv = (TextView) findViewById(R.id.new_pushedOrder_nightServiceTv);
		ViewHelper.getInstance().setScaledMargins(nightServiceTv, -1, 20, -1, -1);
		nightServiceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		TextView orderedTimeTv = (TextView) findViewById(R.id.new_pushedOrder_orderedTimeTv);
		ViewHelper.getInstance().setScaledMargins(orderedTimeTv, -1, 20, -1, -1);
		orderedTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

		View endPointLyt = findViewById(R.id.new_pushedOrder_endPoint_lyt);
		ViewHelper.getInstance().setSize(endPointLyt, screenWidth, 620, -1);
		ViewHelper.getInstance().setScaledMargins(endPointLyt, -1, 20, -1, 20);
		ImageView endPointLogo = (ImageView) findViewById(R.id.new_pushedOrder_endPoint_logo);
		ViewHelper.getInstance().setSize(endPointLogo, screenWidth, 32, 32);
		ViewHelper.getInstance().setBackgroundRes(endPointLogo, R.drawable.ic_end_address);
		ViewHelper.getInstance().setScaledMargins(endPointLogo, -1, 4, 20, -1);
		TextView endPointTv = (TextView) findViewById(R.id.new_pushedOrder_endPointTv);
		endPointTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		View cutLine = findViewById(R.id.new_pushedOrder_cutLine);
		ViewHelper.getInstance().setSize(cutLine, screenWidth, 2, 60);
		TextView distanceTv = (TextView) findViewById(R.id.new_pushedOrder_distanceTv);
		ViewHelper.getInstance().setScaledMargins(distanceTv, -1, -1, 20, -1);
		distanceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.widthScale * 35);
		TextView ratingTv = (TextView) findViewById(R.id.new_pushedOrder_ratingTv);
		ViewHelper.getInstance().setScaledMargins(ratingTv, 20, -1, -1, -1);
		ratingTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.widthScale * 32);
		Drawable rightDrawable = ContextCompat.getDrawable(this, R.drawable.ic_rating_yes);
		rightDrawable.setBounds(0, 0, (int) (ScreenDimens.widthScale * 30), (int) (ScreenDimens.widthScale * 30));
		ratingTv.setCompoundDrawables(null, null, rightDrawable, null);
		ratingTv.setCompoundDrawablePadding((int) (ScreenDimens.widthScale * 10));

		View noteLayout = findViewById(R.id.new_pushedOrder_noteLayout);
		ViewHelper.getInstance().setSize(noteLayout, screenWidth, 620, -1);
		ViewHelper.getInstance().setScaledMargins(noteLayout, -1, 10, -1, 10);
		ImageView noteIcon = (ImageView) findViewById(R.id.new_pushedOrder_noteIcon);
		ViewHelper.getInstance().setSize(noteIcon, screenWidth, 30, 30);
		ViewHelper.getInstance().setBackgroundRes(noteIcon, R.drawable.ic_pen);
		TextView noteTv = (TextView) findViewById(R.id.new_pushedOrder_noteTv);
		noteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
		noteTv.setMovementMethod(ScrollingMovementMethod.getInstance());

		View pickOrderBtnView = findViewById(R.id.new_pushedOrder_pickOrder_btnView);
		ViewHelper.getInstance().setScaledMargins(pickOrderBtnView, -1, 10, -1, 50);
		pickOrderBtn = (Button) findViewById(R.id.new_pushedOrder_pickOrder_btn);
		ViewHelper.getInstance().setSize(pickOrderBtn, screenWidth, 550, 90);
		pickOrderBtn.setBackgroundResource(R.drawable.common_orange_btn);
		pickOrderBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		pickOrderBtn.setOnClickListener(clickListener);


		progressView = (ProgressBar) findViewById(R.id.new_pushedOrder_progressView);
		ViewHelper.getInstance().setSize(progressView, screenWidth, 100, 100);
	
		// Float.parseFloat needs iNightServiceFee to be numeric text. Only a fee above zero shows
		// the night-service line.
		if(Float.parseFloat(orderInfo.iNightServiceFee)>0f){
			nightServiceTv.setVisibility(View.VISIBLE);
			nightServiceTv.setText(getString(R.string.expressAcceptOrderNightService,orderInfo.iNightServiceFee));
		}
		// iIsReserve 0 shows the real-time badge. 1 shows the reserved badge plus the formatted
		// pickup time. Any other value sets neither.
		if (orderInfo.iIsReserve == 0) {
			ViewHelper.getInstance().setBackgroundImage(orderTypeView, R.drawable.push_order_real_time);
		} else if (orderInfo.iIsReserve == 1) {
			ViewHelper.getInstance().setBackgroundImage(orderTypeView, R.drawable.push_order_ordered);
			orderedTimeTv.setVisibility(View.VISIBLE);
			orderedTimeTv.setText(getString(R.string.expressPostagePickTime, formatPushTime(orderInfo.iReserveTime)));
		}

		// The ring's maximum is the span between the order's start and end times in seconds.
		// ScreenDimens.smallSize takes the ring time, which later caps both the countdown and the
		// ringing.
		Date endDate = DateUtils.parseDefault(orderInfo.iEndTime);
		Date startDate = DateUtils.parseDefault(orderInfo.iStartTime);
		long countSeconds = DateUtils.secondsBetween(endDate, startDate);
		ScreenDimens.smallSize = orderInfo.iRingTime;
		progressBar.setMaxProgress(countSeconds);
		endPointTv.setText(orderInfo.iReceiverAddr);
		ratingTv.setText(orderInfo.userStar);
		postageTv.setText(orderInfo.iFee);
		goodTypeTv.setText(orderInfo.iItemType);
		// Empty remarks only hide the note icon. Non-empty remarks make the note layout visible
		// and show the text in a scrollable view.
		if(TextUtils.isEmpty(orderInfo.iRemarks)){
			noteIcon.setVisibility(View.GONE);
		}else{
			noteLayout.setVisibility(View.VISIBLE);
			noteTv.setText(orderInfo.iRemarks);
		}
		// Locale.CHINA fixes the number format of the distance regardless of the device locale.
		distanceTv.setText(String.format(Locale.CHINA, getString(R.string.distanceFormat), orderInfo.iDistance));
	}
	
	private void initMap() {
		// Centres the map on the sender at zoom 14 and turns off every gesture and control, so the
		// map is a fixed preview. The marker is anchored at its centre and cannot be clicked.
		LatLng latLng=new LatLng(orderInfo.iSenderLat, orderInfo.iSenderLon);
		AMap aMap=mapView.getMap();
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
		
		UiSettings settings = aMap.getUiSettings();
		settings.setZoomControlsEnabled(false);
		settings.setZoomGesturesEnabled(false);
		settings.setRotateGesturesEnabled(false);
		settings.setTiltGesturesEnabled(false);
		settings.setScaleControlsEnabled(false);
		settings.setScrollGesturesEnabled(false);
		
		BitmapDescriptor bitmap=BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(getResources(), R.drawable.ic_start));
		Marker drivingMarker = aMap.addMarker(new MarkerOptions().title("Position").anchor(0.5f, 0.5f).icon(bitmap));
		
		drivingMarker.setClickable(false);
		drivingMarker.setPosition(latLng);
	}
	
	//关闭当前界面
	private void closeActivity(){
		// stopAlert runs first so ringtone and vibration end at once. The countdown is stopped by
		// the onPause that follows finish.
		stopAlert();
		finish();
	}


	/* 每秒刷新一次倒计时进度 */
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			// The start time is taken so the next delay can subtract the work done in this tick
			// and keep ticks close to one second apart.
			long startTime = System.currentTimeMillis();
			// A tick that was already queued before stopCountdown exits here.
			if (!isCountingDown) {
				return;
			}

			// 当倒计时到底时，依然执行挂电话和界面消失的动作
			if(remainingSeconds <= 0){
				closeActivity();
				return;
			}

			// The ring shows the current value before it drops. Example: 30 is shown, then 29 a
			// second later, and the tick after 1 is shown closes the screen.
			progressBar.setProgress(remainingSeconds);
			remainingSeconds--;

			long endTime = System.currentTimeMillis();
			if (countdownHandler != null) {
				countdownHandler.postDelayed(countdownRunnable, 1000 - (endTime - startTime));
			}
		}
	};

	private void startCountdown() {
		Date endTime = DateUtils.parseDefault(DateHelper.getInstance().convertDateToLocal(orderInfo.iEndTime, null, null));
		// Seconds left until the local end time, capped at the ring time. Example: 45 seconds left
		// with a ring time of 30 gives 30.
		remainingSeconds = (int) (endTime.getTime() - System.currentTimeMillis()) / 1000;
		remainingSeconds = remainingSeconds<=ScreenDimens.smallSize?remainingSeconds:ScreenDimens.smallSize;
		// A time already past closes the screen at once.
		if(remainingSeconds <= 0){
			closeActivity();
		}
		isCountingDown = true;
		// The handler is created once on the thread that runs onResume and is reused across pause
		// and resume.
		if (countdownHandler == null) {
			countdownHandler = new Handler();
		}
		if (countdownRunnable != null) {
			countdownHandler.post(countdownRunnable);
		}
	}

	private void stopCountdown() {
		isCountingDown = false;
		// Removing queued callbacks stops future ticks. remainingSeconds is left as is, because
		// startCountdown recomputes it from the end time.
		if (countdownHandler != null && countdownRunnable != null) {
			countdownHandler.removeCallbacks(countdownRunnable);
		}
	}



	private void showAcceptDialog(){
		// Ignores taps while an accept request is in flight.
		if(isAccepting)return;
		CommonAlertDialog dialog=new CommonAlertDialog(this, false, null, getString(R.string.expressAccepOrderDialogMsg), getString(R.string.cancel), getString(R.string.certain));
		dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
			
			@Override
			public void onLeftClick() {
				
			}
			
			@Override
			public void onRightClick() {

                // Switches to the accepting state: gray button, visible spinner, and a title
                // pulsing between full and 30% alpha every 600 ms. The pulse reverses without end
                // until stopTitleAnimator.
                isAccepting=true;
                titleText.setText(R.string.expressPushedOrderPicking);
                pickOrderBtn.setBackgroundResource(R.drawable.common_gray_btn);
    			progressView.setVisibility(View.VISIBLE);
    			stopTitleAnimator();
    			titleAnimator=ObjectAnimator.ofFloat(titleText, "Alpha", 1.0f, 0.3f);
    			titleAnimator.setDuration(600);
    			titleAnimator.setRepeatCount(ValueAnimator.INFINITE);
    			titleAnimator.setRepeatMode(ValueAnimator.REVERSE);
    			titleAnimator.start();

                // The request carries the order's delivery id. The answer returns to this activity
                // as the listener.
                HashMap<String, String> params=new HashMap<>();
                params.put("deliveryId", String.valueOf(orderInfo.iDeliveryId));
                webUtil.sendRequest("acceptdelivery", params, null, true, true, ExpressPushedOrderActivity.this);
			}
		});
		dialog.show();
	}

	private void startAlert() {
		Logger.debug(tag,"isStartPlayer==="+isPlayingSound+"; mRingtone==="+ringtone+"; mHandler==="+soundHandler);
		soundStartCount+=1;

		// A second start while ringing only resets the tick count. This stretches the ring by
		// another full maxCount ticks instead of starting a second player.
		if(isPlayingSound){
			//正在播放时只重置计数
			soundCountNumber = 0;
			return;
		}

		maxCount= ScreenDimens.smallSize;

		// 加载应用内提示音
		if(ringtone==null) {
			Uri uri = Uri.parse("android.resource://" + ExpressApplication.getInstance().getAppContext().getPackageName() +
					"/" +  com.valderix.fro.R.raw.express_alert_notification);
			ringtone = RingtoneManager.getRingtone(ExpressApplication.getInstance(),uri);
			enableRingtoneLooping(ringtone);
		}

		// 播放铃声
		Logger.debug(tag, "playSound: isPlaying===" + ringtone.isPlaying());
		// soundRunnable then counts ticks soundIntervalMs apart. With maxCount 30 and 1000 ms, the
		// ringing stops after about 30 seconds.
		if (!ringtone.isPlaying()) {
			ringtone.play();

			if (soundHandler == null) {
				soundHandler = new Handler(ExpressApplication.getInstance().getMainLooper());
			}

			isPlayingSound=true;

			//重置响铃计数并开始计时
			soundCountNumber = 0;
			soundHandler.postDelayed(soundRunnable, soundIntervalMs);
		}

		// 启动震动
		startVibration();
	}

	//停止铃声播放
	private void stopAlert(){

		Logger.info(tag, "[MyReceiver] Stop Noti Sound");

		// With soundCountNumber at maxCount and isPlayingSound false, any queued soundRunnable
		// returns without rescheduling.
		maxCount = ScreenDimens.smallSize;
		soundCountNumber = maxCount;

		if (ringtone != null) {
			ringtone.stop();
		}

		// Dropping the ringtone makes startAlert load and configure a fresh one next time.
		ringtone = null;
		isPlayingSound = false;

		// 停止震动
		stopVibration();

		soundStartCount = 0;
	}

	// 启动震动
	private void startVibration() {
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}

		// Repeat index 1 with this pattern: no initial delay, vibrate 1 s, pause 1 s, vibrate 1 s,
		// then loop from index 1. The result is one second on and one second off until cancel.
		long[] pattern = {0, 1000, 1000, 1000};
		vibrator.vibrate(pattern, 1);
	}

	// 停止震动
	private void stopVibration() {
		// The vibrator is fetched here as well, so stopAlert can cancel even if vibration was
		// never started.
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		vibrator.cancel();
	}

	private Runnable soundRunnable = new Runnable() {
		@Override
		public void run(){

			Logger.debug(tag,"MaxCountNumber==="+maxCount);

			if(!isPlayingSound) return;

			//提醒
			soundCountNumber++;
			Logger.debug(tag,"countNumber==="+soundCountNumber);

			// Stops once the count reaches maxCount. With a maxCount of zero or less, the first
			// tick ends the alert.
			if(soundCountNumber >= maxCount){

				stopAlert();

			}else{
				if (soundHandler == null) {
					soundHandler = new Handler();
				}
				soundHandler.postDelayed(soundRunnable, soundIntervalMs);

			}
		}
	};

	
	@Override
	public void onError(String api, int errCode, int subcode, String message) {
		// The spinner is hidden for every error.
		progressView.setVisibility(View.GONE);
		// Code -201 restores the pre-accept state (flag, title, orange button) and keeps the
		// screen open so the courier can try again. Every other code shows a message and closes
		// the screen.
		if(errCode == -201){
			isAccepting=false;
			stopTitleAnimator();
			titleText.setAlpha(1.0f);
			titleText.setText(R.string.expressPushedOrderTitle);
			pickOrderBtn.setBackgroundResource(R.drawable.common_orange_btn);
            ErrorHandler.showError(errCode, message);
			Logger.warn(tag, "退出原因: 无网络" + errCode);
		}else{
			// -9002 and -9004 show their own toasts in place of the general error display.
			if (errCode == -9002) {
				titleText.setText(R.string.expressPushedOrderTitle);
				ViewHelper.getInstance().showToast(getString(R.string.invalid_accept_order));
			} else if (errCode == -9004) {
				ViewHelper.getInstance().showToast(getString(R.string.invalid_accept_overNum));
			}else {
				Logger.warn(tag, "退出原因: 接单失败" + errCode);
				ErrorHandler.showError(errCode, message);
			}
			closeActivity();
		}
	}

	@Override
	public void onSuccess(String api, String result) {
		progressView.setVisibility(View.GONE);
		// Only the acceptdelivery reply is handled, and a success closes the screen after the
		// toast.
		if(api.equals("acceptdelivery")){
			Logger.warn(tag, "退出原因：接单成功");
            ViewHelper.getInstance().showToastRes(R.string.expressAcceptOrderSuccess);
            closeActivity();
		}
	}

	@Override
	public void onDestroy() {
		// mapView is checked for null because a missing order finishes the screen before the views
		// are found.
		stopAlert();
		stopTitleAnimator();
		if (mapView != null) mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Cancelling and clearing the field makes a repeat call, or a call before any animation
	 * exists, do nothing.
	 */
	private void stopTitleAnimator() {
		if (titleAnimator != null) {
			titleAnimator.cancel();
			titleAnimator = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// Countdown and alert both stop when the screen leaves the foreground. onResume restarts
		// them and recomputes the remaining time from the end time.
		stopCountdown();
		stopAlert();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		startCountdown();
		startAlert();
	}
}
