/*
 * Shows a courier's equipment state and lets them apply for equipment or move on to the return
 * page. newInstance stores a state code in the arguments, and onAttach reads it into
 * equipmentState, popping the page when none is found. onViewCreated runs setupViews to bind and
 * size the widgets. onResume then calls updateState, which picks the icon, label, colours and
 * button for codes 0 to 3. The apply button branches on equipmentState: 0 sends an apply request
 * and 1 opens EquipmentReturnPage. A successful application sets the code to 3 in the field, the
 * arguments and SessionUtil.
 */
package com.valderix.fro.setPage.courierequipment;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.PhotoBrowserDialog;

import java.util.Collections;
import java.util.HashMap;

/**
 * Widget IDs of the corresponding layout:
 * settingEquipmentToolbar --> Title bar
 * settingEquipmentBackBtn --> Back button
 * settingEquipmentTitleTv --> Title
 * settingEquipmentStateTv --> Status text
 * settingEquipmentStateIv --> Status icon
 * settingEquipmentCheckPhotoBtn --> Button that shows or hides the equipment photos
 * settingEquipmentPhoto1Iv --> Picture 1
 * settingEquipmentPhoto1Title --> Picture 1 description
 * Items 2 and 3 likewise.
 * settingEquipmentPhotos --> Group that switches the photos' visibility
 * settingEquipmentDescriptionTv --> Explanatory text
 * settingEquipmentApplyBtn --> Apply for equipment / return equipment button
 * settingEquipmentProgressbar --> Loading
 */

public class EquipmentSettingPage extends BaseFragment {
    private ContentHost host;
    /**
     * Codes as updateState reads them are 0 unequipped, 1 equipped, 2 return requested and 3
     * equipment requested. -1 means no code was passed.
     */
    private int equipmentState;

    private TextView stateTextView;
    private ImageView stateImageView;
    private Button applyButton;
    private ProgressBar progressBar;

    /**
     * Build the page with this factory so onAttach finds "equipment_state". A page made with the
     * plain constructor has no arguments, reads -1 and pops itself.
     */
    public static EquipmentSettingPage newInstance(int equipmentState) {
        Bundle args = new Bundle();
        args.putInt("equipment_state", equipmentState);
        EquipmentSettingPage fragment = new EquipmentSettingPage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (ContentHost) context;
        Bundle bundle = getArguments();
        // A null bundle and a missing key both give -1.
        equipmentState = bundle != null ? bundle.getInt("equipment_state", -1) : -1;
        // If the page is still shown with -1, updateState falls to its default case and leaves the
        // layout's own content in place.
        if (equipmentState == -1) {
            // No state was passed: leave the page
            host.popFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_equipment_page, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing here rather than in onViewCreated refreshes the state each time the page
        // returns to view. This relies on onViewCreated having run setupViews first, which the
        // fragment lifecycle guarantees, because updateState uses the widget fields that
        // setupViews assigns.
        updateState(equipmentState);
    }

    // Set the page style
    private void setupViews(View parent) {
        Toolbar mToolbar = parent.findViewById(R.id.settingEquipmentToolbar);
        ImageButton backButton = parent.findViewById(R.id.settingEquipmentBackBtn);
        TextView titleTextView = parent.findViewById(R.id.settingEquipmentTitleTv);
        // stateTextView, stateImageView, applyButton and progressBar become fields because
        // updateState and the request callbacks use them later.
        stateTextView = parent.findViewById(R.id.settingEquipmentStateTv);
        stateImageView = parent.findViewById(R.id.settingEquipmentStateIv);
        TextView viewPhotoButton = parent.findViewById(R.id.settingEquipmentCheckPhotoBtn);
        ImageView photo1ImageView = parent.findViewById(R.id.settingEquipmentPhoto1Iv);
        TextView photo1DescTextView = parent.findViewById(R.id.settingEquipmentPhoto1Title);
        ImageView photo2ImageView = parent.findViewById(R.id.settingEquipmentPhoto2Iv);
        TextView photo2DescTextView = parent.findViewById(R.id.settingEquipmentPhoto2Title);
        ImageView photo3ImageView = parent.findViewById(R.id.settingEquipmentPhoto3Iv);
        TextView photo3DescTextView = parent.findViewById(R.id.settingEquipmentPhoto3Title);
        Group photosGroup = parent.findViewById(R.id.settingEquipmentPhotos);
        TextView descriptionTextView = parent.findViewById(R.id.settingEquipmentDescriptionTv);
        applyButton = parent.findViewById(R.id.settingEquipmentApplyBtn);
        progressBar = parent.findViewById(R.id.settingEquipmentProgressbar);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        stateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        viewPhotoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp18);
        photo1DescTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        photo2DescTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        photo3DescTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        applyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        ViewHelper.getInstance().setScaledSize(backButton, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(stateImageView, screenWidth, 200, 200);
        ViewHelper.getInstance().setScaledSize(photo1ImageView, screenWidth, 170, 170);
        ViewHelper.getInstance().setScaledSize(photo2ImageView, screenWidth, 170, 170);
        ViewHelper.getInstance().setScaledSize(photo3ImageView, screenWidth, 170, 170);

        ViewHelper.getInstance().setScaledMargins(backButton, 32, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(stateImageView, 0, 80, 0, 0);
        ViewHelper.getInstance().setScaledMargins(stateTextView, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(viewPhotoButton, 0, 30, 0, 0);
        // Only photo 1 and its caption get margins here; photos 2 and 3 keep the margins from the
        // layout.
        ViewHelper.getInstance().setScaledMargins(photo1ImageView, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(photo1DescTextView, 0, 16, 0, 0);
        ViewHelper.getInstance().setScaledMargins(descriptionTextView, 80, 60, 80, 0);
        ViewHelper.getInstance().setScaledMargins(applyButton, 0, 60, 0, 0);
        ViewHelper.getInstance().setScaledMargins(progressBar, 0, 60, 0, 0);

        // Paddings go through dpToPx, so they follow ScreenDimens.widthScale. For example, with
        // widthScale 1.5, 20 becomes 30 px and 3 becomes 4 (4.5 truncated).
        stateTextView.setPadding(dpToPx(20), dpToPx(3), dpToPx(20), dpToPx(3));
        viewPhotoButton.setPadding(dpToPx(30), dpToPx(6), dpToPx(30), dpToPx(6));
        applyButton.setPadding(dpToPx(80), dpToPx(10), dpToPx(80), dpToPx(10));

        ViewStyles.applyAppBarStyle(mToolbar);

        // The arrow on viewPhotoButton points right while the photos are hidden
        viewPhotoButton.setCompoundDrawables(null, null,
                DrawableUtils.getDrawableFromResourcesWithBounds(getResources(),
                        R.drawable.ic_triangle_right_white, dpToPx(32), dpToPx(32)), null);
        // The photos start hidden and detailsExpanded is reset, so the flag, the group and the
        // right-pointing arrow agree each time the view is rebuilt.
        photosGroup.setVisibility(View.GONE);
        detailsExpanded = false;

        // Control the details button
        viewPhotoButton.setOnClickListener((v) -> {
            // Each click flips the flag and then derives both the group visibility and the arrow
            // from it: expanded shows the group with a down arrow, collapsed hides it with a right
            // arrow.
            detailsExpanded = !detailsExpanded;
            photosGroup.setVisibility(detailsExpanded ? View.VISIBLE : View.GONE);
            viewPhotoButton.setCompoundDrawables(null, null,
                    DrawableUtils.getDrawableFromResourcesWithBounds(getResources(),
                            detailsExpanded ? R.drawable.ic_triangle_down_white
                                    : R.drawable.ic_triangle_right_white,
                            dpToPx(32), dpToPx(32)), null);
        });
        // Apply for equipment, or open the return page
        applyButton.setOnClickListener((v) -> {
            // States 2 and 3 hide this button in updateState. Any code other than 0 or 1 makes the
            // click do nothing.
            if (equipmentState == 0) {
                applyForEquipment();
            } else if (equipmentState == 1) {
                // From state 1 the click only opens EquipmentReturnPage, which sends the return
                // request itself.
                host.replaceFragment(new EquipmentReturnPage(), true, true, false);
            }
        });
        // Control pictures show
        photo1ImageView.setOnClickListener((v) ->
            new PhotoBrowserDialog(getContext(), null,
                    Collections.singletonList(R.drawable.courier_equipment_cap), 0)
                .show());
        // Each photo opens PhotoBrowserDialog with a one-item list holding its own drawable,
        // starting at index 0.
        photo2ImageView.setOnClickListener((v) -> new PhotoBrowserDialog
                (getContext(), null, Collections.singletonList(
                        R.drawable.courier_equipment_box), 0)
                .show());
        photo3ImageView.setOnClickListener((v) -> new PhotoBrowserDialog
                (getContext(), null, Collections.singletonList(
                        R.drawable.courier_equipment_card), 0)
                .show());

        backButton.setOnClickListener((v) -> host.popFragment());

    }

    /**
     * Tracks whether the photo group is showing. It is read only by the details button listener.
     */
    private boolean detailsExpanded = false;

    /**
     * Multiplies by ScreenDimens.widthScale and truncates toward zero; for example, 32 with
     * widthScale 0.75 gives 24.
     */
    private int dpToPx(float dpValue) {
        return (int) (dpValue * ScreenDimens.widthScale);
    }

    // Sends the request to be issued equipment
    @SuppressWarnings("ConstantConditions")
    private void applyForEquipment() {
        HashMap<String, String> param = new HashMap<>();
        // "1" marks an application; the return page sends "0" to the same endpoint.
        param.put("isEquipment", "1");
        webUtil.sendRequest("changeequipment", param, null, true, true, new WebUtil.ResultListener() {
            @Override
            public void onError(String url, int errorCode, int errorType, String message) {
                progressBar.setVisibility(View.GONE);
                applyButton.setVisibility(View.VISIBLE);
                ErrorHandler.showError(errorCode, message);
            }

            @Override
            public void onSuccess(String url, String responseBody) {
                progressBar.setVisibility(View.GONE);
                applyButton.setVisibility(View.VISIBLE);
                ViewHelper.getInstance().showToastRes(R.string.settingEquipmentApplySuccess);
                // Success moves the page to 3, equipment requested, and updateState then hides the
                // apply button so no second request can be sent.
                equipmentState = 3;
                // Writing the code back into the arguments makes onAttach read 3 if the fragment
                // is attached again. The arguments cannot be null here: applyForEquipment runs
                // only with state 0, and onAttach can only read 0 from a bundle.
                getArguments().putInt("equipment_state", equipmentState);
                updateState(equipmentState);
                SessionUtil sessionUtil = SessionUtil.getInstance();
                sessionUtil.setEquipmentStatus(3);
            }
        });
        // The progress bar replaces the button once the request has been issued, and each callback
        // reverses this swap.
        progressBar.setVisibility(View.VISIBLE);
        applyButton.setVisibility(View.GONE);
    }

    private void updateState(int equipmentState) {
        // Every known case sets the icon, label text, label background and text colour. Cases 0
        // and 1 show the apply button with their own text and style, while 2 and 3 hide it while a
        // request is pending.
        switch (equipmentState) {
            // Unequipped
            case 0: {
                stateImageView.setImageResource(R.drawable.setting_equipment_none);
                stateTextView.setText(R.string.settingEquipmentStateUnEquipped);
                stateTextView.setBackground(null);
                stateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextDark));
                applyButton.setVisibility(View.VISIBLE);
                applyButton.setText(R.string.settingEquipmentApplyEquipment);
                applyButton.setBackground(DrawableUtils.getDrawableFromResources(getResources(), R.drawable.bg_round_rect_green_fill));
                applyButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                break;
            }
            // Equipped
            case 1: {
                stateImageView.setImageResource(R.drawable.setting_equipment_has);
                stateTextView.setText(R.string.settingEquipmentStateEquipped);
                stateTextView.setBackground(DrawableUtils.getDrawableFromResources(getResources(), R.drawable.bg_rect_green));
                stateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextGreen));
                applyButton.setVisibility(View.VISIBLE);
                applyButton.setText(R.string.settingEquipmentReturnEquipment);
                applyButton.setBackground(DrawableUtils.getDrawableFromResources(getResources(), R.drawable.bg_rect_gray));
                applyButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextRed));
                break;
            }
            // Return requested
            case 2: {
                stateImageView.setImageResource(R.drawable.setting_equipment_has);
                stateTextView.setText(R.string.settingEquipmentStateUnEquipApplying);
                stateTextView.setBackground(DrawableUtils.getDrawableFromResources(getResources(), R.drawable.bg_rect_red));
                stateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextRed));
                applyButton.setVisibility(View.GONE);
                break;
            }
            // Equipment requested
            case 3: {
                stateImageView.setImageResource(R.drawable.setting_equipment_none);
                stateTextView.setText(R.string.settingEquipmentStateEquipApplying);
                stateTextView.setBackground(DrawableUtils.getDrawableFromResources(getResources(), R.drawable.bg_rect_red));
                stateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextRed));
                applyButton.setVisibility(View.GONE);
                break;
            }
            // Any other code, such as -1, leaves the views as the layout defined them.
            default: {
                // Unknown state: nothing to show
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View parent, Bundle saveInstanceState) {
        // setupViews must run here, before onResume calls updateState, because updateState uses
        // the fields that setupViews assigns.
        setupViews(parent);
    }
}
