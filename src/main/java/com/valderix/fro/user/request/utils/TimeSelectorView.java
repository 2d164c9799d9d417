/*
 * Three-wheel time picker: a day label, an hour from 00 to 23 and a minute in 10-minute steps. The
 * constructor inflates the layout and finds the pickers in initViews, then initPickerValues
 * computes the earliest slot (baseHour, baseMinuteIndex) and the day labels; that order matters
 * because the second step writes into the pickers and reads minuteLabels and context. All three
 * pickers share valueListener, which pushes the hour and minute back up to the base whenever day
 * index 0 is selected. getSelectedTime joins the chosen day label, the zero-padded hour and the
 * minute label into one string.
 */
package com.valderix.fro.user.request.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

import java.util.Date;

public class TimeSelectorView extends RelativeLayout {
    private NumberPickerView dayPicker;   // day selector
    private NumberPickerView hourPicker;   // hour selector
    private NumberPickerView minutePicker; // minute selector
    private String[] dayLabels;             // labels for day selector
    private String[] minuteLabels;          // labels for minute selector
    private NumberPicker.OnValueChangeListener valueListener = new NumberPicker.OnValueChangeListener(){
        @Override
        public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
            switch (picker.getId()){
                case R.id.time_selector_picker_day:{  // day selector
                    // Going back to day 0, or scrolling the hour to or below the base, snaps the hour to
                    // the base. The minute is raised only if it is also below the base index.
                    if(dayPicker.getValue() == 0 && hourPicker.getValue()<=baseHour) {
                        hourPicker.setValue(baseHour);
                        if (minutePicker.getValue()<baseMinuteIndex){
                            minutePicker.setValue(baseMinuteIndex);
                        }
                    }
                }
                break;
                case R.id.time_selector_picker_hour:{  // hour selector
                    // Same clamp as the day case: on day 0 an hour at or below the base returns to
                    // the base; e.g. with base 16:40, moving the wheel to 15 goes back to 16, and
                    // minute 00 is raised to 40.
                    if(dayPicker.getValue() == 0 && hourPicker.getValue()<=baseHour) {
                        hourPicker.setValue(baseHour);
                        if (minutePicker.getValue()<baseMinuteIndex){
                            minutePicker.setValue(baseMinuteIndex);
                        }
                    }
                }
                break;
                case R.id.time_selector_picker_min:{  // minute selector
                    // The minute is held at the base only while day 0 and the base hour are both
                    // selected; in any later hour every minute label is allowed.
                    if(dayPicker.getValue() == 0 && hourPicker.getValue() == baseHour && minutePicker.getValue()<baseMinuteIndex) {
                        minutePicker.setValue(baseMinuteIndex);
                    }
                }
                break;
            }
        }
    };
    /**
     * Zero-pads single digits so the wheel and getSelectedTime show 7 as 07 and leave 16
     * unchanged.
     */
    private NumberPicker.Formatter hourFormatter = new NumberPicker.Formatter(){
        @Override
        public String format(int value) {
            String num = String.valueOf(value);
            if (value<10)
                num = "0"+num;
            return num;
        }
    };
    private NumberPicker.OnScrollListener scrollListener = new NumberPicker.OnScrollListener(){
        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
        }
    };
    /**
     * Field initializers run after the superclass constructor but before the constructor body, so
     * this is set when initViews uses it.
     */
    private int screenWidth = ExpressApplication.getInstance().screenWidth;  // width of device screen
    /**
     * Earliest selectable hour on day 0, from 0 to 23.
     */
    private int baseHour;
    /**
     * Earliest selectable index into minuteLabels on day 0, from 0 to 5.
     */
    private int baseMinuteIndex;
    private Context context;

    public TimeSelectorView(Context context) {
        this(context, null);
    }

    public TimeSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Must be set before initPickerValues, which gives it to the minute picker as its
        // displayed labels.
        minuteLabels = new String[]{"00", "10", "20", "30", "40", "50"};

        initViews();
        initPickerValues();
    }

    /**
     * Inflate default UI of time selector;
     * Apply proper sizes
     */
    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.express_time_selector_layout, this, true);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.time_selector_title_lyt);
        ViewHelper.getInstance().setScaledSize(layout, screenWidth, 660, 60);
        TextView timeTV = (TextView) findViewById(R.id.time_selector_title_day);
        ViewHelper.getInstance().setScaledSize(timeTV, screenWidth, 220, 60);
        timeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        timeTV = (TextView) findViewById(R.id.time_selector_title_hour);
        ViewHelper.getInstance().setScaledSize(timeTV, screenWidth, 220, 60);
        timeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        timeTV = (TextView) findViewById(R.id.time_selector_title_min);
        ViewHelper.getInstance().setScaledSize(timeTV, screenWidth, 220, 60);
        timeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        layout = (RelativeLayout)findViewById(R.id.time_selector_lyt);
        ViewHelper.getInstance().setScaledSize(layout, screenWidth, 660, 260);
        dayPicker = (NumberPickerView)findViewById(R.id.time_selector_picker_day);
        ViewHelper.getInstance().setScaledSize(dayPicker, screenWidth, 220, 260);
        // Here and for the other two pickers, the inner text field cannot take focus, so values
        // change only by scrolling, not by typing.
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Saved state is turned off so a state restore cannot overwrite the values
        // initPickerValues computes.
        dayPicker.setSaveFromParentEnabled(false);
        dayPicker.setSaveEnabled(false);
        dayPicker.setOnScrollListener(scrollListener);
        dayPicker.setOnValueChangedListener(valueListener);
        dayPicker.setEnabled(true);
        hourPicker = (NumberPickerView)findViewById(R.id.time_selector_picker_hour);
        ViewHelper.getInstance().setScaledSize(hourPicker, screenWidth, 220, 260);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setSaveFromParentEnabled(false);
        hourPicker.setSaveEnabled(false);
        hourPicker.setOnScrollListener(scrollListener);
        hourPicker.setOnValueChangedListener(valueListener);
        hourPicker.setFormatter(hourFormatter);
        hourPicker.setEnabled(true);
        minutePicker = (NumberPickerView)findViewById(R.id.time_selector_picker_min);
        ViewHelper.getInstance().setScaledSize(minutePicker, screenWidth, 220, 260);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setSaveFromParentEnabled(false);
        minutePicker.setSaveEnabled(false);
        minutePicker.setOnScrollListener(scrollListener);
        minutePicker.setOnValueChangedListener(valueListener);
        minutePicker.setEnabled(true);
        View line = findViewById(R.id.time_selector_left);
        ViewHelper.getInstance().setScaledSize(line, screenWidth, 4, 80);
        line = findViewById(R.id.time_selector_right);
        ViewHelper.getInstance().setScaledSize(line, screenWidth, 4, 80);
        line = findViewById(R.id.time_selector_top);
        ViewHelper.getInstance().setScaledSize(line, screenWidth, 660, 4);
        line = findViewById(R.id.time_selector_bottom);
        ViewHelper.getInstance().setScaledSize(line, screenWidth, 660, 4);
    }

    /**
     * Set default time to about two hours from now, rounded up to the next 10 minutes;
     * Each time will increase by a step of 10 minutes
     */
    private void initPickerValues(){
        long current = System.currentTimeMillis();

        Date curTime = new Date();
        curTime.setTime(current);
        // Rounds up to the next 10-minute slot two hours ahead: 14:37 gives 37 / 10 + 1 = 4 ('40')
        // and base 16:40, and 14:30 also gives index 4. Index 6 means minute 50 or later, so it
        // rolls to :00 of the third hour ahead: 14:55 gives 17:00.
        baseMinuteIndex = curTime.getMinutes() / 10 + 1;
        if(baseMinuteIndex==6){
            baseHour = (curTime.getHours() + 3) % 24;
            baseMinuteIndex = 0;
        }else{
            baseHour = (curTime.getHours() + 2) % 24;
        }

        // A base hour below the current hour means the earliest slot is already past midnight, so "today" is
        // dropped and index 0 becomes tomorrow.
        if (baseHour < curTime.getHours())
            dayLabels = new String[]{context.getString(R.string.time_selector_time_tomorrow)};
        else
            dayLabels = new String[]{context.getString(R.string.time_selector_time_today),
                                context.getString(R.string.time_selector_time_tomorrow)};

        // Labels are set before the range, and the range 0 .. length - 1 gives one value per
        // label; with only the 'tomorrow' label the day wheel has a single value.
        dayPicker.setDisplayedValues(dayLabels);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(dayLabels.length-1);
        dayPicker.setValue(dayPicker.getMinValue()); // default is the first day label

        // The hour wheel offers all 24 hours; earlier hours on day 0 are held back by
        // valueListener, not by the range.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(baseHour);

        // Six minute slots, indexes 0 to 5, one per entry of minuteLabels.
        minutePicker.setDisplayedValues(minuteLabels);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(5);
        minutePicker.setValue(baseMinuteIndex);
    }

    /**
     * @return The time selected by user
     */
    public String getSelectedTime(){
        // No separator is put between the day label and the hour, so a day label L with hour 16
        // and minute index 4 yields 'L16:40'.
        String selectedTime = dayLabels[dayPicker.getValue()];
        selectedTime += hourFormatter.format(hourPicker.getValue())+":";
        selectedTime += minuteLabels[minutePicker.getValue()];
        return selectedTime;
    }

}
