/*
 * Collects the sender and receiver details of a delivery order on one screen and posts them to the
 * server as a delivery record. Setup follows the fragment lifecycle: onCreate builds the shared
 * ExpressAddressInfo order with the pickup time from the arguments and the logged-in user's name
 * and mobile, then onViewCreated lays out the views and copies that order into them. Addresses
 * come back from a modal location picker, and names and phones from the system contacts picker,
 * both through onActivityResult. The finish button validates the form, writes it into the order
 * and calls submitOrder, whose response either moves the host to the package screen or shows an
 * error. The back key and the left toolbar button both lead to cancelOrder, which deletes any
 * server record already created.
 */
package com.valderix.fro.user.request;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Plays three callback roles at once: OnClickListener for the toolbar buttons, address rows and
 * contact icons, WebUtil.ResultListener for the submit response, and
 * PermissionUtil.PermissionGrant for the contacts permission. These paths share orderInfo,
 * startAddress, endAddress and submitting.
 */
public class UserRequestMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener, PermissionUtil.PermissionGrant {

    private String TAG = UserRequestMain.class.getSimpleName();

    /**
     * The hosting activity, cast to ContentHost in onCreate. It pops this screen on cancel and
     * replaces it with the package screen on success. The cast throws ClassCastException if the
     * activity does not implement ContentHost.
     */
    private ContentHost fragmentHost;
    private View rootView;



    /**
     * Show the chosen pickup and drop-off addresses, or the placeholder text before one is chosen.
     * initViews disables them, and the surrounding row layouts carry the click listeners.
     */
    private TextView sendLocationContent, receiveLocationContent;
    /**
     * Stays GONE while no pickup address is set and becomes VISIBLE once one is filled in from
     * orderInfo or returned by the picker.
     */
    private RelativeLayout sendDetailLayout;
    private EditText sendDetailContent;
    private EditText sendNameContent;
    private EditText sendPhoneContent;

    /**
     * Drop-off counterpart of the pickup detail row, with the same visibility rule.
     */
    private RelativeLayout receiveDetailLayout;
    private EditText receiveDetailContent;
    private EditText receiverNameContent;
    private EditText receiverPhoneContent;

    /**
     * Progress overlay shown while a submit or a cancel is running. Its touch listener consumes
     * any touch that lands on it.
     */
    private View matchProgressView;

    /**
     * Display values of the two address rows. While no address is chosen, each holds the
     * placeholder string from resources. onClick detects a missing address by comparing against
     * that same resource string, so the placeholder and the check must use the same resource.
     */
    private String startAddress, endAddress;
    /**
     * The single order object every path reads and writes. onCreate creates it, the pickers and
     * the finish button fill it, submitOrder sends it, and onSuccess stores the server's delivery
     * id and distance back into it.
     */
    private ExpressAddressInfo orderInfo;

    /**
     * Hides the soft keyboard and returns true, so the touch is consumed. It is attached to the
     * root view and to the progress overlay.
     */
    private View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            return true;
        }
    };

    /**
     * Request codes for the location picker; onActivityResult uses them to tell the pickup result
     * (516) from the drop-off result (517). The contacts flow uses separate codes: 21 and 12 for
     * the permission request, and 519 and 518 for the picker result, sender and receiver
     * respectively.
     */
    private final int REQUEST_SEND_LOCATION = 516;
    private final int REQUEST_RECEIVE_LOCATION = 517;

    /**
     * Set by submitOrder and cleared by onSuccess or onError, but only when the request id is
     * postdeliveryinfo. While it is true, the finish button returns at once, so a second tap
     * cannot post the order twice.
     */
    private boolean submitting;//还没请求完成，先不允许提交检测
    /**
     * True when the last picked address came from the user's profile, read from isUserProfileAddr
     * in the picker result. When it is true, submitOrder skips saving that address into the local
     * address history.
     */
    private boolean sendFromProfile = false, receiveFromProfile = false;

    /**
     * Builds the arguments for this fragment. onCreate reads timeType back into
     * orderInfo.pickTime; if no arguments bundle is set, pickTime is left unset.
     */
    public static Bundle buildArguments(String timeType) {
        Bundle args = new Bundle();
        args.putString("timeType", timeType);
        return args;
    }

    /**
     * Looks up and sizes every view of the layout, then wires the click and touch listeners. It
     * needs rootView from onCreateView and must run before fillAddressFields, which writes into
     * the fields found here. Sizes go through ScreenDimens.scaleWidth and ViewHelper's scaled
     * setters, and text sizes are set in pixels (COMPLEX_UNIT_PX) from ScreenDimens values.
     */
    private void initViews() {

        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.userRequest_main_toolbar);
        ViewStyles.applyAppBarStyle(toolbar);

        Button naviLeftBtn = (Button)rootView.findViewById(R.id.userRequest_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(naviLeftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviLeftBtn.setOnClickListener(this);

        TextView midTitle = (TextView)rootView.findViewById(R.id.userRequest_main_naviMidTv);
        midTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        Button naviRightBtn = (Button)rootView.findViewById(R.id.userRequest_main_naviRightBtn);
        ViewHelper.getInstance().setBackgroundRes(naviRightBtn, R.drawable.ic_finish);
        ViewHelper.getInstance().setScaledSize(naviRightBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(naviRightBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviRightBtn.setOnClickListener(this);


        // Shared dimensions, scaled once here and reused below so the sender and receiver sections
        // keep the same row height and title spacing.
        int rowHeight = ScreenDimens.scaleWidth(120);
        int contentMinHeight = ScreenDimens.scaleWidth(80);
        int titleLeftMargin = ScreenDimens.scaleWidth(32);
        int titleBottomMargin = ScreenDimens.scaleWidth(16);

        /*
        主要地址
         */
        View sendLayout = rootView.findViewById(R.id.userRequest_main_send_location_lyt);
        // Pickup address row. The whole row is clickable and opens the location picker with
        // REQUEST_SEND_LOCATION.
        ViewHelper.getInstance().setScaledMargins(sendLayout, -1, 50, -1, -1);
        sendLayout.setMinimumHeight(rowHeight);
        sendLayout.setOnClickListener(this);

        TextView sendTitle = (TextView)rootView.findViewById(R.id.userRequest_main_send_location_title);
        sendTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(sendTitle, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(sendTitle, titleLeftMargin, -1, titleBottomMargin, -1);

        sendLocationContent = (TextView)rootView.findViewById(R.id.userRequest_main_send_location_content);
        sendLocationContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(sendLocationContent, screenWidth, 480, -1);
        sendLocationContent.setBackgroundResource(R.drawable.set_edit_default);
        sendLocationContent.setMinHeight(contentMinHeight);
        // Disabled so it serves only as a label; taps are handled by the enclosing row's listener.
        sendLocationContent.setEnabled(false);

        ImageView sendLeftIcon = (ImageView)rootView.findViewById(R.id.userRequest_main_send_location_leftBg);
        ViewHelper.getInstance().setScaledSize(sendLeftIcon, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(sendLeftIcon, R.drawable.ic_start_address);

        ImageView sendRightIcon = (ImageView)rootView.findViewById(R.id.userRequest_main_send_location_rightBg);
        ViewHelper.getInstance().setScaledSize(sendRightIcon, screenWidth, 48, 48);
        ViewHelper.getInstance().setBackgroundRes(sendRightIcon, R.drawable.ic_arrow_dark);

        //Send Location Detail 发货详细地址
        sendDetailLayout = (RelativeLayout)rootView.findViewById(R.id.userRequest_main_send_detail_lyt);
        // Pickup detail row. fillAddressFields and the pickup picker result switch its visibility.
        ViewHelper.getInstance().setScaledSize(sendDetailLayout, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(sendDetailLayout, -1, titleBottomMargin, -1, -1);
        sendDetailLayout.setMinimumHeight(rowHeight);

        TextView sendDetailTitle = (TextView)rootView.findViewById(R.id.userRequest_main_send_detail_title);
        sendDetailTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        sendDetailContent = (EditText)rootView.findViewById(R.id.userRequest_main_send_detail_content);
        sendDetailContent.setMinHeight(contentMinHeight);
        sendDetailContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        sendDetailContent.setBackgroundResource(R.drawable.set_edit_default);

        //Sender Name&Phone 我的信息
        RelativeLayout sendNameView = (RelativeLayout)rootView.findViewById(R.id.userRequest_main_send_nameView);
        // Sender name and phone rows. fillAddressFields prefills them with the logged-in user's
        // name and mobile, which onCreate puts into orderInfo.
        ViewHelper.getInstance().setScaledSize(sendNameView, screenWidth, -1, 120);
        ViewHelper.getInstance().setMargins(sendNameView, -1, titleBottomMargin, -1, -1);

        TextView sendNameTitle = (TextView)rootView.findViewById(R.id.userRequest_main_send_nameTitle);
        sendNameTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(sendNameTitle, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(sendNameTitle,titleLeftMargin,-1,titleBottomMargin,-1);

        sendNameContent = (EditText)rootView.findViewById(R.id.userRequest_main_send_nameContent);
        ViewHelper.getInstance().setScaledSize(sendNameContent, screenWidth, 480, 80);
        sendNameContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        sendNameContent.setBackgroundResource(R.drawable.set_edit_default);

        ImageView sendNameIcon = (ImageView)rootView.findViewById(R.id.userRequest_main_send_nameLeftBg);
        ViewHelper.getInstance().setScaledSize(sendNameIcon, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(sendNameIcon, R.drawable.common_default_ava);

        RelativeLayout sendPhoneView = (RelativeLayout)rootView.findViewById(R.id.userRequest_main_send_phoneView);
        ViewHelper.getInstance().setScaledSize(sendPhoneView, screenWidth, -1, 120);
        ViewHelper.getInstance().setMargins(sendPhoneView, -1, titleBottomMargin, -1, -1);

        TextView sendPhoneTitle = (TextView) rootView.findViewById(R.id.userRequest_main_send_phoneTitle);
        sendPhoneTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(sendPhoneTitle, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(sendPhoneTitle,titleLeftMargin,-1,titleBottomMargin,-1);

        sendPhoneContent = (EditText)rootView.findViewById(R.id.userRequest_main_send_phoneContent);
        ViewHelper.getInstance().setScaledSize(sendPhoneContent, screenWidth, 480, 80);
        sendPhoneContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        sendPhoneContent.setBackgroundResource(R.drawable.set_edit_default);

        ImageView sendIconLeft = (ImageView) rootView.findViewById(R.id.userRequest_main_send_phoneLeftBg);
        ViewHelper.getInstance().setScaledSize(sendIconLeft, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(sendIconLeft, R.drawable.ic_phone);

        // Contacts icon for the sender. onClick maps it to permission request 21, which leads to
        // the contacts picker with result code 519.
        ImageView sendIconRight = (ImageView)rootView.findViewById(R.id.userRequest_main_send_phoneRightBg);
        ViewHelper.getInstance().setScaledSize(sendIconRight, screenWidth, 48, 48);
        ViewHelper.getInstance().setScaledMargins(sendIconRight, -1,-1,-1,16);
        sendIconRight.setBackgroundResource(R.drawable.user_request_select_phone);
        sendIconRight.setOnClickListener(this);
        /*
        收货地址
         */
        View receiveLayout = rootView.findViewById(R.id.userRequest_main_receive_location_lyt);
        // Drop-off address row. It mirrors the pickup row but opens the picker with
        // REQUEST_RECEIVE_LOCATION.
        ViewHelper.getInstance().setMargins(receiveLayout, -1, titleBottomMargin, -1, -1);
        receiveLayout.setMinimumHeight(rowHeight);
        receiveLayout.setOnClickListener(this);

        TextView receiveTitle = (TextView)rootView.findViewById(R.id.userRequest_main_receive_location_title);
        receiveTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(receiveTitle, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(receiveTitle, titleLeftMargin, -1, titleBottomMargin, -1);

        receiveLocationContent = (TextView) rootView.findViewById(R.id.userRequest_main_receive_location_content);
        ViewHelper.getInstance().setScaledSize(receiveLocationContent, screenWidth, 480, -1);
        receiveLocationContent.setMinHeight(contentMinHeight);
        receiveLocationContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        receiveLocationContent.setBackgroundResource(R.drawable.set_edit_default);
        receiveLocationContent.setEnabled(false);

        ImageView receiveLeftIcon = (ImageView) rootView.findViewById(R.id.userRequest_main_receive_location_leftBg);
        ViewHelper.getInstance().setScaledSize(receiveLeftIcon, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(receiveLeftIcon, R.drawable.ic_end_address);

        ImageView receiveRightIcon = (ImageView)rootView.findViewById(R.id.userRequest_main_receive_location_rightBg);
        ViewHelper.getInstance().setScaledSize(receiveRightIcon, screenWidth, 48, 48);
        ViewHelper.getInstance().setBackgroundRes(receiveRightIcon, R.drawable.ic_arrow_dark);

//        Receive address Detail  收货详细地址
        receiveDetailLayout = (RelativeLayout)rootView.findViewById(R.id.userRequest_main_receive_detail_lyt);
        // Drop-off detail row, hidden until a drop-off address exists.
        ViewHelper.getInstance().setScaledSize(receiveDetailLayout, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(receiveDetailLayout, -1, titleBottomMargin, -1, -1);
        receiveDetailLayout.setMinimumHeight(rowHeight);

        TextView receiveDetailTitle = (TextView) rootView.findViewById(R.id.userRequest_main_receive_detail_title);
        receiveDetailTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        receiveDetailContent = (EditText) rootView.findViewById(R.id.userRequest_main_receive_detail_content);
        receiveDetailContent.setMinHeight(contentMinHeight);
        receiveDetailContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        receiveDetailContent.setBackgroundResource(R.drawable.set_edit_default);

//        receiver name & phone  收货人资料
        RelativeLayout receiverNameView = (RelativeLayout)rootView.findViewById(R.id.userRequest_main_nameView);
        ViewHelper.getInstance().setScaledSize(receiverNameView, screenWidth, -1, 120);
        ViewHelper.getInstance().setMargins(receiverNameView, -1, titleBottomMargin, -1, -1);

        TextView receiverNameTitle = (TextView)rootView.findViewById(R.id.userRequest_main_name_title);
        receiverNameTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(receiverNameTitle, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(receiverNameTitle,titleLeftMargin,-1,titleBottomMargin,-1);

        receiverNameContent = (EditText)rootView.findViewById(R.id.userRequest_main_name_content);
        ViewHelper.getInstance().setScaledSize(receiverNameContent, screenWidth, 480, 80);
        receiverNameContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        receiverNameContent.setBackgroundResource(R.drawable.set_edit_default);

        ImageView receiverNameIcon = (ImageView)rootView.findViewById(R.id.userRequest_main_name_leftBg);
        ViewHelper.getInstance().setScaledSize(receiverNameIcon, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(receiverNameIcon, R.drawable.common_default_ava);

        RelativeLayout receiverPhoneView = (RelativeLayout)rootView.findViewById(R.id.userRequest_main_phoneView);
        ViewHelper.getInstance().setScaledSize(receiverPhoneView, screenWidth, -1, 120);
        ViewHelper.getInstance().setMargins(receiverPhoneView, -1, titleBottomMargin, -1, -1);

        TextView receiverPhoneTitle = (TextView) rootView.findViewById(R.id.userRequest_main_phone_title);
        receiverPhoneTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(receiverPhoneTitle, screenWidth, 480, -1);
        ViewHelper.getInstance().setMargins(receiverPhoneTitle,titleLeftMargin,-1,titleBottomMargin,-1);

        receiverPhoneContent = (EditText)rootView.findViewById(R.id.userRequest_main_phone_content);
        ViewHelper.getInstance().setScaledSize(receiverPhoneContent, screenWidth, 480, 80);
        receiverPhoneContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        receiverPhoneContent.setBackgroundResource(R.drawable.set_edit_default);

        ImageView receiverIconLeft = (ImageView) rootView.findViewById(R.id.userRequest_main_phone_leftBg);
        ViewHelper.getInstance().setScaledSize(receiverIconLeft, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(receiverIconLeft, R.drawable.ic_phone);

        // Contacts icon for the receiver, mapped in onClick to permission request 12 and picker
        // result 518.
        ImageView receiverIconRight = (ImageView)rootView.findViewById(R.id.userRequest_main_phone_rightBg);
        ViewHelper.getInstance().setScaledSize(receiverIconRight, screenWidth, 48, 48);
        ViewHelper.getInstance().setScaledMargins(receiverIconRight, -1, -1, -1, 16);
        receiverIconRight.setBackgroundResource(R.drawable.user_request_select_phone);
        receiverIconRight.setOnClickListener(this);


        Space bottomSpace = (Space)rootView.findViewById(R.id.userRequest_main_bomSpace);
        ViewHelper.getInstance().setScaledSize(bottomSpace, screenWidth, -1, 100);

        View scrollView = rootView.findViewById(R.id.userRequest_main_scrollView);
        // Hides the keyboard on touch-down but returns false, so the scroll view still gets the
        // gesture and scrolls. The listener on rootView and the overlay returns true instead.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                }
                return false;
            }
        });
        rootView.setOnTouchListener(hideKeyboardListener);

        matchProgressView = rootView.findViewById(R.id.userRequest_main_matchUtilView);
        matchProgressView.setOnTouchListener(hideKeyboardListener);
    }

    /**
     * Opens the location picker as a fragment inside ModalActivityContainer, named by its fully
     * qualified class name, so renaming or moving UserRequestSelectLocation means changing this
     * string too. The chosen address comes back to onActivityResult under requestId.
     * defaultAddrsKey is the history key (send or receive) passed into the picker's arguments.
     */
    private void openLocationPicker(int requestId, String defaultAddrsKey) {
        Intent modalActivityIntent = new Intent(getActivity(), ModalActivityContainer.class);
        modalActivityIntent.putExtra("contentFragment", "com.valderix.fro.user.request.UserRequestSelectLocation");
        modalActivityIntent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserRequestSelectLocation.createArguments(true, defaultAddrsKey));
        startActivityForResult(modalActivityIntent, requestId);
    }

    /**
     * Copies orderInfo into the form. A blank address (blank after trimming) shows the placeholder
     * text and hides its detail row; a non-blank one is shown with its detail row visible. trim is
     * called on orderInfo.startAddress and endAddress, so both must be non-null here. Example: an
     * order whose startAddress is blank leaves startAddress equal to the sender placeholder, which
     * is exactly what the finish-button check looks for.
     */
    private void fillAddressFields() {
        if (!orderInfo.startAddress.trim().isEmpty()) {
            startAddress = orderInfo.startAddress;
            sendLocationContent.setText(startAddress);

            sendDetailLayout.setVisibility(View.VISIBLE);
            sendDetailContent.setText(orderInfo.startAddressDetail);
        } else {
            startAddress = getString(R.string.userRequest_sender_content);//发货地址
            sendLocationContent.setText(startAddress);

            sendDetailLayout.setVisibility(View.GONE);
        }

        if (!orderInfo.endAddress.trim().isEmpty()) {
            endAddress = orderInfo.endAddress;
            receiveLocationContent.setText(endAddress);

            receiveDetailLayout.setVisibility(View.VISIBLE);
            receiveDetailContent.setText(orderInfo.endAddressDetail);
        } else {
            endAddress = getString(R.string.userRequest_receiver_content);//收货地址
            receiveLocationContent.setText(endAddress);

            receiveDetailLayout.setVisibility(View.GONE);
        }

        receiverNameContent.setText(orderInfo.receiverName);//收货人姓名
        receiverPhoneContent.setText(orderInfo.receiverPhone);//收货人手机

        // Sender name and mobile come from the login session that onCreate copied into orderInfo.
        sendNameContent.setText(orderInfo.sendName);
        sendPhoneContent.setText(orderInfo.sendPhone);
    }
    /**
     * Saves the chosen addresses to the local histories, then posts the whole order as the
     * postdeliveryinfo request; the result arrives in onSuccess or onError. Callers must first
     * validate the form and copy it into orderInfo, as onClick does. History is saved before the
     * request, so an address is recorded even if the post then fails. deliveryId is the string
     * form of orderInfo.iId: "0" when iId is 0, which cancelOrder also treats as no server record,
     * otherwise the id from an earlier successful post.
     */
    private void submitOrder() {

        //存储起点
        if (!sendFromProfile) {
            PrefStore.saveAddressRecord(PrefStore.sendAddrPrefs, orderInfo.startAddress, orderInfo.startAddressDetail,
                    orderInfo.startLat, orderInfo.startLon);
        }

        if (!receiveFromProfile) {
            PrefStore.saveAddressRecord(PrefStore.receiveAddrPrefs,
                    orderInfo.endAddress, orderInfo.endAddressDetail, orderInfo.endLat, orderInfo.endLon);
        }

        // The flag is raised before the overlay is shown and the request is sent, so the
        // duplicate-tap guard in onClick covers the whole request.
        submitting = true;
        matchProgressView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userRequest_main_matchUtilView);

        HashMap<String, String> params = new HashMap<>();
        params.put("senderAddr", orderInfo.startAddress);
        params.put("senderHouse", orderInfo.startAddressDetail);

        params.put("senderLat", orderInfo.startLat);
        params.put("senderLon", orderInfo.startLon);

        params.put("sendName", orderInfo.sendName);
        params.put("sendMobile", orderInfo.sendPhone);

        params.put("receiverAddr", orderInfo.endAddress);
        params.put("receiverHouse", orderInfo.endAddressDetail);

        params.put("receiverLat", orderInfo.endLat);
        params.put("receiverLon", orderInfo.endLon);

        params.put("receiverName", orderInfo.receiverName);
        params.put("receiverMobile", orderInfo.receiverPhone);
        params.put("deliveryId", ""+orderInfo.iId);

        webUtil.sendRequest("postdeliveryinfo", params, null, true, true, this);
    }

    /**
     * Opens the system picker over phone-number rows (the phone_v2 directory type). The returned
     * URI points at a single phone data row, from which onActivityResult reads both the display
     * name and the number. requestCode 518 fills the receiver fields and 519 the sender fields.
     */
    private void pickContact(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(intent, requestCode);
    }
    /**
     * Leaves the screen, first deleting the server record if one exists. iId is nonzero only after
     * onSuccess stored the delivery id. In that case a confirm dialog appears. Its right button
     * shows the overlay, starts BackgroundWebIntentService with the deletedeliveryinfo api, and
     * pops the fragment without waiting for a result. The service is started on the application
     * context, so the delete runs on after this fragment is gone. With iId 0 the screen is popped
     * at once.
     */
    private void cancelOrder() {
        if (orderInfo.iId != 0) {
            CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, null,
                    getString(R.string.userRequest_cancel_order), getString(R.string.cancel),
                    getString(R.string.certain));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {
                    matchProgressView.setVisibility(View.VISIBLE);
                    showLoading(rootView, R.id.userRequest_main_matchUtilView);
                    Intent intent = new Intent(ExpressApplication.getInstance().getAppContext(), BackgroundWebIntentService.class);
                    intent.putExtra("deliveryId", ""+orderInfo.iId);
                    intent.putExtra("api", "deletedeliveryinfo");
                    intent.putExtra("tokenReq", true);
                    ExpressApplication.getInstance().getAppContext().startService(intent);
                    fragmentHost.popFragment();
                }
            });
            dialog.show();
        } else {
            fragmentHost.popFragment();
        }
    }

    /**
     * Runs once READ_CONTACTS is granted for a request started in onClick. It turns permission
     * code 12 (receiver) into picker code 518 and 21 (sender) into 519; other codes are ignored.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 12://收件人
                pickContact(518);
                break;
            case 21://寄件人
                pickContact(519);
                break;
        }
    }

    @Override
    public void onError(String requestId, int returnCode, int errorType, String errorMessage) {
        matchProgressView.setVisibility(View.GONE);
        hideLoading();
        if (requestId.equalsIgnoreCase("postdeliveryinfo")) {
            submitting = false;
        }
        if (returnCode == -2004) {//数量超过5件
            CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, null,
                    getString(R.string.notify_limited_fiveOrder), null,
                    getString(R.string.certain));

            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {
                    if (orderInfo.iId != 0) {
                        Intent earlierDeleteIntent = new Intent(ExpressApplication.getInstance().getAppContext(), BackgroundWebIntentService.class);
                        earlierDeleteIntent.putExtra("deliveryId", "" + orderInfo.iId);
                        earlierDeleteIntent.putExtra("api", "deletedeliveryinfo");
                        earlierDeleteIntent.putExtra("tokenReq", true);
                        ExpressApplication.getInstance().startService(earlierDeleteIntent);
                    }
                    fragmentHost.popFragment();
                }
            });
            dialog.show();
        } else {
            ErrorHandler.showError(returnCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(String requestId, String aJSONString) {
        Logger.debug(TAG, "aJSONString___" + aJSONString);
        Gson gson = new Gson();

        if (requestId.equalsIgnoreCase("postdeliveryinfo")) {
            submitting = false;
            ResultData.getPackageInfo getCargo = gson.fromJson(aJSONString, ResultData.getPackageInfo.class);
            orderInfo.iId = getCargo.iDeliveryId;
            orderInfo.distance = getCargo.iDistance;

            if (getCargo.iMethodList != null && getCargo.iMethodList.size() > 0 && orderInfo != null) {
                UserRequestPackage uRequestPackage = UserRequestPackage.newInstance(orderInfo, getCargo.iMethodList,
                        getCargo.iNightService, getCargo.iIsPeak, getCargo.iPeakService, getCargo.iCode666Free);
                fragmentHost.replaceFragment(uRequestPackage, true, true, false);
            }

            // The overlay is hidden after the replace call, which also clears it when no
            // navigation took place.
            matchProgressView.setVisibility(View.GONE);
            hideLoading();

        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        if ((requestCode == 12) || (requestCode == 21)) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS);
            if (!shouldShowRequestPermissionRationale)//用户选择了不在提示 即再也不会申请权限
            {
                CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false,
                        getString(R.string.reminder),
                        getString(R.string.Permission_contact_setting), getString(
                        R.string.cancel),
                        getString(R.string.certain));
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {

                        CommonUtil.openAppSettings(UserRequestMain.this.getContext(), false);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult ____requestCode===" + requestCode +"___data==="+data);
        if (data == null) {
            return;
        }
        String sendLocation;
        String eventKey = null;
        Bundle bundle;
        switch (requestCode) {

            //联系人选择
            case 518://收货人电话
            case 519://发货人电话
                Uri contactData = data.getData();
                // Only the first row of the query is read. A null or empty cursor returns without
                // touching the form; otherwise the cursor is closed once both columns are read.
                Cursor cursor =  getActivity().getContentResolver().query(contactData, null, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) cursor.close();
                    return;
                }

                String displayName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                cursor.close();
                // Hyphens are removed from the number, so "555-0100" becomes "5550100". Other
                // separators, such as inner spaces, are kept and count toward the 11-character
                // minimum checked on submit.
                phoneNumber = phoneNumber.replaceAll("-", "");//去掉-号


                if (requestCode == 518) {
                    receiverNameContent.setText(displayName);
                    receiverPhoneContent.setText(phoneNumber);
                } else if (requestCode == 519) {
                    sendNameContent.setText(displayName);
                    sendPhoneContent.setText(phoneNumber);
                }
                return;

            //发货地址选择
            case REQUEST_SEND_LOCATION:
                // Pickup result. The extras Location, House, Lat and Lon go into both the form and
                // orderInfo, so the submit path and the same-address check see the new
                // coordinates.
                bundle = data.getExtras();
                sendLocation = bundle.getString("Location");
                //以上数据格式说明，第一个为发货地址
                //第二个为发货地址详细地址
                //第三个为发货经纬度
                String sendDetail = bundle.getString("House");
                String sendLat = bundle.getString("Lat");
                String sendLon = bundle.getString("Lon");
                // Kept for submitOrder, which saves this address to history only when it did not
                // come from the profile.
                sendFromProfile = bundle.getBoolean("isUserProfileAddr");

                startAddress = sendLocation;
                sendLocationContent.setText(startAddress);

                sendDetailLayout.setVisibility(View.VISIBLE);
                sendDetailContent.setText(sendDetail);

                orderInfo.startAddress = startAddress;
                orderInfo.startAddressDetail = sendDetail;
                orderInfo.startLat = sendLat;
                orderInfo.startLon = sendLon;

                // Event key: a map pick when isUserProfileAddr is false, otherwise the home or job
                // profile address, chosen by isHomeAddress.
                if (!bundle.getBoolean("isUserProfileAddr"))
                    eventKey = "userRequest_click_sendAddrMap";
                else {
                    if (bundle.getBoolean("isHomeAddress"))
                        eventKey = "userRequest_click_sendAddrHomeAddr";
                    else
                        eventKey = "userRequest_click_sendAddrJobAddr";
                }

                break;
            //收货地址选择
            case REQUEST_RECEIVE_LOCATION:
                // Drop-off result. Same extras as the pickup case, written to the end fields of
                // orderInfo and to the drop-off row.
                bundle = data.getExtras();
                sendLocation = bundle.getString("Location");
                //以上数据格式说明，第一个为收货地址
                //第二个为收货地址详细地址
                //第三个为收货经纬度
                String deliverDetail = bundle.getString("House");
                String deliveryLat = bundle.getString("Lat");
                String deliveryLon = bundle.getString("Lon");
                receiveFromProfile = bundle.getBoolean("isUserProfileAddr");

                endAddress = sendLocation;
                receiveLocationContent.setText(endAddress);

                receiveDetailLayout.setVisibility(View.VISIBLE);
                receiveDetailContent.setText(deliverDetail);

                orderInfo.endAddress = endAddress;
                orderInfo.endAddressDetail = deliverDetail;
                orderInfo.endLat = deliveryLat;
                orderInfo.endLon = deliveryLon;

                if (!bundle.getBoolean("isUserProfileAddr"))
                    eventKey = "userRequest_click_endAddrMap";
                else {
                    if (bundle.getBoolean("isHomeAddress"))
                        eventKey = "userRequest_click_endAddrHomeAddr";
                    else
                        eventKey = "userRequest_click_endAddrJobAddr";
                }
                break;
            default:
                return;
        }
        // Reached only by the two location cases, since every other path returns earlier.
        CommonUtil.trackEvent(eventKey, null);
    }

    @Override
    public void onClick(View v) {

        int requestId;
        String defaultAddressKey;
        String eventKey;
        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
        switch (v.getId()) {
            case R.id.userRequest_main_naviLeftBtn:
                cancelOrder();
                return;

            case R.id.userRequest_main_naviRightBtn:
                // Taps are ignored while a submit is in flight.
                if (submitting) return;

                String startDetail, sendName, sendPhone, receiveDetail, receiverName, receiverPhone;

                if (startAddress.equals(getString(R.string.userRequest_sender_content))) {
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_no_start_address));
                    return;
                }

                sendName = sendNameContent.getText().toString().trim();
                if (sendName.isEmpty()) {
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_no_sendName));
                    return;
                }

                sendPhone = sendPhoneContent.getText().toString().trim();
                // The phone must be at least 11 characters after trimming. A 10-character entry is
                // rejected; any longer one passes, since there is no upper bound or digit check
                // here.
                if (sendPhone.isEmpty()||sendPhone.trim().length()<11) {
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_no_sendPhone));
                    return;
                }

                if (endAddress.equals(getString(R.string.userRequest_receiver_content))) {
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_no_end_address));
                    return;
                }

                receiverName = receiverNameContent.getText().toString().trim();
                if (receiverName.isEmpty()) {
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_no_receiveName));
                    return;
                }

                receiverPhone = receiverPhoneContent.getText().toString().trim();
                // Same 11-character minimum as the sender phone.
                if (receiverPhone.isEmpty()||receiverPhone.trim().length()<11) {
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_no_receivePhone));
                    return;
                }

                // Compares the coordinate strings without regard to case, not as numbers, so only
                // identical text is caught: "31.2" and "31.20" count as different points.
                if ((orderInfo.startLat.equalsIgnoreCase(orderInfo.endLat)) &&
                        (orderInfo.startLon.equalsIgnoreCase(orderInfo.endLon))) {
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_same_address));
                    return;
                }


                //确认新建运单
                startDetail = sendDetailContent.getText().toString().trim();
                receiveDetail = receiveDetailContent.getText().toString().trim();
                // Detail fields are read from the form at submit time, so edits made after picking
                // an address override the picker's House value.
                orderInfo.startAddressDetail = startDetail;
                orderInfo.endAddressDetail = receiveDetail;

                orderInfo.sendName = sendName;
                orderInfo.sendPhone = sendPhone;
                orderInfo.receiverName = receiverName;
                orderInfo.receiverPhone = receiverPhone;

                submitOrder();

                return;


            //发货/收货地址编辑
            case R.id.userRequest_main_send_location_lyt:
                // Each address row opens the picker with its own request code and history key, so
                // its result lands in the matching onActivityResult case.
                requestId = REQUEST_SEND_LOCATION;
                defaultAddressKey = PrefStore.sendAddrPrefs;
                openLocationPicker(requestId, defaultAddressKey);
                return;
            case R.id.userRequest_main_receive_location_lyt:
                requestId = REQUEST_RECEIVE_LOCATION;
                defaultAddressKey = PrefStore.receiveAddrPrefs;
                openLocationPicker(requestId, defaultAddressKey);
                return;


            case R.id.userRequest_main_send_phoneRightBg://发件人通讯录
                // Contacts icons: codes 21 (sender) and 12 (receiver) go to the permission
                // request, whose outcome arrives in onPermissionGranted or onPermissionDenied.
                requestId = 21;
                eventKey = "userRequest_click_phoneBook";
                break;
            case R.id.userRequest_main_phone_rightBg://收件人通讯录
                requestId = 12;
                eventKey = "userRequest_click_phoneBook";
                break;
            default:
                return;
        }

        CommonUtil.trackEvent(eventKey, null);
        // Requests READ_CONTACTS with the code chosen above. The system result comes back through
        // onRequestPermissionsResult.
        PermissionUtil.requestFragmentPermission(this, requestId, Manifest.permission.READ_CONTACTS, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fragmentHost == null)
            fragmentHost = (ContentHost) getActivity();


        orderInfo = new ExpressAddressInfo();
        if (getArguments() != null) {
            orderInfo.pickTime = getArguments().getString("timeType");
        }

        orderInfo.sendName = SessionUtil.getInstance().getLoginUserInfo().iName;
        orderInfo.sendPhone = SessionUtil.getInstance().getLoginUserInfo().iUserMobile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.user_request_main, container, false);
        // Only inflates the layout; view lookup waits for onViewCreated.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending postdeliveryinfo request when the view hierarchy goes away, since
        // onSuccess and onError update this fragment's views.
        if (webUtil != null) webUtil.cancelRequests("postdeliveryinfo");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the back-key listener that onResume installs, so back handling is active only
        // while the fragment is resumed.
        getView().setFocusableInTouchMode(false);
        getView().setOnKeyListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system's permission result to PermissionUtil, passing this fragment as the
        // PermissionGrant to report to.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        //监听返回键 进行取消订单操作
        getView().setFocusable(true);
        // The root view is made focusable and given focus because a View's OnKeyListener only
        // receives key events while it holds focus. BACK is consumed on both down and up, so the
        // default back navigation never runs, and cancelOrder runs only on the down event, once
        // per press.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        cancelOrder();
                    }
                    return true;
                }
                return false;
            }
        } );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run before fillAddressFields, which writes orderInfo into the fields
        // initViews looks up.
        initViews();
        fillAddressFields();
    }


}
