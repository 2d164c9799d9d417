/*
 * Screen where a courier views and edits their delivery settings: order mode, transport mode,
 * accepted range and an optional destination. Once the activity is created it requests the current
 * settings, and a successful reply fills and enables the controls, which stay disabled until then.
 * Pressing finish compares the controls against the loaded settings. It leaves the screen at once
 * when nothing changed; otherwise it sends a change request, and on success stores the new method
 * in SessionUtil and leaves. Either switch's states 0–2 stand for server values 1–3. Any request
 * error shows a message and closes the screen, and the destination comes back from a
 * location-picker activity.
 */
package com.valderix.fro.expressUser.homePage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.TripleSwitch;
import com.valderix.fro.widget.ValueSeekBar;
import com.google.gson.Gson;

import java.util.HashMap;

public class ExpressModeFragment extends BaseFragment implements WebUtil.ResultListener {
    private final String logTag = "ExpressModeFragment";
    /**
     * TripleSwitch states 0, 1 and 2 map to order modes 1, 2 and 3 on the server.
     */
    private TripleSwitch orderModeSwitch;
    /**
     * States 0, 1 and 2 are public transport, bike and car, matching indexes 0–2 of the server's
     * method list.
     */
    private TripleSwitch transportModeSwitch;
    /**
     * Configured in bindViews to run from 1 to 10, disabled until settings load.
     */
    private ValueSeekBar distanceSeekBar;
    private TextView addressText;
    private ImageButton clearAddressBtn;
    /**
     * Status labels for each transport method, invisible until showDeliveryModes marks a method as
     * not applied or applying.
     */
    private TextView publicStateTv;
    private TextView bikeStateTv;
    private TextView carStateTv;

    /**
     * Full-screen overlay shown during requests; its touch listener consumes every touch so the
     * form can't be edited underneath.
     */
    private View progressLayout;
    /**
     * Arrow shown at the right of the address field only while no destination is set.
     */
    private Drawable arrowDrawable;
    private ContentHost callback;

    /**
     * Last settings loaded from the server. It is the baseline for detecting changes in
     * submitDeliveryChange and for checking which transport methods may be selected.
     */
    private ResultData.getAllDeliveryModeResult deliveryModeResult;
    /**
     * Guards submitDeliveryChange so the finish button does nothing until the first load succeeds.
     */
    private boolean modesLoaded = false;
    /**
     * "-1000" is what these hold whenever no destination is set; showDestination restores it on an
     * empty address.
     */
    private String destLat = "-1000";
    private String destLon = "-1000";

    /**
     * Request code used to match the location picker's result in onActivityResult.
     */
    private final int locationRequestCode = 0x101;
    /**
     * Action names serve both as the request name and as the key that routes replies in onSuccess.
     */
    private final String getAllDeliveryAction = "getalldeliverymethod";
    private final String changeDeliveryAction = "changedeliverymethod";

    public static ExpressModeFragment newInstance() {
        return new ExpressModeFragment();
    }

    /**
     * A null result is ignored and leaves the controls disabled. Server values 1–3 move each
     * switch to state 0–2; any other value leaves the switch where it was.
     */
    private void showDeliveryModes(ResultData.getAllDeliveryModeResult modeResult) {
        if (modeResult == null) {
            return;
        }
        deliveryModeResult = modeResult;
        transportModeSwitch.setEnabled(true);
        orderModeSwitch.setEnabled(true);

        switch (modeResult.iOrderMode) {
            case 1:
                orderModeSwitch.setState(0);
                break;
            case 2:
                orderModeSwitch.setState(1);
                break;
            case 3:
                orderModeSwitch.setState(2);
                break;
        }
        switch (modeResult.iIsCurrent) {
            case 1:
                transportModeSwitch.setState(0);
                break;
            case 2:
                transportModeSwitch.setState(1);
                break;
            case 3:
                transportModeSwitch.setState(2);
                break;
        }
        distanceSeekBar.setEnabled(true);
        distanceSeekBar.setValue(modeResult.iRange);
        Logger.debug(logTag, "\tDescription: " + modeResult.iDestination);
        // Coordinates come from the server as floats. If the destination text is empty,
        // showDestination resets them to "-1000" right after.
        destLat = String.valueOf(modeResult.iDestinationLat);
        destLon = String.valueOf(modeResult.iDestinationLon);
        showDestination(modeResult.iDestination);
        Logger.debug(logTag, "\tOrderMode: " + modeResult.iOrderMode + " TransportMode: " + modeResult.iIsCurrent);
        // Reads the first three method entries as public, bike and car, so the list needs at least
        // three items.
        int publicHad = modeResult.iMethodList.get(0).iIsHad;
        int bikeHad = modeResult.iMethodList.get(1).iIsHad;
        int carHad = modeResult.iMethodList.get(2).iIsHad;

        // iIsHad 0 shows "not applied" and 2 shows "applying"; any other value, such as 1, leaves
        // the label invisible.
        if (publicHad == 0) {
            publicStateTv.setVisibility(View.VISIBLE);
            publicStateTv.setText(R.string.expressModeUnApplied);
        } else if (publicHad == 2) {
            publicStateTv.setVisibility(View.VISIBLE);
            publicStateTv.setText(R.string.expressModeApplying);

        }
        if (bikeHad == 0) {
            bikeStateTv.setVisibility(View.VISIBLE);
            bikeStateTv.setText(R.string.expressModeUnApplied);
        } else if (bikeHad == 2) {
            bikeStateTv.setVisibility(View.VISIBLE);
            bikeStateTv.setText(R.string.expressModeApplying);

        }
        if (carHad == 0) {
            carStateTv.setVisibility(View.VISIBLE);
            carStateTv.setText(R.string.expressModeUnApplied);
        } else if (carHad == 2) {
            carStateTv.setVisibility(View.VISIBLE);
            carStateTv.setText(R.string.expressModeApplying);
        }
    }

    private void showDestination(String address) {
        // An empty address clears the coordinates, hides the clear button, shows the arrow and
        // uses equal padding all round.
        if (address == null || TextUtils.isEmpty(address)) {
            clearAddressBtn.setVisibility(View.GONE);
            addressText.setText(null);
            destLat = "-1000";
            destLon = "-1000";

            int padding = (int) (ScreenDimens.widthScale * 20);
            addressText.setPadding(padding, padding, padding, padding);
            addressText.setCompoundDrawables(null, null, arrowDrawable, null);
        } else {
            clearAddressBtn.setVisibility(View.VISIBLE);
            addressText.setText(address);
            addressText.setCompoundDrawables(null, null, null, null);
            int padding = (int) (ScreenDimens.widthScale * 20);
            // The right padding grows to 65 scaled units to keep the text clear of the overlaid
            // clear button.
            addressText.setPadding(padding, padding, ScreenDimens.scaleWidth(65), padding);
        }
    }

    /**
     * The reply arrives in onSuccess or onError; the overlay blocks input until then.
     */
    private void loadDeliveryModes() {
        progressLayout.setVisibility(View.VISIBLE);
        webUtil.sendRequest(getAllDeliveryAction, new HashMap<String, String>(), null, true, true, this);
    }

    private void submitDeliveryChange() {
        if (!modesLoaded)
            return;
        // Switch states are shifted back to server values, e.g. state 2 becomes 3.
        int orderMode = orderModeSwitch.getState() + 1;
        int transportMode = transportModeSwitch.getState() + 1;
        int distance = distanceSeekBar.getValue();
        String destination = addressText.getText().toString().trim();
        // When every field matches the loaded settings, the screen closes without a request.
        // Coordinates are compared as floats parsed from the stored strings, and the destination
        // text is compared ignoring case.
        if (deliveryModeResult != null
                && deliveryModeResult.iOrderMode == orderMode
                && deliveryModeResult.iIsCurrent == transportMode
                && deliveryModeResult.iDestination.equalsIgnoreCase(destination)
                && deliveryModeResult.iDestinationLat == Float.valueOf(destLat).floatValue()
                && deliveryModeResult.iDestinationLon == Float.valueOf(destLon).floatValue()
                && deliveryModeResult.iRange == distance
                ) {
            callback.popFragment();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("orderMode", String.valueOf(orderMode));
        params.put("deliveryMethod", String.valueOf(transportMode));
        params.put("range", String.valueOf(distance));
        params.put("destination", destination);
        // Coordinates are sent only with a non-empty destination; an empty one sends just the
        // empty destination string.
        if (!TextUtils.isEmpty(destination)) {
            params.put("dLat", destLat);
            params.put("dLon", destLon);
        }
        webUtil.sendRequest(changeDeliveryAction, params, null, true, true, this);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Scales and styles every view, wires the listeners and puts the form in its disabled pre-load
     * state. It runs from onViewCreated, which comes before onActivityCreated starts the load, so
     * the fields exist when the reply arrives.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.expressModeToolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);
        ImageButton backBtn = view.findViewById(R.id.expressModeBackBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_close_dark);
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(backBtn, 32, 0, 0, 0);
        TextView titleTv = view.findViewById(R.id.expressModeTitleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        TextView orderModeTv = view.findViewById(R.id.expressModeOrderModeTv);
        orderModeSwitch = view.findViewById(R.id.expressModeOrderModeSwitch);
        TextView orderRealTimeTv = view.findViewById(R.id.expressModeOrderRealTimeTv);
        TextView orderReserveTv = view.findViewById(R.id.expressModeOrderReserveTv);
        TextView orderAllTv = view.findViewById(R.id.expressModeOrderAllTv);
        addressText = view.findViewById(R.id.expressModePrimaryAddTv);
        clearAddressBtn = view.findViewById(R.id.expressModePrimaryClearBtn);
        TextView primaryAddHintTv = view.findViewById(R.id.expressModePrimaryAddHintTv);
        orderModeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        orderRealTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        orderReserveTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        orderAllTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        addressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        primaryAddHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(addressText, screenWidth, 511, -1);
        ViewHelper.getInstance().setScaledSize(clearAddressBtn, screenWidth, 40, 40);
        ViewHelper.getInstance().setScaledSize(primaryAddHintTv, screenWidth, 511, -1);
        ViewHelper.getInstance().setScaledSize(orderRealTimeTv, screenWidth, 110, -1);
        ViewHelper.getInstance().setScaledSize(orderAllTv, screenWidth, 110, -1);

        ViewHelper.getInstance().setScaledMargins(orderModeTv, 0, 50, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderModeSwitch, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(addressText, 0, 25, 0, 0);
        ViewHelper.getInstance().setScaledMargins(clearAddressBtn, 0, 0, 10, 0);
        ViewHelper.getInstance().setScaledMargins(primaryAddHintTv, 0, 10, 0, 0);

        TextView distanceTv = view.findViewById(R.id.expressModeAcceptDistanceTv);
        distanceSeekBar = view.findViewById(R.id.expressModeDistanceSeekBar);
        AppCompatTextView distanceWarningTv = view.findViewById(R.id.expressModeAcceptDistanceWarningTv);
        distanceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(distanceWarningTv,
                ViewHelper.getInstance().scaleDimen(20), ViewHelper.getInstance().scaleDimen(24),
                ViewHelper.getInstance().scaleDimen(1), TypedValue.COMPLEX_UNIT_PX);
        ViewHelper.getInstance().setScaledMargins(distanceTv, 0, 50, 0, 0);
        ViewHelper.getInstance().setScaledMargins(distanceSeekBar, 0, 10, 0, 0);
        distanceSeekBar.setUnit(getContext().getString(R.string.commentList_mileage_unit));

        TextView transportModeTv = view.findViewById(R.id.expressModeTransportModeTv);
        transportModeSwitch = view.findViewById(R.id.expressModeTransportModeSwitch);
        TextView transportBikeTv = view.findViewById(R.id.expressModeTransportBikeTv);
        TextView transportPublicTv = view.findViewById(R.id.expressModeTransportPublicTv);
        TextView transportCarTv = view.findViewById(R.id.expressModeTransportCarTv);
        publicStateTv = view.findViewById(R.id.expressModeTransportPublicStateTv);
        bikeStateTv = view.findViewById(R.id.expressModeTransportBikeStateTv);
        carStateTv = view.findViewById(R.id.expressModeTransportCarStateTv);
        TextView transportHintTv = view.findViewById(R.id.expressModeTransportHintTv);
        transportModeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        transportPublicTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        transportBikeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        publicStateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ScreenDimens.widthScale);
        bikeStateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ScreenDimens.widthScale);
        carStateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ScreenDimens.widthScale);
        transportHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        transportCarTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(transportPublicTv, screenWidth, 110, -1);

        ViewHelper.getInstance().setScaledSize(transportCarTv, screenWidth, 110, -1);

        ViewHelper.getInstance().setScaledMargins(transportModeTv, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(transportModeSwitch, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(publicStateTv, 0, 15, 0, 0);
        ViewHelper.getInstance().setScaledMargins(bikeStateTv, 0, 15, 0, 0);
        ViewHelper.getInstance().setScaledMargins(carStateTv, 0, 15, 0, 0);
        ViewHelper.getInstance().setScaledMargins(transportHintTv, 0, 15, 0, 0);
        int stateVerticalPadding = (int) (ScreenDimens.widthScale * 2);
        int stateHorizontalPadding = (int) (ScreenDimens.widthScale * 12);
        publicStateTv.setPadding(stateHorizontalPadding, stateVerticalPadding, stateHorizontalPadding, stateVerticalPadding);
        bikeStateTv.setPadding(stateHorizontalPadding, stateVerticalPadding, stateHorizontalPadding, stateVerticalPadding);
        carStateTv.setPadding(stateHorizontalPadding, stateVerticalPadding, stateHorizontalPadding, stateVerticalPadding);

        Button finishBtn = view.findViewById(R.id.expressModeFinishBtn);
        finishBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(finishBtn, screenWidth, -1, 100);
        ViewHelper.getInstance().setScaledMargins(finishBtn, 0, 50, 0, 80);

        progressLayout = view.findViewById(R.id.expressModeProgressLayout);
        ProgressBar progressBar = view.findViewById(R.id.expressModeProgressbar);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 120, 120);

        ViewHelper.getInstance().setScaledSize(orderModeSwitch, screenWidth, 511, 110);
        ViewHelper.getInstance().setScaledSize(transportModeSwitch, screenWidth, 511, 110);

        //----------------Click to edit
        //----------------Click to edit
        //----------------Click to edit
        backBtn.setOnClickListener(v -> callback.popFragment());

        // Opens the location picker as a hosted fragment, named by class, inside
        // ModalActivityContainer; its result is handled in onActivityResult.
        addressText.setOnClickListener(v -> {
            // Show select location activity
            Intent addressIntent = new Intent(getActivity(), ModalActivityContainer.class);
            addressIntent.putExtra("contentFragment", "com.valderix.fro.user.request.UserRequestSelectLocation");
            startActivityForResult(addressIntent, locationRequestCode);

        });
        // Clearing goes through showDestination(null), which also resets the stored coordinates to
        // "-1000".
        clearAddressBtn.setOnClickListener(v -> showDestination(null));

        finishBtn.setOnClickListener(v -> submitDeliveryChange());

        // The label for the selected order mode is drawn dark and the other two light.
        orderModeSwitch.setOnCheckedChangeListener((sw, state, previousState) -> {
            switch (state) {
                case 0:
                    orderRealTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextDark));
                    orderReserveTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    orderAllTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    break;
                case 1:
                    orderRealTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    orderReserveTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextDark));
                    orderAllTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    break;
                case 2:
                    orderRealTimeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    orderReserveTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    orderAllTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextDark));
                    break;
            }
        });
        // If the loaded settings mark the chosen method as not held (iIsHad other than 1), the
        // switch is put back to its previous state without firing this listener again. Before any
        // load, every state is accepted, but the switch is disabled then.
        transportModeSwitch.setOnCheckedChangeListener((sw, state, previousState) -> {
            // A transport method the courier doesn't have yet can't be selected
            if (deliveryModeResult != null && deliveryModeResult.iMethodList.get(state).iIsHad != 1) {
                transportModeSwitch.setStateNoEvent(previousState);
                return;
            }
            switch (state) {
                case 0:
                    transportPublicTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextDark));
                    transportBikeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    transportCarTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    break;
                case 1:
                    transportPublicTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    transportBikeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextDark));
                    transportCarTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    break;
                case 2:
                    transportPublicTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    transportBikeTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
                    transportCarTv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextDark));
                    break;
            }
        });
        // The distance warning shows for values below 5, e.g. 4 shows it and 5 hides it.
        distanceSeekBar.setOnValueChangeListener(value -> distanceWarningTv.setVisibility(value < 5 ? View.VISIBLE : View.GONE));
        progressLayout.setOnTouchListener((v, event) -> true);
        // Bounds must be set explicitly because setCompoundDrawables draws a drawable at its
        // current bounds; the size is 30 scaled units square.
        arrowDrawable = DrawableUtils.getDrawableFromResources(getResources(), R.drawable.ic_arrow_dark);
        int arrowSize = (int) (30 * ScreenDimens.widthScale);
        arrowDrawable.setBounds(0, 0, arrowSize, arrowSize);

        //---------------------Initialize default state
        //---------------------Initialize default state
        //---------------------Initialize default state
        publicStateTv.setVisibility(View.INVISIBLE);
        bikeStateTv.setVisibility(View.INVISIBLE);
        carStateTv.setVisibility(View.INVISIBLE);
        clearAddressBtn.setVisibility(View.GONE);
        orderModeSwitch.setEnabled(false);
        transportModeSwitch.setEnabled(false);
        distanceSeekBar.setStartValue(1);
        distanceSeekBar.setMaxValue(10);
        distanceSeekBar.setEnabled(false);
        addressText.setVisibility(View.VISIBLE);
        primaryAddHintTv.setVisibility(View.VISIBLE);
        // The clear button tracks whether the address field already has text.
        if (TextUtils.isEmpty(addressText.getText().toString())) {
            clearAddressBtn.setVisibility(View.GONE);
        } else {
            clearAddressBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any failure, whether loading or saving, shows the error and closes the screen.
     */
    @Override
    public void onError(String action, int errorCode, int errorSubCode, String errorMsg) {
        Logger.error(logTag, "didFailWithError");
        ErrorHandler.showError(errorCode, errorMsg);
        progressLayout.setVisibility(View.GONE);
        callback.popFragment();
    }

    /**
     * A load reply hides the overlay, enables submitting and fills the form. A change reply stores
     * the new method name and id in SessionUtil and closes the screen; the overlay is never hidden
     * there.
     */
    @Override
    public void onSuccess(String action, String JSON) {
        Logger.debug(logTag, "didFinishLoading JSON" + JSON);
        Gson gson = new Gson();
        if (action.equals(getAllDeliveryAction)) {
            progressLayout.setVisibility(View.GONE);
            modesLoaded = true;
            ResultData.getAllDeliveryModeResult modeResult = gson.fromJson(JSON, ResultData.getAllDeliveryModeResult.class);
            showDeliveryModes(modeResult);
        } else if (action.equals(changeDeliveryAction)) {
            ResultData.changeDeliveryModeResult modeResult = gson.fromJson(JSON, ResultData.changeDeliveryModeResult.class);
            SessionUtil.getInstance().setDeliveryMethod(modeResult.iMethodName, modeResult.iDeliveryMethod);

            callback.popFragment();

        }
    }

    /**
     * The load starts here, after bindViews has run in onViewCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadDeliveryModes();
    }

    /**
     * The address shown is the Location and House extras joined with no separator; Lat and Lon are
     * kept as strings and parsed as floats on submit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == locationRequestCode && resultCode == Activity.RESULT_OK) {
            String addr = data.getStringExtra("Location") + data.getStringExtra("House");
            destLat = data.getStringExtra("Lat");
            destLon = data.getStringExtra("Lon");
            showDestination(addr);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ContentHost; every screen exit goes through popFragment
        // on it.
        callback = (ContentHost) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.express_fragment_mode, container, false);
        return v;
    }

    /**
     * Asks webUtil to cancel both actions this screen can send.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webUtil.cancelRequests(getAllDeliveryAction, changeDeliveryAction);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound here rather than in onCreateView, after the layout has been inflated.
        bindViews(view);
    }
}
