/*
 * Shows a centered dialog with a courier's name, a receiver's name, a reason and any
 * courier-uploaded images for one delivery, and lets the user act on it. onCreate sets the layout
 * and the screen width, then setupViews sizes every view against that width and wires all three
 * buttons to one click listener. The left button sends the "usercanclerefused" request for
 * deliveryId through a WebUtil, with this dialog as the result listener; a touch-absorbing overlay
 * stays up while it runs. A successful reply dismisses the dialog and calls onRefused, the right
 * button dismisses it and calls onCancelled, and the optional detail button opens the order's
 * detail screen.
 */
package com.valderix.fro.user.orderDetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.appeal.ExpressAppealImagesAdapter;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own WebUtil.ResultListener, so the reply to requestCancel comes back to onSuccess or
 * onError below.
 */
public class UserCancelDialog extends AlertDialog implements WebUtil.ResultListener
{
    private Context                 context;
    private int                     screenWidth;
    private String                  courierName;               // 快递员
    private String                  receiverName;              // 收件人
    private String                  reasonText;                // 取消原因
    private boolean                 showDetail;
    private int                     deliveryId;                // 拒绝取货单号
    private View                    progressBg;
    /**
     * Built in the constructor from one comma-separated string, or null when no string was given;
     * setupViews shows the image strip only when this is non-null and non-empty.
     */
    private List<String>            imageUrls;                 // 快递员上传的图片Url路径数组
    /**
     * May be null when passed in; requestCancel then creates one that reports expired logins to
     * tokenErrorCallback.
     */
    private WebUtil webUtil;
    /**
     * Optional; every call into it is null-checked, so the dialog works without one.
     */
    private RefuseResultListener    listener;
    private Activity activity;

    /**
     * Only stores values; no view exists yet, so all view setup waits for onCreate.
     */
    public UserCancelDialog (Activity activity, String courierName, String receiverName, String reasonText,
                               String imgUrls, boolean showDetail, int deliveryId,
                               WebUtil webUtil)
    {
        super (activity);
        this.context = activity;
        this.courierName = courierName;
        this.receiverName = receiverName;
        this.reasonText = reasonText;
        // Splits on every comma, e.g. "a.jpg,b.jpg" gives a two-item list ["a.jpg", "b.jpg"];
        // Arrays.asList gives a fixed-size list, so items cannot be added to it later.
        this.imageUrls = imgUrls == null ? null : Arrays.asList (imgUrls.split (","));
        this.showDetail = showDetail;
        this.deliveryId = deliveryId;
        this.webUtil = webUtil;
        this.activity =activity;
    }

    /**
     * Must run after setContentView, since every findViewById here looks in that layout, and after
     * screenWidth is set, since each scaled size is computed from it.
     */
    private void setupViews ()
    {
        // Tapping outside or pressing back closes the dialog without calling the listener, unlike
        // the right button.
        setCanceledOnTouchOutside (true);
        setCancelable (true);
        int screenPadding = ScreenDimens.scaleWidth (80);

        // 窗体容器的尺寸
        View rootView = findViewById (R.id.user_cancelDialog_root);
        ViewHelper.getInstance ().setScaledSize (rootView, screenWidth, 620, -1);
        rootView.setBackgroundResource (R.drawable.common_white_btn);

        // 标题
        TextView titleTextView = (TextView) findViewById (R.id.user_cancelDialog_title);
        ViewHelper.getInstance ().setScaledSize (titleTextView, screenWidth, 500, -1);
        titleTextView.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        titleTextView.setMinHeight (ScreenDimens.scaleWidth (200));

        // 快递员名称
        View courierView = findViewById (R.id.user_cancelDialog_courierView);
        ViewHelper.getInstance ().setScaledSize (courierView, screenWidth, 500, -1);
        courierView.setMinimumHeight(screenPadding);
        TextView courerTV = (TextView) findViewById (R.id.user_cancelDialog_courier);
        courerTV.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView courierNameTV = (TextView) findViewById (R.id.user_cancelDialog_courierName);
        courierNameTV.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        courierNameTV.setText (courierName);

        // 收件人
        View receiverView = findViewById (R.id.user_cancelDialog_receiverView);
        ViewHelper.getInstance ().setScaledSize (receiverView, screenWidth, 500, -1);
        receiverView.setMinimumHeight(screenPadding);
        TextView receiverTV = (TextView) findViewById (R.id.user_cancelDialog_receiver);
        receiverTV.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView receiverNameTV = (TextView) findViewById (R.id.user_cancelDialog_receiverName);
        receiverNameTV.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        receiverNameTV.setText (receiverName);

        // 拒绝原因
        View resonView = findViewById (R.id.user_cancelDialog_resonView);
        ViewHelper.getInstance ().setScaledSize (resonView, screenWidth, 500, -1);
        resonView.setMinimumHeight(screenPadding);
        TextView resonDesTV = (TextView) findViewById (R.id.user_cancelDialog_resonDescriTv);
        resonDesTV.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView resonTV = (TextView) findViewById (R.id.user_cancelDialog_resonTv);
        resonTV.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        resonTV.setText (reasonText);

        // 快递员上传的图片显示
        RecyclerView imagesRecyclerView = (RecyclerView) findViewById (R.id.user_cancelDialog_imgRecyclerView);
        // 包含图片，则显示上传的图片
        if (imageUrls != null && imageUrls.size () != 0) {
            // 尺寸
            ViewHelper.getInstance ().setScaledSize (imagesRecyclerView, screenWidth, 500, -1);
            // 设置图片
            LinearLayoutManager layoutManager = new LinearLayoutManager (getContext (), LinearLayoutManager.HORIZONTAL, false);
            imagesRecyclerView.setLayoutManager (layoutManager);
            // Read-only strip: deletion is turned off and images are shown at a fixed size of 125.
            ExpressAppealImagesAdapter adapter = new ExpressAppealImagesAdapter (getContext (), null);
            adapter.setDeletable (false);   // 不允许删除
            adapter.setImageSize (125);
            adapter.setItems (imageUrls, true);
            imagesRecyclerView.setAdapter (adapter);
        }
        // 不包含图片，则隐藏图片RecyclerView
        else {
            // INVISIBLE keeps the view in the layout, so it is also given a small height to take
            // up almost no room.
            imagesRecyclerView.setVisibility (View.INVISIBLE);
            // 同时将RecyclerView的高度设为最小
            ViewHelper.getInstance ().setScaledSize (imagesRecyclerView, screenWidth, 500, 5);
        }

        // 跳转详情按钮
        Button detailButton = (Button) findViewById (R.id.user_cancelDialog_detailBtn);
        // Only when showDetail is true does the button get a click listener; when it is false the
        // button is hidden and can never be tapped.
        if (showDetail) {
            detailButton.setVisibility (View.VISIBLE);
            ViewHelper.getInstance ().setScaledSize (detailButton, screenWidth, 500, -1);
            detailButton.setMinHeight (ScreenDimens.scaleWidth(100));
            detailButton.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance ().recycleBackground(detailButton);
            detailButton.setOnClickListener (clickListener);
            ViewHelper.getInstance().setScaledMargins(detailButton, -1, 15, -1, -1);
        }
        // 不显示跳转详情按钮
        else {
            ViewHelper.getInstance ().setScaledSize (detailButton, screenWidth, 500, 5);
            detailButton.setVisibility (View.INVISIBLE);
        }

        // 左侧按钮
        Button leftButton = (Button) findViewById (R.id.user_cancelDialog_leftBtn);
        ViewHelper.getInstance ().setScaledSize (leftButton, screenWidth, 310, 100);
        leftButton.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        leftButton.setBackgroundResource (R.drawable.dialog_left_btn_selector);
        leftButton.setOnClickListener (clickListener);

        // 右侧按钮
        Button rightButton = (Button) findViewById (R.id.user_cancelDialog_rightBtn);
        ViewHelper.getInstance ().setScaledSize (rightButton, screenWidth, 310, 100);
        rightButton.setTextSize (TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        rightButton.setBackgroundResource (R.drawable.dialog_right_btn_selector);
        rightButton.setOnClickListener (clickListener);

        // 网络请求背景条
        progressBg = findViewById (R.id.user_cancelDialog_progressBg);
        progressBg.setOnTouchListener (new View.OnTouchListener ()
        {
            public boolean onTouch (View v, MotionEvent event)
            {
                // Returning true consumes every touch on the overlay, so the buttons beneath
                // cannot be tapped again while a request is in flight.
                return true;
            }
        });
        ProgressBar progressBar = (ProgressBar) findViewById (R.id.user_cancelDialog_progressBar);
        ViewHelper.getInstance ().setScaledSize (progressBar, screenWidth, 60, 60);
    }

    /**
     * One listener for all three buttons, told apart by view id; any other id does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId ()) {
                // 弹框下跳转详情
                case R.id.user_cancelDialog_detailBtn:
                    // The dialog is closed before the detail screen starts, so it is not left
                    // showing on return.
                    dismiss();
                    Intent intent = new Intent(activity, ModalActivityContainer.class);
                    intent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                    // The same deliveryId that requestCancel sends is passed on, so the detail
                    // screen opens the order this dialog shows.
                    intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(deliveryId));
                    activity.startActivity(intent);
                    break;

                // 请求取消单
                case R.id.user_cancelDialog_leftBtn:
                    requestCancel();
                    break;

                // 关闭弹框
                case R.id.user_cancelDialog_rightBtn:
                    // Closing by this button, unlike tapping outside, tells the listener through
                    // onCancelled.
                    dismiss();
                    if (listener != null) {
                        listener.onCancelled();
                    }
                    break;
            }
        }
    };

    /**
     * 登录失效时的网络回调
     */
    private WebUtil.TokenExpiredListener tokenErrorCallback = new WebUtil.TokenExpiredListener()
    {
        // Tapping the only active button logs out first when a session exists, then opens the
        // login screen; the left click does nothing.
        public void onTokenExpired()
        {

            CommonAlertDialog tokenDialog = new CommonAlertDialog (getContext (), false,
                    context.getString (R.string.reminder), context.getString (R.string.invalid_token_error),
                    null, context.getString (R.string.certain));

            tokenDialog.setListener(new CommonAlertDialog.OnDialogClickListener()
            {
                @Override
                public void onLeftClick()
                {
                    // do nothing
                }

                @Override
                public void onRightClick()
                {
                    if (SessionUtil.getInstance().isLoggedIn())
                    {
                        SessionUtil.getInstance().logout(false);
                    }

                    Intent intent = new Intent (getContext (), ModalActivityContainer.class);
                    intent.putExtra ("contentFragment", "com.valderix.fro.login.LoginMain");
                    getContext ().startActivity (intent);
                }
            });

            tokenDialog.show();
        }
    };

    /**
     * 请求取消单
     */
    private void requestCancel ()
    {
        // Created lazily, so tokenErrorCallback is used only when the caller gave no WebUtil.
        if (webUtil == null) {
            webUtil = new WebUtil (tokenErrorCallback);
        }

        // The overlay goes up before the request is sent, so no second tap can start a duplicate
        // request.
        progressBg.setVisibility (View.VISIBLE);
        HashMap<String, String> map = new HashMap<String, String> ();
        // Sent as a decimal string, e.g. deliveryId 1024 becomes "1024".
        map.put ("deliveryId", "" + deliveryId);
        webUtil.sendRequest ("usercanclerefused", map, null, true, true, this);
    }

    /**
     * 事件回调接口
     */
    public interface RefuseResultListener
    {
        /**
         * Called after the server accepts the request and the dialog is dismissed.
         */
        void onRefused ();
        /**
         * Called after the user closes the dialog with the right button.
         */
        void onCancelled ();
    }

    public void setListener (RefuseResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onError (String actionName, int errorCode, int errorType, String errorMessage)
    {
        // Taking the overlay down lets the user tap the left button again to retry.
        progressBg.setVisibility (View.GONE);
        ErrorHandler.showError (errorCode, errorMessage);
    }

    @Override
    public void onSuccess (String actionName, String result)
    {
        // Only a reply to "usercanclerefused", matched ignoring case, closes the dialog; any other
        // action name is ignored.
        if (actionName.equalsIgnoreCase ("usercanclerefused")) {
            dismiss ();
            if (listener != null) {
                listener.onRefused ();
            }
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // 获屏幕宽度
        screenWidth = ExpressApplication.getInstance ().screenWidth;

        setContentView (R.layout.user_deal_refuse_dialog);
        getWindow ().setGravity (Gravity.CENTER);

        setupViews ();
    }
}
