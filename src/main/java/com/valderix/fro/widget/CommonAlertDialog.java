/*
 * Shows an alert that cannot be cancelled, with an optional title, a plain or HTML message, and
 * either one full-width button or a left/right pair. The constructor only stores the texts.
 * onCreate reads the screen width, inflates the layout and runs setupViews, which finds and sizes
 * each view and picks the button mode. Each button dismisses the dialog and then calls the
 * OnDialogClickListener, so the listener can be set at any time before a click. setTextSizes and
 * setTextColors work on views found in setupViews, so call them only after the dialog has been
 * created, for example after show().
 */
package com.valderix.fro.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;

public class CommonAlertDialog extends AlertDialog {
    private String tag = CommonAlertDialog.class.getSimpleName();

    private int screenWidth;

    private TextView titleText, descriptionText;
    private Button leftButton, rightButton, onlyButton;
    private String title, message, leftText, buttonText;
    private boolean html;

    /**
     * Callback for the buttons. The single button reports through onRightClick, so a one-button
     * dialog only ever calls that method.
     */
    public interface OnDialogClickListener {
        void onLeftClick();

        void onRightClick();
    }

    private OnDialogClickListener listener;

    /**
     * A null btnLeftText selects the one-button layout, which shows btnRightText. A null title
     * hides the title view. When html is true the description is parsed with Html.fromHtml.
     */
    public CommonAlertDialog(Context context, boolean html, String title, String description,
                             String btnLeftText, String btnRightText) {
        super(context);
        this.html = html;
        this.title = title;
        this.message = description;
        this.leftText = btnLeftText;
        this.buttonText = btnRightText;
    }

    /**
     * Shared by all three buttons. Each case dismisses first and then notifies, so with no
     * listener a click just closes the dialog.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_alert_leftBtn:
                    dismiss();
                    if (null != listener) {
                        listener.onLeftClick();
                    }
                    break;

                case R.id.common_alert_rightBtn:
                    dismiss();
                    if (null != listener) {
                        listener.onRightClick();
                    }
                    break;

                case R.id.common_alert_onlyBtn:
                    dismiss();
                    if (null != listener) {
                        listener.onRightClick();
                    }
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, because findViewById only finds the inflated views from then
     * on. Text sizes are raw pixels from ScreenDimens, so the user's font scale does not change
     * them.
     */
    private void setupViews() {
        View mainView = findViewById(R.id.common_alert_mainView);
        ViewHelper.getInstance().setScaledSize(mainView, screenWidth, 560, -1);
        mainView.setBackgroundResource(R.drawable.common_white_btn);

        titleText = (TextView) findViewById(R.id.common_alert_titleTv);
        ViewHelper.getInstance().setScaledSize(titleText, screenWidth, 500, -1);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledMargins(titleText, -1, 20, -1, -1);

        descriptionText = (TextView) findViewById(R.id.common_alert_descriTv);
        ViewHelper.getInstance().setScaledSize(descriptionText, screenWidth, 520, -1);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ScreenDimens.dp30);

        leftButton = (Button) findViewById(R.id.common_alert_leftBtn);
        ViewHelper.getInstance().setScaledSize(leftButton, screenWidth, 280, 100);
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ScreenDimens.dp30);
        leftButton.setBackgroundResource(R.drawable.dialog_left_btn_selector);
        leftButton.setOnClickListener(clickListener);

        rightButton = (Button) findViewById(R.id.common_alert_rightBtn);
        ViewHelper.getInstance().setScaledSize(rightButton, screenWidth, 280, 100);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ScreenDimens.dp30);
        rightButton.setBackgroundResource(R.drawable.dialog_right_btn_selector);
        rightButton.setOnClickListener(clickListener);

        onlyButton = (Button) findViewById(R.id.common_alert_onlyBtn);
        ViewHelper.getInstance().setScaledSize(onlyButton, screenWidth, 560, 100);
        onlyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ScreenDimens.dp30);
        onlyButton.setBackgroundResource(R.drawable.dialog_only_btn_selector);
        onlyButton.setOnClickListener(clickListener);

        // margin is 100 design units scaled to the screen and drives the minimum heights below. If
        // it comes out as 150, an untitled message gets at least 300 pixels, and a titled one gets
        // 75 plus a 75 pixel bottom margin.
        int margin = ScreenDimens.scaleWidth(100);

        titleText.setMinHeight(margin);

        // Without a title the message also takes the title's space, which is why its minimum
        // height doubles.
        if (null == title) {
            titleText.setVisibility(View.GONE);
            descriptionText.setMinHeight(margin * 2);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);

            descriptionText.setMinHeight(margin / 2);
            ViewHelper.getInstance().setMargins(descriptionText, -1, -1, -1, margin / 2);
        }

        // A null left text means a single action: the pair is hidden and the only button shows
        // buttonText.
        if (null == leftText) {
            if (html) {
                descriptionText.setText(Html.fromHtml(message));
            } else {
                descriptionText.setText(message);
            }
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            onlyButton.setVisibility(View.VISIBLE);
            onlyButton.setText(buttonText);
        } else {
            if (html) {
                descriptionText.setText(Html.fromHtml(message));
            } else {
                descriptionText.setText(message);
            }
            leftButton.setText(leftText);
            rightButton.setText(buttonText);
        }

        setListener(listener);
        // Neither the back key nor an outside touch closes the dialog, so it ends only through a
        // button.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Sizes are in pixels, and -1 keeps that view's current size. For example, setTextSizes(-1,
     * 40, -1, -1, -1) resizes only the message.
     */
    public void setTextSizes(int titleSize, int descriptionSize, int leftSize, int rightSize,
                             int onlyBtnSize) {
        if (titleSize != -1) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) titleSize);
        }
        if (descriptionSize != -1) {
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) descriptionSize);
        }
        if (leftSize != -1) {
            leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) leftSize);
        }
        if (rightSize != -1) {
            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) rightSize);
        }
        if (onlyBtnSize != -1) {
            onlyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) onlyBtnSize);
        }
    }

    public void setListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the same -1 rule as setTextSizes, for ARGB color ints.
     */
    public void setTextColors(int titleColor, int descColor, int leftBtnColor, int rightBtnColor,
                              int onlyBtnColor) {
        if (titleColor != -1) {
            titleText.setTextColor(titleColor);
        }
        if (descColor != -1) {
            descriptionText.setTextColor(descColor);
        }
        if (leftBtnColor != -1) {
            leftButton.setTextColor(leftBtnColor);
        }
        if (rightBtnColor != -1) {
            rightButton.setTextColor(rightBtnColor);
        }
        if (onlyBtnColor != -1) {
            onlyButton.setTextColor(onlyBtnColor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setupViews, which passes it to every ViewHelper sizing call.
        screenWidth = ExpressApplication.getInstance().screenWidth;
        setContentView(R.layout.common_alert_dialog);

        setupViews();
    }
}
