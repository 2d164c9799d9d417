/*
 * Styles a CompoundButton as a rounded tag: green fill with white text when checked, white fill
 * with light text otherwise. initView sets the state-based background, sizes and padding once, and
 * setChecked keeps the text colour in step with the checked state.
 */
package com.valderix.fro.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.Logger;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.util.ViewStyles;

/**
 * 列表形式的标签
 */

public class TagCheckBox extends CompoundButton {
    private final String tag = "TagCheckBox";

    public TagCheckBox(Context context) {
        super(context);
        initView(context);
    }

    public TagCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Truncates to whole pixels but returns a float, e.g. 14dp at density 2.0 gives 28.
     */
    private float dpToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    private void initView(Context context) {

            ViewCompat.setElevation(TagCheckBox.this, 0);//投影

            // StateListDrawable uses the first entry that matches, so the checked entry must come
            // before the empty state set, which matches every state.
            StateListDrawable listDrawable = new StateListDrawable();
            listDrawable.addState(new int[]{android.R.attr.state_checked}, new ViewStyles.RoundRectDrawable().setStyle(Paint.Style.FILL_AND_STROKE)
                    .setRadiusRatio(0.2f)
                    .setStrokeWidth(ScreenDimens.widthScale*2)
                    .setFillColor(ContextCompat.getColor(ExpressApplication.getInstance().getAppContext(), R.color.green))
                    .setStrokeColor(ContextCompat.getColor(ExpressApplication.getInstance().getAppContext(), R.color.gray_light)));
            listDrawable.addState(new int[]{}, new ViewStyles.RoundRectDrawable().setStyle(Paint.Style.FILL_AND_STROKE)
                    .setRadiusRatio(0.2f)
                    .setStrokeWidth(ScreenDimens.widthScale*2)
                    .setFillColor(ContextCompat.getColor(ExpressApplication.getInstance().getAppContext(), R.color.white))
                    .setStrokeColor(ContextCompat.getColor(ExpressApplication.getInstance().getAppContext(), R.color.gray_light)));

            ViewCompat.setBackground(TagCheckBox.this, listDrawable);

        // Previews use density-based dp with halved base values, while the running app multiplies
        // by widthScale, e.g. a minimum width of 80 * 1.5 = 120.
        setMinWidth((int) (isInEditMode() ? (dpToPx(40)) : (toScreenPx(80))));
        setMinHeight((int) (isInEditMode() ? (dpToPx(30)) : (toScreenPx(60))));
        int paddingV = (int) (isInEditMode() ? (dpToPx(3)) : (toScreenPx(6)));
        int paddingH = (int) (isInEditMode() ? (dpToPx(14)) : (toScreenPx(28)));
        setPadding(paddingH, paddingV, paddingH, paddingV);
        // Removing the check mark leaves the background as the only sign of state.
        setButtonDrawable(null);
        setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextLight));
        setGravity(Gravity.CENTER);

        setClickable(true);
    }

    /**
     * Multiplies by widthScale alone, with no density factor.
     */
    private float toScreenPx(float dpVal) {
        return ScreenDimens.widthScale * dpVal;
    }

    @Override
    public void setChecked(boolean checked) {
        Logger.verbose(tag,"setChecked");
        super.setChecked(checked);
        // Clicks toggle through setChecked, so the text colour follows each change made through
        // it.
        setTextColor(ContextCompat.getColor(getContext(), checked ? R.color.white : R.color.colorTextLight));
    }
}
