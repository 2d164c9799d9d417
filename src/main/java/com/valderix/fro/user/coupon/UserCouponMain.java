/*
 * Lists the user's coupons and lets the user redeem a code, working in one of three modes read
 * from the "pageValue" argument. onCreateView builds the list and requests "getuserdiscount".
 * onSuccess refills the shared coupons list, and refreshList passes it to a CouponAdapter whose
 * clicks go to itemListener. In view mode a click opens UserCouponDetail through the host
 * activity. In the two select modes a valid coupon goes to onItemChosen, which either calls the
 * pick listener and dismisses the sheet or returns the coupon as the activity result. The redeem
 * dialog sends "insertdiscountcode" through the same WebUtil callbacks, and WebUtil's token
 * callback raises a dialog that leads to the login screen.
 */
package com.valderix.fro.user.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.SpacingItemDecoration;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class UserCouponMain extends BottomSheetDialogFragment implements View.OnClickListener,
                                        WebUtil.ResultListener {

    private String tag = UserCouponMain.class.getSimpleName();
    private ContentHost containerActivity;
    protected WebUtil webUtil;

    private View rootView;
    private ArrayList<ContentData.CouponItem> coupons;
    private RecyclerView couponList;
    private CouponAdapter couponAdapter;
    private ImageView emptyImage;
    /**
     * Set after the first coupon list reply, so a rebuilt view redraws the kept list instead of
     * requesting it again.
     */
    private boolean hasLoaded;
    private View loadingOverlay;
    /**
     * Created lazily by showLoading inside the overlay container and set back to null in
     * onDestroyView.
     */
    private ProgressBar loadingBar;
    private CouponPickListener pickListener;
    /**
     * Values stored under "pageValue". mode stays MODE_VIEW (0) when no arguments are given.
     */
    public static int MODE_VIEW = 0, MODE_SELECT = 1, MODE_SELECT_RESULT = 2;
    private int mode;

    private BottomSheetBehavior sheetBehavior;
    private int appWidth;
    /**
     * Free count from the last list reply, passed to the pick listener along with the chosen
     * coupon.
     */
    private int freeCount;

    /**
     * Called in MODE_SELECT with the picked coupon and freeCount. The coupon is null when the
     * cancel button is used.
     */
    public interface CouponPickListener{
        void onCouponPicked(ContentData.CouponItem coupon, int free);
    }

    public static UserCouponMain newInstance(int mode){
        UserCouponMain fragment = new UserCouponMain();
        Bundle args = new Bundle();
        args.putInt("pageValue", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ends the pick according to mode. MODE_SELECT notifies the listener and then closes the
     * sheet. MODE_SELECT_RESULT puts the coupon in a result intent under "coupon", sets RESULT_OK
     * and finishes the activity. MODE_VIEW just pops this fragment. A null coupon from the cancel
     * button takes the same path.
     */
    private void onItemChosen(ContentData.CouponItem coupon) {
        if(mode == MODE_SELECT){
            if(pickListener != null){
                pickListener.onCouponPicked(coupon, freeCount);
            }
            dismiss();
        }else if(mode == MODE_SELECT_RESULT){
            Intent result = new Intent();
            result.putExtra("coupon", coupon);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }else {
            containerActivity.popFragment();
        }
    }

    /**
     * Ignores clicks until an adapter is set. In MODE_VIEW it opens the detail by the coupon's
     * iUDiscountId. In the select modes only coupons whose iIsValid equals 1 are passed on; any
     * other shows the expired toast.
     */
    private CouponAdapter.CouponClickListener itemListener = new CouponAdapter.CouponClickListener() {
        @Override
        public void onCouponClick(ContentData.CouponItem couponItem) {
            if(couponList.getAdapter() == null)
                return;
            if(mode == MODE_VIEW){
                UserCouponDetail detailFragment = UserCouponDetail.newInstance(couponItem.iUDiscountId);
                containerActivity.replaceFragment(detailFragment, true, true, false);
            }else if(couponItem.iIsValid != 1){
                ViewHelper.getInstance().showToast(getString(R.string.invalid_coupon_expired));
            }else {
                onItemChosen(couponItem);
            }
        }
    };

    /**
     * Receives the code typed into CouponCodeDialog. Cancelling the dialog does nothing here.
     */
    private CouponCodeDialog.OnCouponCodeListener inputListener = new CouponCodeDialog.OnCouponCodeListener() {
        @Override
        public void onConfirm(String code) {
            submitCode(code);
        }

        @Override
        public void onCancelClick() {

        }
    };

    /**
     * In MODE_SELECT the request also sends isPay=1. The reply is handled in onSuccess under
     * "insertdiscountcode".
     */
    private void submitCode(String code) {
        loadingOverlay.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userCoupon_main_matchUtilView);
        HashMap<String, String> params = new HashMap<>();
        params.put("discountCode", code);
        if(mode == MODE_SELECT){
            params.put("isPay", "1");
        }
        webUtil.sendRequest("insertdiscountcode", params, null, true, true, this);
    }

    /**
     * Builds the same "pageValue" bundle as newInstance, for callers that create the fragment
     * themselves.
     */
    public static Bundle createArguments(int mode){
        Bundle arguments = new Bundle();
        arguments.putInt("pageValue", mode);
        return arguments;
    }

    /**
     * Hides the empty image while loading and shows the overlay and spinner. The list request
     * sends no parameters.
     */
    private void loadCoupons() {
        emptyImage.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userCoupon_main_matchUtilView);
        HashMap<String, String> param = new HashMap<>();
        webUtil.sendRequest("getuserdiscount", param, null, true, true, this);
    }

    /**
     * Builds the adapter once, from the coupons list plus a selection flag that is true in both
     * select modes. Later calls only notify it, because onSuccess refills that same list object in
     * place. The empty image shows when the list is null or empty.
     */
    private void refreshList(){
        if(couponList.getAdapter() == null || couponAdapter == null) {
            couponAdapter = new CouponAdapter(getContext(), coupons, mode != MODE_VIEW);
            couponAdapter.setClickListener(itemListener);
            couponList.setAdapter(couponAdapter);
        }else {
            couponAdapter.notifyDataSetChanged();
        }
        emptyImage.setVisibility(coupons == null || coupons.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown through the callback given to WebUtil in onCreate. Confirming logs out if a session
     * exists, opens LoginMain inside ModalActivityContainer with a slide transition, and finishes
     * this activity. When this activity is not RootContainerActivity, the application's current
     * activity is finished as well.
     */
    private void showInvalidTokenDialog() {
        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false,
                getString(R.string.reminder),
                getString(R.string.invalid_token_error), null, getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                if (SessionUtil.getInstance().isLoggedIn()) {
                    SessionUtil.getInstance().logout(false);
                }
                Activity activity = getActivity();
                Intent loginIntent = new Intent(getActivity(), ModalActivityContainer.class);
                loginIntent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                startActivity(loginIntent);
                activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                activity.finish();
                if (!(activity instanceof RootContainerActivity)) {
                    ExpressApplication.getInstance().getCurrentActivity().finish();
                }

            }
        });
        dialog.show();
    }

    /**
     * Hides only the spinner, and does nothing before one exists. Each caller hides the touch
     * overlay separately.
     */
    protected void hideLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The spinner is created once per view and reused afterwards. The container must be a RelativeLayout:
     * addView gives the spinner that parent's default params, and the cast below fails for any
     * other parent.
     */
    protected void showLoading(View parentView, int layoutId) {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
            return;
        }
        ViewGroup container = (ViewGroup) parentView.findViewById(layoutId);
        loadingBar = new ProgressBar(getActivity());
        loadingBar.setVisibility(View.VISIBLE);
        container.addView(loadingBar);
        loadingBar.bringToFront();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    public void setPickListener(CouponPickListener pickListener) {
        this.pickListener = pickListener;
    }

    /**
     * Handles a failure of either action the same way: loading state cleared, list left unchanged,
     * error shown from the response code and message.
     */
    @Override
    public void onError(String action, int responseCode, int errorCode, String message) {
        hideLoading();
        loadingOverlay.setVisibility(View.GONE);
        ErrorHandler.showError(responseCode, message);
    }

    @Override
    public void onSuccess(String action, String result) {
        Logger.log(tag, "aJSONString___" + result);
        hideLoading();
        loadingOverlay.setVisibility(View.GONE);
        Gson gson = new Gson();
        // The list reply sets hasLoaded and freeCount, then replaces the contents of coupons. A
        // null or empty server list leaves it empty, so refreshList shows the empty image.
        if(action.equals("getuserdiscount")){
            hasLoaded = true;
            ResultData.getUserCouponList couponResult =
                    gson.fromJson(result, ResultData.getUserCouponList.class);
            freeCount = couponResult.iCode666Free;
            coupons.clear();
            if(couponResult.iDiscountList != null && couponResult.iDiscountList.size()>0){
                coupons.addAll(couponResult.iDiscountList);
            }
            refreshList();
        }else if(action.equalsIgnoreCase("insertdiscountcode")){
            ResultData.useCouponCode couponResult =
                    gson.fromJson(result, ResultData.useCouponCode.class);
            coupons.clear();
            if(couponResult.iDiscountList != null && couponResult.iDiscountList.size()>0){
                coupons.addAll(couponResult.iDiscountList);
            }
            if(mode == MODE_SELECT){
                // While paying, the redeemed coupon is picked right away
                if(coupons.size() > 0){
                    // The first coupon in the reply goes through itemListener, so one whose
                    // iIsValid is not 1 shows the toast instead of being picked. The sheet is
                    // dismissed either way and the list is not redrawn.
                    itemListener.onCouponClick(couponResult.iDiscountList.get(0));
                }
                dismiss();
                return;
            }
            refreshList();
        }
    }

    /**
     * The back button pops this fragment, the right toolbar button opens the code dialog, and the
     * cancel button ends the pick with no coupon.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.userCoupon_main_naviLeftBtn:
                containerActivity.popFragment();
                break;
            case R.id.userCoupon_main_naviRightBtn:
                CouponCodeDialog dialog = new CouponCodeDialog(getContext(), inputListener);
                dialog.show();
                break;
            case R.id.userCoupon_main_cancelBtn:
                onItemChosen(null);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must implement ContentHost, or this cast throws.
        if(containerActivity == null){
            containerActivity = (ContentHost)getActivity();
        }
        if(getArguments() != null){
            mode = getArguments().getInt("pageValue");
        }
        // Created before any view exists and never reassigned. This is the list object refreshList
        // hands to the adapter.
        coupons = new ArrayList<>();
        appWidth = ExpressApplication.getInstance().screenWidth;
        // Must exist before onCreateView sends the first request. Its callback shows the
        // invalid-token dialog.
        webUtil = new WebUtil(() -> {
                showInvalidTokenDialog();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_coupon_main, container, false);
        Toolbar naviBar = (Toolbar)rootView.findViewById(R.id.userCoupon_main_naviToolbar);
        ViewHelper.getInstance().setScaledSize(naviBar, appWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviBar);

        Button backBtn = (Button)rootView.findViewById(R.id.userCoupon_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn, appWidth, 64, 64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1,
                ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        TextView titleText = (TextView)rootView.findViewById(R.id.userCoupon_main_naviMidTv);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        Button invoiceBtn = (Button)rootView.findViewById(R.id.userCoupon_main_naviRightBtn);
        ViewHelper.getInstance().setScaledSize(invoiceBtn, appWidth, 150,
                68);
        invoiceBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(invoiceBtn);
        ViewHelper.getInstance().setMargins(invoiceBtn, ScreenDimens.scaledMargin, -1,
                ScreenDimens.scaledMargin, -1);
        invoiceBtn.setOnClickListener(this);

        Button cancelBtn = (Button)rootView.findViewById(R.id.userCoupon_main_cancelBtn);
        ViewHelper.getInstance().setScaledSize(cancelBtn, appWidth, 500, 85);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        ViewHelper.getInstance().setScaledMargins(cancelBtn, -1, 30, -1, 10);
        cancelBtn.setBackgroundResource(R.drawable.common_white_btn);
        cancelBtn.setOnClickListener(this);

        // The same scaled spacing is passed for three of the decoration's four values, and 0 for
        // the last.
        final int listMarginBase = ScreenDimens.scaleWidth(20);
        couponList = (RecyclerView)rootView.findViewById(R.id.userCoupon_main_listView);
        LinearLayoutManager orderLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        couponList.setLayoutManager(orderLayoutManager);
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(listMarginBase,
                listMarginBase, listMarginBase, 0);
        couponList.addItemDecoration(itemDecoration);
        loadingOverlay = rootView.findViewById(R.id.userCoupon_main_matchUtilView);
        // Swallow touches so the list can't be used while loading
        loadingOverlay.setOnTouchListener((view, arg1) -> {
            return true;
        });

        emptyImage = (ImageView)rootView.findViewById(R.id.userCoupon_main_emptyImv);
        ViewHelper.getInstance().setBackgroundImage(emptyImage, R.drawable.common_empty_imv);
        ViewHelper.getInstance().setScaledSize(emptyImage, appWidth, 282, 338);

        // MODE_SELECT hides back and shows cancel, MODE_SELECT_RESULT shows both, and MODE_VIEW
        // shows only back.
        if (mode == MODE_SELECT){
            backBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
        }else{
            if(mode == MODE_SELECT_RESULT){
                backBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.VISIBLE);
            }else {
                backBtn.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
            }
        }
        // A view rebuilt after the list arrived redraws from the kept coupons. Otherwise the list
        // is requested, which needs emptyImage and loadingOverlay assigned above.
        if(hasLoaded) {
            refreshList();
        }else {
            loadCoupons();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels both actions when the view is destroyed.
        if(webUtil != null){
            webUtil.cancelRequests("getuserdiscount", "insertdiscountcode");
        }
        // Drops the spinner because it belongs to the old layout, so the next showLoading creates
        // a new one in the new container.
        loadingBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only MODE_SELECT configures the sheet. The first time, it takes the behavior from the
        // root view's parent, makes the sheet hideable, and sets the window to full app width and
        // a height of scaleWidth(660) at the bottom.
        if(mode == MODE_SELECT) {
            if (sheetBehavior == null) {
                sheetBehavior = BottomSheetBehavior.from((View) rootView.getParent());
                sheetBehavior.setHideable(true);
                Window dialogWindow = getDialog().getWindow();
                dialogWindow.setLayout(appWidth, ScreenDimens.scaleWidth(660));
                dialogWindow.setGravity(Gravity.BOTTOM);
            }
            // Sets the peek height in a posted task so it runs after the current layout work. It
            // is reapplied on every resume.
            rootView.post(()->{sheetBehavior.setPeekHeight(ScreenDimens.scaleWidth(660));});
        }
    }
}
