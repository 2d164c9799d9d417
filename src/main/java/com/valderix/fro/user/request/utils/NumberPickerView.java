/*
 * A NumberPicker that hides its selection divider and restyles its text input. Each constructor
 * swaps the picker's private divider drawable for a transparent one by reflection. Every addView
 * overload passes the new child to setViewStyle, which gives any EditText a fixed dark gray color
 * and the ScreenDimens.dp30 pixel size.
 */
package com.valderix.fro.user.request.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.valderix.fro.cache.ScreenDimens;

import java.lang.reflect.Field;

public class NumberPickerView extends NumberPicker{

    public NumberPickerView(Context context) {
        super(context);
        setDividerVisibility(false);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDividerVisibility(false);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDividerVisibility(false);
    }

    /**
     * Scans NumberPicker's own declared fields for the one named mSelectionDivider; if no such
     * field exists the loop ends with no effect, and an access failure is only printed. Passing
     * true leaves the current divider unchanged.
     */
    private void setDividerVisibility(boolean visible) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : pickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    if (!visible) { // remove the divider line from NumberPicker
                        field.set(this, new ColorDrawable(Color.TRANSPARENT));
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads only static ScreenDimens values, so it works even if it is called before this class's
     * constructor body runs. Children that are not EditText are left as they are.
     */
    private void setViewStyle(View view) {
        if (view instanceof EditText) {
            EditText textView = (EditText)view;
            textView.setTextColor(Color.parseColor("#3F3F3F"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        }
    }

    /**
     * All four addView overloads style the child after the superclass has attached it, so the
     * style applies however the child is added.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        setViewStyle(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        setViewStyle(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        setViewStyle(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        setViewStyle(child);
    }

}
