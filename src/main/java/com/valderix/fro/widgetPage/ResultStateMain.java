/*
 * Fragment that shows an outcome screen with an icon, a title, an optional description and a
 * confirm button, all scaled against screenWidth. newInstance packs a page value, title and
 * description into the arguments. onCreate reads them back and takes the host activity as a
 * ContentHost, and onCreateView builds and fills the layout. The confirm button and the toolbar
 * back button both lead to onClick. There the page value picks the exit: open the login screen,
 * finish the modal activity with a refresh flag, or pop the fragment.
 */
package com.valderix.fro.widgetPage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;

/**
 * 结果状态页面
 */
public class ResultStateMain extends BaseFragment implements View.OnClickListener{

	//结果state code
	public static int stateCode880 = 880;
	/**
	 * Page values passed to newInstance. onClick tests only stateCodeLogin and stateCodeRefresh,
	 * so every other value, including these, ends in popFragment.
	 */
	public static int stateCode881 = 881;
	public static int stateCode882 = 882;
	
	//点击后跳转到登录页面
	public static int stateCodeLogin = 883;

	public static int stateCode886 = 886;
	
	public static int stateCode887 = 887;
	public static int stateCode888 = 888;
	public static int stateCode889 = 889;
	
	public static int stateCodeRefresh = 5;//需要刷新上一个页面
	public static int stateCode6 = 6;
	public static int stateCode7 = 7;

	// Page values of the password and courier-apply flows, distinct from each other and the above.
	public static int stateCodeModifyLoginPwd = 884;//登录后修改登录密码
	public static int stateCodeFindLoginPwd = 885;//登录后找回登录密码
	public static int forgetPwdState = 890;//未登录找回登录密码
	public static int stateCodeI = 891;//设置提现密码
	public static int stateCodeResetCashPwd = 892;//找回提现密码
	public static int stateCodeM = 893;//注册后申请快递员
	public static int stateCodeN = 894;//登录后申请快递员
	
	private Button okButton;
	private String stateTitle;
	private String stateDescription;
	/**
	 * Stays 0 when no arguments were set; 0 matches neither special code and so pops the fragment.
	 */
	private int pageValue;
	
	private View rootView;
	/**
	 * Taken from the activity in onCreate unless already set. The default branch of onClick calls
	 * it, so the activity must implement ContentHost or the cast fails.
	 */
	private ContentHost host;
	
	
	/**
	 * The description is stored under "sateDescri", and onCreate must read back that exact key.
	 */
	public static ResultStateMain newInstance(int pageValue,String title, String description) {
		ResultStateMain fragment = new ResultStateMain();
		Bundle args = new Bundle();
		args.putInt("pageValue", pageValue);
		args.putString("stateTitle", title);
		args.putString("sateDescri", description);
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public void onClick(View view) {
		// Both buttons share one path, so the back arrow behaves exactly like the confirm button.
		switch (view.getId()) {
		case R.id.resultState_main_okBtn:
		case R.id.resultState_navi_backBtn:
			if(pageValue == stateCodeLogin){
				// Opens the login fragment in a fresh modal container with a right-to-left slide,
				// then finishes the current activity so back does not return here.
				Intent intent= new Intent(getActivity(), ModalActivityContainer.class);
				intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
			    startActivity(intent);
				getActivity().overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);				
				getActivity().finish();
			}else if(pageValue == stateCodeRefresh){
				// Hands needRefresh=true back to the caller. The cast assumes the fragment sits in
				// a ModalActivityContainer.
				Intent intent = new Intent();
			    intent.putExtra("needRefresh", true);
			    ((ModalActivityContainer)getActivity()).finishWithResult(intent);
			}else
				host.popFragment();
			
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps a host that is already set and only falls back to the activity when host is null.
		if(host == null)
			host = (ContentHost) getActivity();
		Bundle arguments = getArguments();
		if(arguments != null){
			pageValue = arguments.getInt("pageValue");
			stateTitle = arguments.getString("stateTitle");
			stateDescription = arguments.getString("sateDescri");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.common_result_state, container, false);
		
		Toolbar topBar = (Toolbar) rootView.findViewById(R.id.resultState_navi_toolbar);
		ViewHelper.getInstance().setScaledSize(topBar, screenWidth, -1, ScreenDimens.itemHeight);
		ViewStyles.applyAppBarStyle(topBar);
		
		TextView titleTV = (TextView) rootView.findViewById(R.id.resultState_navi_titleTv);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX ,ScreenDimens.dp40);
		
		Button backBtn = (Button) rootView.findViewById(R.id.resultState_navi_backBtn);
		ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
		ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
		ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
		backBtn.setOnClickListener(this);
		
		View titleLayout = rootView.findViewById(R.id.resultState_title_layout);
		ViewHelper.getInstance().setScaledSize(titleLayout, screenWidth, 550, 100);
		ViewHelper.getInstance().setMargins(titleLayout, -1, ScreenDimens.scaleWidth(80), -1, -1);
		
		ImageView dgImv = (ImageView) rootView.findViewById(R.id.resultState_main_dgImv);
		ViewHelper.getInstance().setScaledSize(dgImv, screenWidth, 64, 64);
		ViewHelper.getInstance().setBackgroundRes(dgImv, R.drawable.set_state_dg);
		
		TextView stateTitleTV = (TextView) rootView.findViewById(R.id.resultState_main_titleTv);
		stateTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX ,ScreenDimens.dp40);
		ViewHelper.getInstance().setMargins(stateTitleTV, ScreenDimens.scaledPadding, -1, -1, -1);
		
		TextView stateDescriTV = (TextView) rootView.findViewById(R.id.rresultState_main_descriTv);
		ViewHelper.getInstance().setScaledSize(stateDescriTV, screenWidth, 550, -1);
		stateDescriTV.setTextSize(TypedValue.COMPLEX_UNIT_PX ,ScreenDimens.dp30);
		stateDescriTV.setMinHeight(ScreenDimens.scaleWidth(80));
		
		// The confirm button is kept in a field; its click comes back to this fragment's onClick.
		okButton = (Button) rootView.findViewById(R.id.resultState_main_okBtn);
		ViewHelper.getInstance().setScaledSize(okButton, screenWidth, 550, 100);
		ViewHelper.getInstance().setScaledMargins(okButton, -1, 100, -1, -1);
		okButton.setBackgroundResource(R.drawable.common_green_btn);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		okButton.setOnClickListener(this);
		
		//设置数据
		//1.title								    
		stateTitle = (stateTitle ==null)?getString(R.string.complete):stateTitle;
		// A null title falls back to the complete string and is written back to stateTitle. A null
		// or empty description sets its view to GONE rather than leaving a blank gap.
		stateTitleTV.setText(stateTitle);
		//2.description 
		if(stateDescription!=null && !stateDescription.isEmpty())
			stateDescriTV.setText(stateDescription);
		else
			stateDescriTV.setVisibility(View.GONE);
		
		return rootView;
	}

	/**
	 * These lifecycle overrides add nothing beyond calling super.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
