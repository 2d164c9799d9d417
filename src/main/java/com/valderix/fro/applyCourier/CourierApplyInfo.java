/*
 * Runs a courier application form: it collects four identity photos, name, ID number, phone,
 * address, one of three delivery modes (with extra car details for one of them), an optional
 * invite code and an equipment choice, then uploads them as one multipart "applyforcourier"
 * request. onCreateView builds and scales the views; on first load it fetches the mode list
 * through "getalldeliverymethod", and onSuccess maps the first three entries to the public, moto
 * and car tabs. A photo slot click stores the slot in picTarget and opens PictureModeDialog, which
 * asks for a permission; onPermissionGranted then starts the album (512) or camera (513) intent,
 * and onActivityResult compresses the image and stores its path for that slot. The Go button
 * validates the fields in a fixed order, covers the screen with matchingView while the request
 * runs, and onSuccess or onError then moves to the next page or reports the error.
 */
package com.valderix.fro.applyCourier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.deliveryMode.CarNumberProvider;
import com.valderix.fro.expressUser.deliveryMode.DeliveryInfo;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.PictureModeDialog;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widgetPage.ResultStateMain;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 *	处理信息填写
 *
 */
public class CourierApplyInfo extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener, PermissionUtil.PermissionGrant {
	/**
	 * Host activity cast in onCreate; every page change here (popFragment, replaceFragment,
	 * popAllFragments) goes through it.
	 */
	private ContentHost activityHost;
	private String tag = CourierApplyInfo.class.getSimpleName();
	private View rootView;
	//个人证件照
	private ImageView mixPicImv, userPicImv, idFrontImv, idBackImv;
	//信息录入框
	private EditText nameEdit, idNumberEdit, phoneEdit, addrEdit;
	//配送模式
	private View matchingView;
	private ImageButton publicIcon, motoIcon, carIcon;
	private TextView publicNameTv, publicWeightTv, motoNameTv, motoWeightTv, carNameTv, carWeightTv;
	private View carDetailView;
	private EditText carNumberEdit;
	private Button carDateBtn;
	private ImageView carPicImv, carIdImv;
	private EditText inviteCodeEdit;
	private CheckBox equipCheckBox;
	private View equipShowBtn;
	private ImageView equipShowArrow;
	private boolean isEquipPicShown = false;
	private View equipPicView;
	private CourierAgreementDialog agreementDialog;
	private String agreementTitle, agreementContent;
	private CourierAgreementDialog deliverNoteDialog;
	private String deliverTitle, deliverContent;
	private ContentData.LoginUserInfo loginUserInfo;
	/**
	 * Set on the first "getalldeliverymethod" response, even one with fewer than three modes;
	 * onCreateView then takes the restore branch and does not request the modes again.
	 */
	private boolean isMethodLoaded;
	/**
	 * Read from the arguments and compared with ResultStateMain.stateCodeN after a successful
	 * submit to choose between in-place navigation and leaving the activity.
	 */
	private int fromPage;
	/**
	 * Only used after a successful submit from a page other than stateCodeN: true opens
	 * RootContainerActivity, false opens the login page inside ModalActivityContainer.
	 */
	private boolean isHandleSuccess;
	private Resources resources;
	/**
	 * Attached to matchingView and returns true, so it consumes every touch on the overlay while
	 * it is visible, hiding the soft keyboard and clearing focus instead of passing the touch to
	 * the form below.
	 */
	private View.OnTouchListener maskTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			CommonUtil.setSoftInputVisible(getContext(), false, rootView);
			rootView.clearFocus();
			return true;
		}
	};

	/**
	 * The three modes are filled by list position in onSuccess and are all assigned together.
	 * selectedMode follows currentMode and is only set in updateDeliveryModeTabs, so it stays null
	 * until the modes arrive, and submit refuses to send while it is null.
	 */
	private DeliveryInfo publicMode, motoMode, carMode, selectedMode;

	/**
	 * Tab indices for currentMode, not server ids; the car fields at submit are chosen by
	 * selectedMode.iId instead. currentMode is a field, so the chosen tab survives a rebuild of
	 * the view.
	 */
	private final int modePublic = 0,modeMoto = 1,modeCar = 2;
	private int currentMode = modePublic;

	private Spinner carNumSpinner;
	/**
	 * Slot codes written to picTarget by the photo clicks and matched in onActivityResult. picUser
	 * and picIdFront also serve as the permission request codes for the album and the camera,
	 * whichever slot is being filled.
	 */
	private final int picMix = 5;//合照
	private final int picUser = 6;//本人照
	private final int picIdFront = 7;//证件正面
	private final int picIdBack = 8;//证件反面
	private final int picCar = 9;//车辆照片
	private final int picCarId = 10;//车辆证件
	/**
	 * Taken once in onCreateView; gives the default date text, the picker's start date and its
	 * maximum date.
	 */
	private Calendar calendar;
	private DatePickerDialog datePickerDialog;
	/**
	 * Date shown on carDateBtn as year-month-day with no zero padding; kept in the field so a
	 * rebuilt view can show it again.
	 */
	private String carDateText;
	private ArrayAdapter provinceAdapter, carNumAdapter;
	/**
	 * Plate prefixes for the chosen province; carNumPrefix holds the selected entry and is put in
	 * front of the typed plate text at submit.
	 */
	private String[] carNumbers;
	private String carNumPrefix;
	private CourierEquipAdapter equipAdapter;

	//图片路径
	private String mixPicPath, userPicPath, idFrontPath, idBackPath, carPicPath, carIdPicPath;
	/**
	 * Photo path taken from the camera intent's "froCameraPic" extra before launch; read when
	 * result 513 returns and deleted in onDestroy.
	 */
	private String cameraPicPath;
	//------------------------lifeCycle-----------------------------
	public CourierApplyInfo() {
		super();
	}

	/**
	 * Packs the inputs into the arguments Bundle, which the framework keeps across fragment
	 * recreation; the keys must match the ones onCreate reads exactly as they are spelled.
	 */
	public static CourierApplyInfo newInstance(final int fromPage, final String pAgreenmentTile,
	                                           final String pAgreenmentContent, final String deliverTitle,
	                                           String deliverContent, final boolean pIsHandleSuccess) {
		CourierApplyInfo fragment = new CourierApplyInfo();
		Bundle params = new Bundle();
		params.putInt("fromPage", fromPage);
		params.putString("agreenmentTile", pAgreenmentTile);
		params.putString("agreenmentContent", pAgreenmentContent);
		params.putString("deliverTitle", deliverTitle);
		params.putString("deliverContent", deliverContent);
		params.putBoolean("isHandleSuccess", pIsHandleSuccess);
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement ContentHost, otherwise this cast throws
		// ClassCastException.
		if (activityHost == null) {
			activityHost = (ContentHost) getActivity();
		}
		// Without arguments the fields keep their defaults: fromPage 0, null dialog texts and
		// isHandleSuccess false.
		if (getArguments() != null) {
			//保存startFragment所属的container类型
			fromPage = getArguments().getInt("fromPage");
			agreementTitle = getArguments().getString("agreenmentTile");
			agreementContent = getArguments().getString("agreenmentContent");
			deliverTitle = getArguments().getString("deliverTitle");
			deliverContent = getArguments().getString("deliverContent");
			isHandleSuccess = getArguments().getBoolean("isHandleSuccess");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.courier_root_apply, container, false);

		//标题栏
		Toolbar naviMainPage = (Toolbar) rootView.findViewById(R.id.courierApply_infoMain_toolbar);
		// Sizes and margins are set in code through ViewHelper against the inherited screenWidth,
		// not taken only from the layout.
		ViewHelper.getInstance().setScaledSize(naviMainPage, screenWidth, -1, ScreenDimens.itemHeight);
		//标题栏背景色
		ViewStyles.applyAppBarStyle(naviMainPage);
		//返回按钮
		Button btnBack = (Button) rootView.findViewById(R.id.courierApply_infoMain_naviLeftBtn);
		ViewHelper.getInstance().setBackgroundRes(btnBack, R.drawable.ic_back);
		ViewHelper.getInstance().setScaledSize(btnBack, screenWidth, 64, 64);
		ViewHelper.getInstance().setMargins(btnBack, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
		btnBack.setOnClickListener(this);
		//协议按钮
		Button btnProtocal = (Button) rootView.findViewById(R.id.courierApply_infoMain_naviRightBtn);
		ViewHelper.getInstance().setScaledSize(btnProtocal, screenWidth, 100, 68);
		ViewHelper.getInstance().recycleBackground(btnProtocal);
		// Text size unit 0 is TypedValue.COMPLEX_UNIT_PX, so the ScreenDimens values are used as
		// raw pixels; the same holds for every setTextSize(0, …) below.
		btnProtocal.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setMargins(btnProtocal, -1, -1, ScreenDimens.scaledMargin, -1);
		btnProtocal.setOnClickListener(this);
		//标题
		TextView titleTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_naviMidTv);
		titleTv.setTextSize(0, ScreenDimens.dp40);

		//编辑框左右缩进
		final int editIndent = ScreenDimens.scaleWidth(30);
		//scrollview
		ScrollView sView = (ScrollView) rootView.findViewById(R.id.courierApply_infoMain_scrollView);
		ViewHelper.getInstance().setScaledSize(sView, screenWidth, 630, -1);
		//证件照拍哪
		TextView pictureTitleTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_IDPicDescriTv);
		pictureTitleTv.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledMargins(pictureTitleTv, -1, 50, -1, 20);

		//证件照--合照
		View picBannerView = rootView.findViewById(R.id.courierApply_infoMain_picView1);
		ViewHelper.getInstance().setScaledMargins(picBannerView, -1, -1, -1, 10);
		mixPicImv = (ImageView) rootView.findViewById(R.id.courierApply_infoMain_IDPicMixImv);
		ViewHelper.getInstance().setScaledSize(mixPicImv, screenWidth, 270, 196);
		//设置默认图片
		ViewHelper.getInstance().setBackgroundImage(mixPicImv, R.drawable.courier_id_pic_mix);
		mixPicImv.setOnClickListener(this);
		//证件照--本人照
		userPicImv = (ImageView) rootView.findViewById(R.id.courierApply_infoMain_userPicImv);
		ViewHelper.getInstance().setScaledSize(userPicImv, screenWidth, 270, 196);
		//设置默认图片
		ViewHelper.getInstance().setBackgroundImage(userPicImv, R.drawable.courier_id_pic_user);
		userPicImv.setOnClickListener(this);

		TextView PicMixDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_IDPicMixTv);
		PicMixDescriTv.setTextSize(0, ScreenDimens.dp23);
		ViewHelper.getInstance().setScaledSize(PicMixDescriTv, screenWidth, 270, -1);

		TextView userPicDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_userPicTv);
		ViewHelper.getInstance().setScaledSize(userPicDescriTv, screenWidth, 270, -1);
		userPicDescriTv.setTextSize(0, ScreenDimens.dp23);

		//证件照--证件正反面
		View picBannerView2 = rootView.findViewById(R.id.courierApply_infoMain_picView2);
		ViewHelper.getInstance().setScaledMargins(picBannerView2, -1, 50, -1, 10);
		idFrontImv = (ImageView) rootView.findViewById(R.id.courierApply_infoMain_IDPicFrontImv);
		ViewHelper.getInstance().setScaledSize(idFrontImv, screenWidth, 270, 196);
		//设置默认图片
		ViewHelper.getInstance().setBackgroundImage(idFrontImv, R.drawable.courier_id_pic_front);
		idFrontImv.setOnClickListener(this);
		idBackImv = (ImageView) rootView.findViewById(R.id.courierApply_infoMain_IDPicBackImv);
		ViewHelper.getInstance().setScaledSize(idBackImv, screenWidth, 270, 196);
		//设置默认图片
		ViewHelper.getInstance().setBackgroundImage(idBackImv, R.drawable.courier_id_pic_back);
		idBackImv.setOnClickListener(this);
		//描述
		TextView frontDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_IDPicFrontTv);
		ViewHelper.getInstance().setScaledSize(frontDescriTv, screenWidth, 270, -1);
		frontDescriTv.setTextSize(0, ScreenDimens.dp23);
		TextView backDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_IDPicBackTv);
		ViewHelper.getInstance().setScaledSize(backDescriTv, screenWidth, 270, -1);
		backDescriTv.setTextSize(0, ScreenDimens.dp23);
		//姓名描述
		TextView nameDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_nameDescriTv);
		nameDescriTv.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledMargins(nameDescriTv, -1, 38, -1, 10);
		nameEdit = (EditText) rootView.findViewById(R.id.courierApply_infoMain_nameEditTv);
		ViewHelper.getInstance().setScaledSize(nameEdit, screenWidth, -1, 80);
		nameEdit.setTextSize(0, ScreenDimens.dp30);
		nameEdit.setBackgroundResource(R.drawable.common_edit_bg);
		nameEdit.setPadding(editIndent, 0, 0, 0);
		//身份证号码描述
		TextView idDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_IDNumberTv);
		idDescriTv.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledMargins(idDescriTv, -1, 20, -1, 10);
		idNumberEdit = (EditText) rootView.findViewById(R.id.courierApply_infoMain_IDNumberEditTv);
		ViewHelper.getInstance().setScaledSize(idNumberEdit, screenWidth, -1, 80);
		idNumberEdit.setTextSize(0, ScreenDimens.dp30);
		idNumberEdit.setBackgroundResource(R.drawable.common_edit_bg);
		idNumberEdit.setPadding(editIndent, 0, 0, 0);
		//联系方式描述
		TextView phoneDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_phoneDescriTv);
		phoneDescriTv.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledMargins(phoneDescriTv, -1, 20, -1, 10);
		phoneEdit = (EditText) rootView.findViewById(R.id.courierApply_infoMain_userPhoneEditTv);
		ViewHelper.getInstance().setScaledSize(phoneEdit, screenWidth, -1, 80);
		phoneEdit.setTextSize(0, ScreenDimens.dp30);
		phoneEdit.setBackgroundResource(R.drawable.common_edit_bg);
		phoneEdit.setPadding(editIndent, 0, 0, 0);
		//地址描述
		TextView addrDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_addrDescriTv);
		addrDescriTv.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledMargins(addrDescriTv, -1, 20, -1, 10);
		addrEdit = (EditText) rootView.findViewById(R.id.courierApply_infoMain_addrEditTv);
		ViewHelper.getInstance().setScaledSize(addrEdit, screenWidth, -1, 80);
		addrEdit.setTextSize(0, ScreenDimens.dp30);
		addrEdit.setBackgroundResource(R.drawable.common_edit_bg);
		addrEdit.setPadding(editIndent, 0, 0, 0);

		// >----------------------------------- 配送模式选择 ----------------------------------------<

		//配送模式标题
		View dManageTView = rootView.findViewById(R.id.courierApply_infoMain_deliverModeTitleView);
		ViewHelper.getInstance().setScaledMargins(dManageTView, -1, 20, -1, 10);
		dManageTView.setMinimumHeight(ScreenDimens.scaleWidth(80));

		//配送模式说明按钮(点击弹出说明对话框)
		Button modeNoteBtn = (Button) rootView.findViewById(R.id.courierApply_infoMain_deliverModeNoteBtn);
		ViewHelper.getInstance().setScaledSize(modeNoteBtn, screenWidth, 50, 50);
		ViewHelper.getInstance().setBackgroundRes(modeNoteBtn, R.drawable.ic_note_info);
		modeNoteBtn.setOnClickListener(this);

		TextView manageTItleTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_deliverModeDescriTv);
		manageTItleTv.setTextSize(0, ScreenDimens.dp30);

		//配送模式
		final int manageModeHeight = ScreenDimens.scaleWidth(50);
		View dMView = rootView.findViewById(R.id.courierApply_infoMain_deleverModeView);
		ViewHelper.getInstance().setScaledMargins(dMView, -1, 20, -1, 10);

		//公共
		rootView.findViewById(R.id.deliveryMode_addNew_publicBtnView).setOnClickListener(this);
		publicIcon = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_publicIcon);
		ViewHelper.getInstance().setScaledSize(publicIcon, screenWidth, 80, 80);
		publicNameTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_publicNameTv);
		publicNameTv.setTextSize(0, ScreenDimens.dp30);
		publicNameTv.setMinHeight(manageModeHeight);
		publicWeightTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_publicWeightTv);
		publicWeightTv.setTextSize(0, ScreenDimens.dp23);
		publicWeightTv.setMinHeight(manageModeHeight);
		TextView publicStatus = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_publicApplyStatusTv);
		// The per-mode apply status labels are hidden for all three modes.
		publicStatus.setVisibility(View.GONE);//暂时隐藏状态view

		//电动车
		rootView.findViewById(R.id.deliveryMode_addNew_motoBtnView).setOnClickListener(this);
		motoIcon = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_motoIcon);
		ViewHelper.getInstance().setScaledSize(motoIcon, screenWidth, 80, 80);
		motoNameTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_motoNameTv);
		motoNameTv.setTextSize(0, ScreenDimens.dp30);
		motoNameTv.setMinHeight(manageModeHeight);
		motoWeightTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_motoWeightTv);
		motoWeightTv.setTextSize(0, ScreenDimens.dp23);
		motoWeightTv.setMinHeight(manageModeHeight);
		TextView motoStatus = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_motoApplyStatusTv);
		motoStatus.setVisibility(View.GONE);//暂时隐藏状态view

		//汽车
		rootView.findViewById(R.id.deliveryMode_addNew_carBtnView).setOnClickListener(this);
		carIcon = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_carIcon);
		ViewHelper.getInstance().setScaledSize(carIcon, screenWidth, 80, 80);
		carNameTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carNameTv);
		carNameTv.setTextSize(0, ScreenDimens.dp30);
		carNameTv.setMinHeight(manageModeHeight);
		carWeightTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carWeightTv);
		carWeightTv.setTextSize(0, ScreenDimens.dp23);
		carWeightTv.setMinHeight(manageModeHeight);
		TextView carStatus = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carApplyStatusTv);
		carStatus.setVisibility(View.GONE);//暂时隐藏状态view

		// >----------------------------------- 车辆信息:若是选择物流需要显示信息 ----------------------------------------<

		View lineView = rootView.findViewById(R.id.deliveryMode_addNew_bomInfoLine);
		ViewHelper.getInstance().setScaledSize(lineView, screenWidth, -1, ScreenDimens.intScale);
		ViewHelper.getInstance().setScaledMargins(lineView, -1, 20, -1, -1);

		//汽车不同 >---------------
		carDetailView = rootView.findViewById(R.id.deliveryMode_addNew_carDetailView);
		ViewHelper.getInstance().setScaledMargins(carDetailView, -1, 20, -1, 20);
		
		//车牌号
		//车牌号描述
		TextView carNumDescriTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carNumberTv);
		carNumDescriTv.setTextSize(0, ScreenDimens.dp30);
		carNumDescriTv.setMinHeight(manageModeHeight);

		Spinner provinceSp = (Spinner) rootView.findViewById(R.id.deliveryMode_carNum_province);
		ViewHelper.getInstance().setScaledSize(provinceSp, screenWidth, 210, 80);

		carNumSpinner = (Spinner) rootView.findViewById(R.id.deliveryMode_carNum_valueTv);
		ViewHelper.getInstance().setScaledSize(carNumSpinner, screenWidth, 210, 80);

		// This line holds two statements: the lookup and the text size.
		carNumberEdit = (EditText) rootView.findViewById(R.id.deliveryMode_addNew_carNumberEditTv);		carNumberEdit.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(carNumberEdit, screenWidth, -1, 80);
		carNumberEdit.setPadding(ScreenDimens.scaleWidth(10), 0, ScreenDimens.scaleWidth(10), 0);

		//注册日期
		TextView carDateDescriTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carDateTv);
		carDateDescriTv.setTextSize(0, ScreenDimens.dp30);
		carDateDescriTv.setMinHeight(manageModeHeight);

		//日期按钮
		ImageButton carDateRightArrow = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_carDateArrow);
		ViewHelper.getInstance().setScaledSize(carDateRightArrow, screenWidth, 28, 28);
		ViewHelper.getInstance().setBackgroundRes(carDateRightArrow, R.drawable.ic_triangle_right);

		carDateBtn = (Button) rootView.findViewById(R.id.deliveryMode_addNew_carDateBtn);
		carDateBtn.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(carDateBtn, screenWidth, -1, 80);
		carDateBtn.setPadding(ScreenDimens.scaleWidth(30), 0, 0, 0);
		ViewHelper.getInstance().setScaledMargins(carDateBtn, -1, -1, -1, 20);
		carDateBtn.setOnClickListener(this);

		//车辆照片及车辆证件照
		View carImgView = rootView.findViewById(R.id.deliveryMode_addNew_carImvView);
		ViewHelper.getInstance().setScaledSize(carImgView, screenWidth, 630, -1);
		ViewHelper.getInstance().setScaledMargins(carImgView, -1, 30, -1, 30);

		carPicImv = (ImageView) rootView.findViewById(R.id.deliveryMode_addNew_carPicImv);
		carPicImv.setOnClickListener(this);
		TextView carPicDescriTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carPicDescriTv);
		carPicDescriTv.setTextSize(0, ScreenDimens.dp26);
		carPicDescriTv.setMinHeight(manageModeHeight);

		carIdImv = (ImageView) rootView.findViewById(R.id.deliveryMode_addNew_carIDImv);
		carIdImv.setOnClickListener(this);
		TextView carIDDescriTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carIDDescriTv);
		carIDDescriTv.setTextSize(0, ScreenDimens.dp26);
		carIDDescriTv.setMinHeight(manageModeHeight);

		ViewHelper.getInstance().setScaledSize(carPicImv, screenWidth, 280, 203);
		ViewHelper.getInstance().setScaledSize(carIdImv, screenWidth, 280, 203);
		ViewHelper.getInstance().setBackgroundImage(carPicImv, R.drawable.deliver_car_pic_default);
		ViewHelper.getInstance().setBackgroundImage(carIdImv, R.drawable.deliver_car_pic_default);

		ViewHelper.getInstance().setScaledSize(carPicDescriTv, screenWidth, 280, -1);
		ViewHelper.getInstance().setScaledSize(carIDDescriTv, screenWidth, 280, -1);

		// >----------------------------------- 邀请码填写 ----------------------------------------<

		View codeView = rootView.findViewById(R.id.courierApply_infoMain_codeView);
		ViewHelper.getInstance().setScaledSize(codeView, screenWidth, -1, 80);
		ViewHelper.getInstance().setScaledMargins(codeView, -1, 50, -1, -1);
		TextView codeDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_codeDescriTv);
		codeDescriTv.setTextSize(0, ScreenDimens.dp26);
		int codePadding = ScreenDimens.scaleWidth(20);
		codeDescriTv.setPadding(codePadding, 0, codePadding, 0);
		inviteCodeEdit = (EditText) rootView.findViewById(R.id.courierApply_infoMain_codeEditTv);
		inviteCodeEdit.setTextSize(0, ScreenDimens.dp30);
		inviteCodeEdit.setBackgroundResource(R.drawable.common_edit_bg);
		inviteCodeEdit.setPadding(editIndent, 0, 0, 0);

		// >----------------------------------- 设备 ----------------------------------------<

		View equipView = rootView.findViewById(R.id.courierApply_infoMain_equipView);
		ViewHelper.getInstance().setScaledMargins(equipView, -1, 20, -1, -1);
		equipCheckBox = (CheckBox) rootView.findViewById(R.id.courierApply_infoMain_equipCheckBtn);
		ViewHelper.getInstance().setScaledSize(equipCheckBox, screenWidth, 38, 38);
		TextView equipDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_equipDescriTv);
		equipDescriTv.setTextSize(0, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledMargins(equipDescriTv, 32, -1, -1, -1);
		equipDescriTv.setOnClickListener(this);
		equipShowBtn = rootView.findViewById(R.id.courierApply_infoMain_equipShowBtn);
		ViewHelper.getInstance().setScaledMargins(equipShowBtn, -1, 15, -1, -1);
		equipShowBtn.setBackgroundResource(R.drawable.common_green_btn);
		equipShowBtn.setOnClickListener(this);
		TextView showDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_equipShowDescriTv);
		showDescriTv.setTextSize(0, ScreenDimens.dp23);
		int equipPadding = codePadding;
		// The left padding is the full scaled value and the other sides are half of it; a scaled
		// value of 20 gives 20 left and 10 elsewhere, and integer division rounds an odd value
		// down.
		showDescriTv.setPadding(equipPadding, equipPadding / 2, equipPadding / 2, equipPadding / 2);
		equipShowArrow = (ImageView) rootView.findViewById(R.id.courierApply_infoMain_equipShowArrow);
		ViewHelper.getInstance().setScaledSize(equipShowArrow, screenWidth, 30, 30);

		equipPicView = rootView.findViewById(R.id.courierApply_infoMain_equipPicView);
		ViewHelper.getInstance().setScaledMargins(equipPicView, -1, 20, -1, -1);
		GridView gridView = (GridView) rootView.findViewById(R.id.courierApply_infoMain_equipPicGridView);
		//去除按下item背景
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		//参数
		int[] images = {R.drawable.courier_equipment_cap, R.drawable.courier_equipment_box, R.drawable.courier_equipment_card};
		// The adapter gets the three equipment drawables listed above.
		equipAdapter = new CourierEquipAdapter(getContext(), images, 630);
		gridView.setAdapter(equipAdapter);
		TextView picDescriTv = (TextView) rootView.findViewById(R.id.courierApply_infoMain_equipPicDescriTv);
		picDescriTv.setPadding(equipPadding, equipPadding / 2, equipPadding / 2, equipPadding / 2);
		picDescriTv.setTextSize(0, ScreenDimens.dp26);
		picDescriTv.setText(getString(R.string.courier_equipment_note));

		// Checking shows the expand button; unchecking hides it and also collapses the picture
		// panel, so checking again starts collapsed.
		equipCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				equipShowBtn.setVisibility(View.VISIBLE);
				equipShowBtn.setEnabled(true);
			} else {
				equipShowBtn.setVisibility(View.GONE);
				equipShowBtn.setEnabled(false);
				isEquipPicShown = false;
				updateEquipmentView();
			}
		});

		// >----------------------------------- 确认申请 ----------------------------------------<
		Button goBtn = (Button) rootView.findViewById(R.id.courierApply_infoMain_goBtn);
		ViewHelper.getInstance().setScaledSize(goBtn, screenWidth, -1, 100);
		goBtn.setBackgroundResource(R.drawable.common_green_btn);
		ViewHelper.getInstance().setScaledMargins(goBtn, -1, 60, -1, 50);
		goBtn.setTextSize(0, ScreenDimens.dp30);
		goBtn.setOnClickListener(this);

		// >------------------------------------------------------------------------------------------<
		sView.setOnTouchListener((v, event) -> {
			CommonUtil.setSoftInputVisible(getContext(), false, rootView);
			// Returns false so the ScrollView still scrolls; the touch only hides the keyboard
			// first.
			return false;
		});

		// >----------------------------------- match----------------------------------------<
		//默认全屏拦截
		matchingView = rootView.findViewById(R.id.courierApply_infoMain_matchUitlView);
		// Submit makes the overlay visible and onError hides it again.
		matchingView.setOnTouchListener(maskTouchListener);
		// >----------------------------------- other ----------------------------------------<
		if (loginUserInfo == null) {
			loginUserInfo = SessionUtil.getInstance().getLoginUserInfo();
		}

		// >----------------------------------- 日期 ----------------------------------------<
		calendar = Calendar.getInstance();

		// Cached for the color lookups in updateDeliveryModeTabs.
		resources = getResources();

		// >--- 车牌号 --
		final String[] mProviceName = CarNumberProvider.getInstance().getProvinceList();

		provinceAdapter = new ArrayAdapter<>(getContext(), R.layout.courier_delivery_spinner_view, mProviceName);
		provinceAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
		provinceSp.setAdapter(provinceAdapter);
		// Choosing a province rebuilds the plate prefix spinner and resets carNumPrefix to that
		// province's first prefix.
		provinceSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
			                           final long id) {
				loadCarNumbers(position);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		carNumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
			                           final long id) {
				// Replaces the default prefix that loadCarNumbers set with the user's choice.
				carNumPrefix = (String) carNumAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		//隐藏设备信息
		updateEquipmentView();

		// Restore branch: the modes were already loaded, so the stored date, plate list and mode
		// objects are put back into the new views without any network call.
		if (isMethodLoaded) {
			carDateBtn.setText(carDateText);
			//更新车牌号spinner信息
			carNumAdapter = new ArrayAdapter<>(getContext(), R.layout.courier_delivery_spinner_view, carNumbers);
			carNumAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
			carNumSpinner.setAdapter(carNumAdapter);
			//更新三种配送方式显示信息
			updateDeliveryViews();
		} else {
			//加载第一个省车牌号信息
			loadCarNumbers(0);
			// Calendar.MONTH counts from zero, so month index 2 becomes "3"; day and month are not
			// padded, so single digits stay single.
			carDateText = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
			carDateBtn.setText(carDateText);
			// Asynchronous: the tabs keep their layout defaults until onSuccess fills them.
			loadDeliveryMethods();
		}

		return rootView;
	}

	/**
	 * Shows or hides the equipment pictures and switches the arrow between pointing down (open)
	 * and pointing right (closed), driven by isEquipPicShown.
	 */
	private void updateEquipmentView() {
		if (isEquipPicShown) {
			equipPicView.setVisibility(View.VISIBLE);
			ViewHelper.getInstance().setBackgroundRes(equipShowArrow, R.drawable
					.ic_triangle_down_white);
		} else {
			equipPicView.setVisibility(View.GONE);
			ViewHelper.getInstance().setBackgroundRes(equipShowArrow, R.drawable
					.ic_triangle_right_white);
		}
	}

	private void loadDeliveryMethods() {
		//获取所有配送方式
		final HashMap<String, String> initParam = new HashMap<>();
		// Empty parameter map; the answer comes back to onSuccess or onError under the API name
		// "getalldeliverymethod".
		webUtil.sendRequest("getalldeliverymethod", initParam, null, true, true, this);
	}

	/**
	 * Returns early until onSuccess has set the modes; because all three are assigned together, a
	 * non-null publicMode means motoMode and carMode are set too.
	 */
	private void updateDeliveryViews() {
		if (publicMode == null) {
			return;
		}
		//设置标题
		publicNameTv.setText(publicMode.iMethodName);
		publicWeightTv.setText(publicMode.iWeight);

		motoNameTv.setText(motoMode.iMethodName);
		motoWeightTv.setText(motoMode.iWeight);

		carNameTv.setText(carMode.iMethodName);
		carWeightTv.setText(carMode.iWeight);

		updateDeliveryModeTabs();
	}

	/**
	 * Sets selectedMode from currentMode and highlights one tab: its icon gets the pressed
	 * drawable and its texts the dark color, while the other two get the normal drawable and the
	 * light color.
	 */
	private void updateDeliveryModeTabs() {
		if (publicMode == null) {
			return;
		}
		//更新标题及车件信息显示
		if (currentMode == modePublic) {
			selectedMode = publicMode;
			carDetailView.setVisibility(View.GONE);
			ViewHelper.getInstance().setBackgroundRes(publicIcon, R.drawable.deliver_public_press);
			ViewHelper.getInstance().setBackgroundRes(motoIcon, R.drawable.deliver_moto_nor);
			ViewHelper.getInstance().setBackgroundRes(carIcon, R.drawable.deliver_car_nor);

			publicNameTv.setTextColor(resources.getColor(R.color.colorTextDark));
			publicWeightTv.setTextColor(resources.getColor(R.color.colorTextDark));
			motoNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
			motoWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));
			carNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
			carWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));
		} else if (currentMode == modeMoto) {
			selectedMode = motoMode;
			carDetailView.setVisibility(View.GONE);
			ViewHelper.getInstance().setBackgroundRes(publicIcon, R.drawable.deliver_public_nor);
			ViewHelper.getInstance().setBackgroundRes(motoIcon, R.drawable.deliver_moto_press);
			ViewHelper.getInstance().setBackgroundRes(carIcon, R.drawable.deliver_car_nor);

			publicNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
			publicWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));
			motoNameTv.setTextColor(resources.getColor(R.color.colorTextDark));
			motoWeightTv.setTextColor(resources.getColor(R.color.colorTextDark));
			carNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
			carWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));
		} else if (currentMode == modeCar) {
			selectedMode = carMode;
			// Only the car tab shows the plate, date and car photo section.
			carDetailView.setVisibility(View.VISIBLE);
			ViewHelper.getInstance().setBackgroundRes(publicIcon, R.drawable.deliver_public_nor);
			ViewHelper.getInstance().setBackgroundRes(motoIcon, R.drawable.deliver_moto_nor);
			ViewHelper.getInstance().setBackgroundRes(carIcon, R.drawable.deliver_car_press);

			publicNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
			publicWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));
			motoNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
			motoWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));
			carNameTv.setTextColor(resources.getColor(R.color.colorTextDark));
			carWeightTv.setTextColor(resources.getColor(R.color.colorTextDark));
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs in onDestroy, not onDestroyView, so the camera file is kept while only the view is
		// rebuilt.
		PhotoHelper.getInstance().deleteFile(cameraPicPath);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Hands the result, with this fragment as the PermissionGrant, to PermissionUtil; the two
		// callbacks below handle the request codes.
		PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onPermissionDenied(final int requestCode) {

		// picUser is the album request code. When shouldShowRequestPermissionRationale is false
		// after a denial, Android will not show the request again, so this branch offers the app
		// settings instead; when it is true the method just returns.
		if (requestCode == picUser) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission
					.READ_EXTERNAL_STORAGE)) {
				return;
			}

			// The left button only closes the dialog; the right one opens the app settings.
			CommonAlertDialog alertDialog = new CommonAlertDialog(getActivity(), false,
					getString(R.string.reminder), getString(R.string.Permission_StorageSate_setting),
					getString(R.string.cancel), getString(R.string.certain));

			alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
				@Override
				public void onLeftClick() {
				}

				@Override
				public void onRightClick() {
					CommonUtil.openAppSettings(getContext(), false);
				}
			});
			alertDialog.show();

		} else if (requestCode == picIdFront) {
			// Camera branch, reached through the picIdFront request code; it follows the same
			// steps as the storage branch above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
				return;
			}

			CommonAlertDialog alertDialog = new CommonAlertDialog(getActivity(), false,
					getString(R.string.reminder), getString(R.string.Permission_camera_setting),
					getString(R.string.cancel), getString(R.string.certain));

			alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
				@Override
				public void onLeftClick() {
				}

				@Override
				public void onRightClick() {
					CommonUtil.openAppSettings(getContext(), false);
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public void onPermissionGranted(final int requestCode) {
		if (requestCode == picUser) {
			// Album picker for images; the result comes back to onActivityResult with code 512.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 512);
		} else if (requestCode == picIdFront) {
			Intent intent = PhotoHelper.getInstance().createCameraIntent();
			if (intent != null) {
				// The path is saved before launch because the camera writes to that file and the
				// result intent is not read for it.
				cameraPicPath = intent.getStringExtra("froCameraPic");
				// Launched through the host activity, so the result first reaches the activity's
				// onActivityResult under code 513.
				getActivity().startActivityForResult(intent, 513);
			}
		}
	}

	@Override
	public void onError(final String apiName, final int errorCode, final int errorCodeInj, final String errorDes) {
		// Removes the overlay and loading indicator on every error so the form can be used again.
		matchingView.setVisibility(View.GONE);
		hideLoading();
		// -6001 and -6002 leave the form for another page; -1009, -2002 and -6003 show a specific
		// toast.
		if (errorCode == -6001) {
			//已处理
			CourierApplieding appliedingPage = CourierApplieding.newInstance(PrefStore.readPref("courierApplyImg"));
			activityHost.replaceFragment(appliedingPage, false, true, true);

		} else if (errorCode == -6002) {
			//已处理
			ExpressHomeFragment expressHomeFragment = ExpressHomeFragment.newInstance();
			activityHost.replaceFragment(expressHomeFragment, false, true, true);
		}  else if (errorCode == -1009) {
			//邀请码不存在
			ViewHelper.getInstance().showToast(getString(R.string.invite_courierCode_error));
		} else if (errorCode == -2002) {
			//邀请码过期
			ViewHelper.getInstance().showToast(getString(R.string.invite_courierCode_invalid));
		}else if(errorCode == -6003){
			//身份证重复
			ViewHelper.getInstance().showToast(getString(R.string.invite_courierIDcard_repeat));
		}else {
			// Any other code goes to ErrorHandler together with the server's description.
			ErrorHandler.showError(errorCode, errorDes);
		}
	}

	@Override
	public void onSuccess(final String apiName, final String sJsonString) {
		Logger.log(tag, "didFinish sJsonString====" + sJsonString);
		Gson gson = new Gson();

		// Matched exactly, while the submit name below is compared ignoring case.
		if (apiName.equals("getalldeliverymethod")) {
			//所有配送方式列表
			isMethodLoaded = true;
			ResultData.getAllDeliveryModeResult deliverygetResult = gson.fromJson(sJsonString,
					ResultData.getAllDeliveryModeResult.class);

			ArrayList<DeliveryInfo> methodList = new ArrayList<DeliveryInfo>();
			// A null or empty list from the server gives an empty methodList, which the size check
			// below rejects.
			if (deliverygetResult.iMethodList != null && deliverygetResult.iMethodList.size() > 0) {
				methodList.addAll(deliverygetResult.iMethodList);
			}

			// With fewer than three modes the fields stay null: the tabs are never filled and
			// submit stops at the "no mode selected" toast.
			if (methodList.size() < 3) {
				return;
			}
			//初始化
			publicMode = methodList.get(0);
			motoMode = methodList.get(1);
			carMode = methodList.get(2);

			updateDeliveryViews();

		} else if (apiName.equalsIgnoreCase("applyforcourier")) {
			//快线申请
			if (fromPage == ResultStateMain.stateCodeN) {
				//全局返回
				activityHost.popAllFragments();
				//加载待审核页面
				CourierApplieding pApplieding = CourierApplieding.newInstance(PrefStore.readPref("courierApplyImg"));
				activityHost.replaceFragment(pApplieding, false, true, true);
			} else {
				if (isHandleSuccess) {
					startActivity(new Intent(getActivity(), RootContainerActivity.class));
				} else {
					Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
					intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
					startActivity(intent);
					// Slide animation for the change to the login container.
					getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
				// Finishes the current activity once the next one has been started, whichever
				// branch ran.
				getActivity().finish();
			}
		}
	}

	/**
	 * Rebuilds the plate prefix spinner for one province index. It indexes carNumbers[0], so the
	 * provider must return a non-empty array for every province.
	 */
	public void loadCarNumbers(final int province) {
		//加载该省车牌号信息
		carNumbers = CarNumberProvider.getInstance().getCarNumbers(province);

		carNumAdapter = new ArrayAdapter<>(getContext(), R.layout.courier_delivery_spinner_view, carNumbers);
		carNumAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
		carNumSpinner.setAdapter(carNumAdapter);
		// Gives the submit a prefix even when the user never touches the prefix spinner.
		carNumPrefix = carNumbers[0];
	}

	@Override
	public void onActivityResult(final int pRequestCode, final int pResultCode, final Intent intent) {
		super.onActivityResult(pRequestCode, pResultCode, intent);
		Logger.log(tag, "requestCode====" + pRequestCode + "; resultCode====" + pResultCode);

		// A cancelled pick or capture changes nothing; picTarget keeps the slot until the next
		// click replaces it.
		if (pResultCode != Activity.RESULT_OK) {
			return;
		}
		if (pRequestCode == 512) {
			//从相册返回
			Uri imageUri = intent.getData();
			// Asks the content resolver for the file path column. A null cursor falls back to the
			// URI's own path; a cursor with no row or no such column ends the method without
			// setting a photo.
			String pathColumn[] = {MediaStore.Images.Media.DATA};
			Cursor cursor = getActivity().getContentResolver().query(imageUri, pathColumn, null, null, null);
			String picturePath;
			if (cursor != null) {
				boolean hasRow = cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(pathColumn[0]);
				if (!hasRow || columnIndex < 0) {
					cursor.close();
					return;
				}
				picturePath = cursor.getString(columnIndex);
				cursor.close();
			} else {
				picturePath = imageUri.getPath();
			}

			//按照头像保存
			File pictureFile = PhotoHelper.getInstance().saveCompressedImage(picturePath, null, "profile", 500);
			if (pictureFile == null || !pictureFile.exists()) {
				return;
			}
			// Stores the compressed file's path, which is what submit uploads, and shows it in the
			// view for the slot saved in picTarget; at the initial -1 no branch matches.
			if (picTarget == picMix) {
				mixPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, mixPicPath).into(mixPicImv);
			} else if (picTarget == picUser) {
				userPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, userPicPath).into(userPicImv);
			} else if (picTarget == picIdFront) {
				idFrontPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, idFrontPath).into(idFrontImv);
			} else if (picTarget == picIdBack) {
				idBackPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, idBackPath).into(idBackImv);
			} else if (picTarget == picCar) {
				carPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, carPicPath).into(carPicImv);
			} else if (picTarget == picCarId) {
				carIdPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, carIdPicPath).into(carIdImv);
			}
		} else if (pRequestCode == 513) {
			//从相机返回
			String profilePath = cameraPicPath;
			// No launch ever saved a path, so there is nothing to read.
			if (profilePath == null) {
				return;
			}
			File imageFile = new File(profilePath);
			Logger.log(tag, "________profilePath===_____" + profilePath);
			// A missing or zero-length file means the camera wrote nothing; the path is cleared
			// and no slot changes.
			if (!imageFile.exists() || imageFile.length() <= 0) {
				cameraPicPath = null;
				return;
			}

			// The same compression and slot assignment as the album branch, with the camera file
			// as input.
			File pictureFile = PhotoHelper.getInstance().saveCompressedImage(profilePath, null, "profile", 500);
			if (pictureFile == null || !pictureFile.exists()) {
				return;
			}

			if (picTarget == picMix) {
				mixPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, mixPicPath).into(mixPicImv);
			} else if (picTarget == picUser) {
				userPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, userPicPath).into(userPicImv);
			} else if (picTarget == picIdFront) {
				idFrontPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, idFrontPath).into(idFrontImv);
			} else if (picTarget == picIdBack) {
				idBackPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, idBackPath).into(idBackImv);
			} else if (picTarget == picCar) {
				carPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, carPicPath).into(carPicImv);
			} else if (picTarget == picCarId) {
				carIdPicPath = pictureFile.getAbsolutePath();
				GlideUtil.loadFragmentUrlWithLoading(this, carIdPicPath).into(carIdImv);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		int vID = v.getId();
		PictureModeDialog picMode;
		CourierAgreementDialog dialog;
		String carNumState;
		switch (vID) {
			// Checks run in a fixed order (mix, user, ID front, ID back photos, then name, ID
			// number, phone, address, mode); the first failure shows its toast and stops, so only
			// one problem is reported per tap.
			case R.id.courierApply_infoMain_goBtn:
				//fragment点击处理
				if (mixPicPath == null) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_IDCard_mixPic));
					return;
				}
				//本人
				if (userPicPath == null) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_user_pic));
					return;
				}
				//正面
				if (idFrontPath == null) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_IDCard_frontPic));
					return;
				}
				//反面
				if (idBackPath == null) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_IDCard_backPic));
					return;
				}
				//姓名
				String pName = nameEdit.getText().toString();
				// Only emptiness is checked; the name is sent as typed, without trimming.
				if (pName == null || pName.isEmpty()) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_user_name));
					return;
				}
				//身份证
				String pIDCard = idNumberEdit.getText().toString();
				// Only the length is checked: 14 characters are rejected, 15 or 18 pass, whatever
				// the characters are.
				if (pIDCard == null || pIDCard.isEmpty() || pIDCard.length() < 15) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_ID_number));
					return;
				}
				//联系方式
				String pPhone = phoneEdit.getText().toString();
				// Fewer than 11 characters is rejected, so a 10-digit number fails and an 11-digit
				// one passes.
				if (pPhone == null || pPhone.isEmpty() || pPhone.length() < 11) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_phone_number));
					return;
				}
				//地址
				String pAddr = addrEdit.getText().toString();
				if (pAddr == null || pAddr.isEmpty()) {
					ViewHelper.getInstance().showToast(getString(R.string.Invalid_user_addr));
					return;
				}
				// Still null when the mode list never loaded or had fewer than three entries.
				if (selectedMode == null) {
					ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_selected));
					return;
				}

				//网络参数
				final HashMap<String, String> pParam = new HashMap<>();
				// Photo parts are named myPicture1 to myPicture4 in the order mix, ID front, ID
				// back, user; the car branch adds myPicture5 and myPicture6.
				final ArrayList<WebUtil.fileDataObject> pPic = new ArrayList<>();
				pPic.add(new WebUtil.fileDataObject("myPicture1", "image/jpeg", mixPicPath));
				pPic.add(new WebUtil.fileDataObject("myPicture2", "image/jpeg", idFrontPath));
				pPic.add(new WebUtil.fileDataObject("myPicture3", "image/jpeg", idBackPath));
				pPic.add(new WebUtil.fileDataObject("myPicture4", "image/jpeg", userPicPath));

				//配送模式数据
				if (selectedMode.iId == 3) {
					//车辆信息
					//车辆
					carNumState = carNumberEdit.getText().toString().trim();
					// Runs only when the selected mode's iId is 3. The plate text is trimmed and
					// must have at least 5 characters, so "AB12" is rejected and "AB123" passes.
					if (carNumState.isEmpty() || carNumState.length() < 5) {
						ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carNumber));
						return;
					}
					// The date comes from the button text, which onCreateView fills with today's
					// date, so it is empty only if that text was cleared.
					String carDate = carDateBtn.getText().toString().trim();
					if (carDate.isEmpty()) {
						ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carDate));
						return;
					}
					if (carPicPath == null) {
						ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carPic));
						return;
					}
					// The car photo is added before the car ID photo is checked; if the ID photo
					// is missing the method returns and the local list is discarded.
					pPic.add(new WebUtil.fileDataObject("myPicture5", "image/jpeg", carPicPath));
					if (carIdPicPath == null) {
						ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carIDPic));
						return;
					}
					pPic.add(new WebUtil.fileDataObject("myPicture6", "image/jpeg", carIdPicPath));
					//车牌
					pParam.put("carNumber", carNumPrefix + carNumState);
					//车辆注册时间
					pParam.put("carDate", carDate);
					//车辆照片
					pParam.put("carPic", "" + 2);
				}

				//邀请码
				String inviteCode = inviteCodeEdit.getText().toString().trim();

				pParam.put("IDcardPic", "" + 3);//双面身份证
				pParam.put("userPic", "" + 1);
				pParam.put("courierName", pName);
				pParam.put("IDcard", pIDCard);
				pParam.put("mobile", pPhone);
				pParam.put("methodId", "" + selectedMode.iId);
				pParam.put("address", pAddr);
				// The invite code may be an empty string; it is sent either way, and an invalid
				// one comes back through onError as -1009 or -2002.
				pParam.put("courierCode", inviteCode);
				// Equipment choice is sent as "1" when checked and "0" otherwise.
				pParam.put("isEquipment", equipCheckBox.isChecked() ? "1" : "0");
				//显示加载loading条
				matchingView.setVisibility(View.VISIBLE);
				// The overlay and loading indicator block the form until onError clears them or a
				// successful submit leaves the page.
				showLoading(rootView,R.id.courierApply_infoMain_matchUitlView);
				HashMap<String, String> params = new HashMap<>();
				// The tracking event only records whether an invite code was typed: "1" if it was,
				// "0" if it was empty.
				params.put("inviteCode_user", TextUtils.isEmpty(inviteCode) ? String.valueOf(0) : String.valueOf(1));
				CommonUtil.trackEvent("applyCourier_commit", params);
				// Sends the fields plus photo parts; the answer arrives in onSuccess or onError
				// under "applyforcourier".
				webUtil.sendRequest("applyforcourier", pParam, pPic, true, true, this);
				break;
			case R.id.courierApply_infoMain_naviLeftBtn:
				//fragment点击处理
				activityHost.popFragment();
				break;
			case R.id.courierApply_infoMain_naviRightBtn:
				//fragment点击处理
				if (agreementDialog == null) {
					// Created on first tap and reused afterwards, with the title and content from
					// the arguments.
					agreementDialog = new CourierAgreementDialog(getContext(), agreementTitle, agreementContent, false);
				}
				dialog = agreementDialog;
				dialog.show();
				break;
			case R.id.courierApply_infoMain_IDPicBackImv:
				//fragment点击处理
				picTarget = picIdBack;
				// A new dialog is made on every tap; its choice goes to pictureModeListener.
				picMode = new PictureModeDialog(getContext());
				picMode.setListener(pictureModeListener);
				picMode.show();
				break;
			case R.id.courierApply_infoMain_IDPicFrontImv:
				//fragment点击处理
				picTarget = picIdFront;
				picMode = new PictureModeDialog(getContext());
				picMode.setListener(pictureModeListener);
				picMode.show();
				break;
			case R.id.courierApply_infoMain_IDPicMixImv:
				//fragment点击处理
				picTarget = picMix;
				picMode = new PictureModeDialog(getContext());
				picMode.setListener(pictureModeListener);
				picMode.show();
				break;
			case R.id.courierApply_infoMain_userPicImv:
				//fragment点击处理
				picTarget = picUser;
				picMode = new PictureModeDialog(getContext());
				picMode.setListener(pictureModeListener);
				picMode.show();
				break;
			case R.id.courierApply_infoMain_deliverModeNoteBtn:
				//fragment点击处理
				if (deliverNoteDialog == null) {
					deliverNoteDialog = new CourierAgreementDialog(getContext(), deliverTitle, deliverContent, false);
				}
				dialog = deliverNoteDialog;
				dialog.show();
				break;
			case R.id.deliveryMode_addNew_carPicImv:
				//fragment点击处理
				picTarget = picCar;
				picMode = new PictureModeDialog(getContext());
				picMode.setListener(pictureModeListener);
				picMode.show();
				break;
			case R.id.deliveryMode_addNew_carIDImv:
				//fragment点击处理
				picTarget = picCarId;
				picMode = new PictureModeDialog(getContext());
				picMode.setListener(pictureModeListener);
				picMode.show();
				break;
			case R.id.courierApply_infoMain_equipDescriTv:
				//fragment点击处理
				equipCheckBox.performClick();
				break;
			case R.id.courierApply_infoMain_equipShowBtn:
				//fragment点击处理
				isEquipPicShown = !isEquipPicShown;
				updateEquipmentView();
				break;
			case R.id.deliveryMode_addNew_publicBtnView:
				//fragment点击处理
				if (currentMode == modePublic) {
					// Tapping the current tab returns early without redrawing.
					return;
				}
				currentMode = modePublic;
				updateDeliveryModeTabs();
				break;
			case R.id.deliveryMode_addNew_motoBtnView:
				//fragment点击处理
				if (currentMode == modeMoto) {
					return;
				}
				currentMode = modeMoto;
				updateDeliveryModeTabs();
				break;
			case R.id.deliveryMode_addNew_carBtnView:
				//fragment点击处理
				if (currentMode == modeCar) {
					return;
				}
				currentMode = modeCar;
				updateDeliveryModeTabs();
				break;
			case R.id.deliveryMode_addNew_carDateBtn:
				//fragment点击处理
				if (datePickerDialog == null) {
					// Built on first tap and reused. The callback's month is zero-based, so month
					// 0 with day 9 writes "-1-9" into the text, the same format as the default.
					datePickerDialog = new DatePickerDialog(getContext(), (view,year,month,day) ->{
						carDateText = year + "-" + (month + 1) + "-" + day;
						carDateBtn.setText(carDateText);
					} , calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					// Dates after the moment calendar was taken in onCreateView cannot be picked.
					datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
				}
				datePickerDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * 选择图片
	 */
	private int picTarget = -1;
	/**
	 * Both choices only ask for a permission; picTarget is already set by the click. The camera
	 * uses request code picIdFront and the album uses picUser, and onPermissionGranted branches on
	 * those codes.
	 */
	private PictureModeDialog.PictureModeListener pictureModeListener = new PictureModeDialog.PictureModeListener() {
		@Override
		public void onCameraSelected() {
			PermissionUtil.requestFragmentPermission(CourierApplyInfo.this, picIdFront,
					Manifest.permission.CAMERA, false);
		}

		@Override
		public void onAlbumSelected() {
			PermissionUtil.requestFragmentPermission(CourierApplyInfo.this, picUser,
					Manifest.permission.READ_EXTERNAL_STORAGE, false);
		}
	};

}
