/*
 * Shows income statistics (monthly income, total income, comment count, distance) and a per-day
 * income bar chart for a chosen month. When the activity is created it requests data for the
 * current time. The first successful response fills the summary fields and builds year and month
 * spinners that span from the registration date to now; later responses only redraw the chart and
 * the monthly income. Selecting a year rebuilds the month list and preselects its last month. The
 * first month selection draws the chart from the response already loaded; later ones cancel any
 * pending request and fetch that month.
 */
package com.valderix.fro.expressUser.dataStatistics;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.deliveryMode.DeliveryInfo;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ExpressStaticsFragment extends BaseFragment implements  WebUtil.ResponseListener{
    private final String TAG = ExpressStaticsFragment.class.getSimpleName();
    private ContentHost activityContainer;
    private Spinner yearSpinner, monthSpinner; //日期选择器
    private TextView monthIncomeTv, totalIncomeTv, totalCommentTv, mileageTv; //数据显示
    private FrameLayout progressLayout;
    private BarChart chartView; //柱状图
    /**
     * Tags each request so it can be cancelled, and filters which responses onSuccess handles.
     */
    private final String requestName = "getdatadetail"; //网络请求标号
    /**
     * True from requestData until a response or error arrives; a new request first cancels the one
     * in flight.
     */
    private boolean isLoading = false;
    /**
     * Set in showStatics and read by setChartData for the chart's earliest labelled day, so the
     * chart cannot be drawn before showStatics has run.
     */
    private Date registerDate;
    /**
     * Decides whether a response builds the whole screen or only refreshes the chart and monthly
     * income.
     */
    private boolean isFirstLoad = true;
    /**
     * Replaced on each successful response and read when the mileage row is clicked, so before the
     * first response the mileage screen gets an empty list.
     */
    private ArrayList<DeliveryInfo> deliveryMethods = new ArrayList<>(); //配送模式列表

    public static ExpressStaticsFragment newInstance() {
        ExpressStaticsFragment fragment = new ExpressStaticsFragment();
        return fragment;
    }

    /**
     * Pads the year to four digits and the month to two, fixes the day at 01 and the time at
     * midnight; month is the 1-based value the month spinner holds.
     */
    private String formatMonthStart(int year, int month) {
        String DATE_FORMAT = "%04d-%02d-01 00:00:00";
        return String.format(Locale.getDefault(), DATE_FORMAT, year, month);
    }

    //初始化日期选择器和柱状图
    @SuppressLint("SetTextI18n")
    private void showStatics(final ResultData.ExpressStatics statics) {
        monthIncomeTv.setText(statics.iCountMonthIncome + getString(R.string.yuan));
        totalIncomeTv.setText(statics.iCountIncome + getString(R.string.yuan));
        totalCommentTv.setText(statics.iCountComment);
        mileageTv.setText(statics.iCountDistance + getString(R.string.kilometer));

        // Year labels run newest first, so spinner position p stands for currentYear - p; e.g.
        // yearCount 3 gives currentYear, currentYear-1, currentYear-2.
        registerDate = DateUtils.parseServerTime(statics.iRegisterDate);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final int yearCount = DateUtils.yearsSince(registerDate); //注册后的年数


        //初始化年份
        Logger.debug(TAG, "CurrentYear:" + currentYear + " YearCount:" + yearCount);
        final List<String> yearList = new ArrayList<>();
        final List<Integer> monthList = new ArrayList<>();

        for (int i = 0; i < yearCount; i++) {
            yearList.add(currentYear - i + getString(R.string.year));
        }

        //初始化年份
        final ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getContext(), R.layout.courier_delivery_spinner_view, yearList);
        yearAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.debug(TAG, "On year item selected: " + position);
                monthList.clear();
                // Derived from the position because the year list is in descending order.
                selectedYear = currentYear - position;

                // Registered this year: months from the registration month to the current month,
                // with getMonth treated as 1-based; e.g. months 3 and 7 give 7-3+1 = 5 entries,
                // 3..7.
                if (yearCount == 1) { //注册在今年
                    int start = DateUtils.getMonth(registerDate);
                    int monthCount = DateUtils.getMonth(new Date()) - start + 1;
                    for(int i = 0; i < monthCount; i++)
                        monthList.add(start + i);
                } else if (yearCount > 1) {
                    //到注册所在年份
                    if (position == yearCount - 1) {
                        int start = DateUtils.getMonth(registerDate);
                        int monthCount = 12 - start + 1;
                        for (int i = 0; i < monthCount; i++)
                            monthList.add(start + i);
                    } else if (position == 0) { //到当前所在年份
                        int start = DateUtils.getMonth(new Date());
                        for (int i = 0; i < start; i++)
                            monthList.add(i + 1);
                    } else { //中间年份显示全部月份
                        // Calendar.JANUARY is 0 and DECEMBER is 11, so monthCount is 12 and the
                        // extra +1 yields months 1..12.
                        int start = Calendar.JANUARY;
                        int monthCount = Calendar.DECEMBER + 1 - start;
                        for (int i = 0; i < monthCount; i++)
                            monthList.add(start + i + 1);
                    }
                }

                List<String> monthStrings = new ArrayList<>();
                for (int i = 0; i < monthList.size(); i++) {
                    monthStrings.add(monthList.get(i) + getString(R.string.month));
                }

                // A fresh month adapter is built on each year change, because the month range
                // depends on which year is selected.
                ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getContext(), R.layout.courier_delivery_spinner_view, monthStrings);
                monthAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
                monthSpinner.setAdapter(monthAdapter);
                // Preselects the latest month of the chosen year without animation; the month
                // listener then handles that selection.
                monthSpinner.setSelection(monthAdapter.getCount() - 1, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.debug(TAG, "On moth item selected: " + position);
                // Stores the month number itself, not the spinner position, because
                // formatMonthStart needs the real month.
                selectedMonth = monthList.get(position);

                // The first month selection reuses the day list from the response that built the
                // spinners, so no second request is sent; selectedYear and selectedMonth are
                // already set when setChartData reads them.
                if (isFirstSelection) {
                    isFirstSelection = false;
                    setChartData(statics.iDayIncomeList);
                } else {
                    // Drops any older month request so that a stale response cannot redraw the
                    // chart after this one.
                    webUtil.cancelRequests(requestName);
                    requestData(formatMonthStart(selectedYear, selectedMonth));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Parses each day's iDayCount as the bar height and iDay as its x position; the list must be
     * non-empty, since Collections.max throws on an empty collection, and non-numeric strings make
     * the parse calls throw.
     */
    private void setChartData(final List<ContentData.ExpressDayIncome> dayIncomeList) {
        Logger.debug(TAG, "setChartData:" + dayIncomeList.size());

        //准备数据
        ArrayList<Float> values = new ArrayList<>();
        for (ContentData.ExpressDayIncome dayIncome : dayIncomeList) {
            values.add(Float.parseFloat(dayIncome.iDayCount));
        }

        ArrayList<Float> xAxisValues = new ArrayList<>();
        for (ContentData.ExpressDayIncome dayIncome : dayIncomeList) {
            xAxisValues.add(Float.valueOf(dayIncome.iDay));
        }

        //重设 Y 轴的范围
        float maxValue = Collections.max(values);
        // Small maxima get a fixed top of 12; otherwise 20% headroom is added, e.g. max 50 gives a
        // top of 60.
        float yAxisTopValue = maxValue < 10 ? 12 : maxValue * 1.2f;
        float bottomValue = -0.5f; //下限
        float topValue = yAxisTopValue + 0.5f; //可见范围上限
        chartView.getAxisLeft().setAxisMinimum(bottomValue);
        chartView.getAxisLeft().setAxisMaximum(yAxisTopValue);
        chartView.getAxisRight().setAxisMinimum(bottomValue);
        chartView.getAxisRight().setAxisMaximum(yAxisTopValue);

        // Using the same value as both the minimum and maximum visible Y range pins the vertical
        // extent, so the Y axis cannot be zoomed; e.g. top 60 gives a range of 60.5.
        chartView.setVisibleYRangeMaximum(topValue, YAxis.AxisDependency.LEFT);
        chartView.setVisibleYRangeMinimum(topValue, YAxis.AxisDependency.LEFT);

        //设置柱状图数据
        ArrayList<BarEntry> entries = new ArrayList<>();
        // Both lists come from the same source list in the same order, so index i pairs each day
        // with its own value.
        for (int i = 0; i < values.size(); i++) {
            entries.add(new BarEntry(xAxisValues.get(i), values.get(i))); //XAxisValue(i) -> Value
        }
        BarDataSet dataSet = new BarDataSet(entries, "Salary");
        dataSet.setColor(ContextCompat.getColor(getContext(), R.color.green));

        BarData barData = new BarData(dataSet);
        // Each bar takes 0.3 of one x unit, which is one day.
        barData.setBarWidth(0.3f);
        barData.setValueTextColor(ContextCompat.getColor(getContext(), R.color.gray));
        barData.setValueTextSize(ScreenDimens.widthScale * 6f);

        // The registration day at midnight; milliseconds are left as they were.
        final Calendar startCal = Calendar.getInstance();
        startCal.setTime(registerDate);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);

        final Calendar selectedCal = Calendar.getInstance();
        // The first of the selected month; the value formatter below overwrites its day for each
        // bar.
        selectedCal.setTime(DateUtils.parseDefault(formatMonthStart(selectedYear, selectedMonth)));

        final Calendar todayCal = Calendar.getInstance();

        final DecimalFormat formatter = new DecimalFormat();
        // Pattern ".##" shows at most two decimals and no leading integer zero, e.g. 0.25 becomes
        // ".25".
        formatter.applyPattern(".##");


        //设置一个取值方式 去掉注册时间之前和未来的时间
        barData.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
            String valueString = formatter.format(value);

            int selectedDay = (int) entry.getX();
            selectedCal.set(Calendar.DAY_OF_MONTH, selectedDay);

            if (selectedCal.after(todayCal) || selectedCal.before(startCal))
                return "";
            else {
                return value == 0 ? "0" : valueString;
            }
        });

        chartView.setData(barData);
        chartView.setClickable(false);
        chartView.setFitBars(true);

        // Setting the same minimum and maximum fixes a 14-day window, so a month's bars scroll
        // sideways; moveViewToX(0) below starts the view at the left edge.
        chartView.setVisibleXRangeMinimum(14);
        chartView.setVisibleXRangeMaximum(14);

        //设置 X 轴
        XAxis xAxis = chartView.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.gray));
        xAxis.setAxisLineWidth(3f);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
        xAxis.setLabelCount(14);
        // Starting the axis at 0 leaves room to the left of the first bar.
        xAxis.setAxisMinimum(0f);
        chartView.moveViewToX(0f);

        chartView.invalidate();
    }

    private void initChart() {
        chartView.setDescription(null);
        // Both Y axes are hidden; the minimum and maximum set on them in setChartData still decide
        // how tall the bars are drawn.
        chartView.getAxisLeft().setEnabled(false);
        chartView.getAxisRight().setEnabled(false);
        chartView.getLegend().setEnabled(false);
    }

    private void initViews(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.expressStaticsToolbar);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.expressStaticsBackBtn);
        TextView titleTv = (TextView) view.findViewById(R.id.expressStaticsTitleTv);
        yearSpinner = (Spinner) view.findViewById(R.id.expressStaticsYearSpinner);
        monthSpinner = (Spinner) view.findViewById(R.id.expressStaticsMothSpinner);
        TextView monthIncomeHintTv = (TextView) view.findViewById(R.id.expressStaticsMothIncomeHintTv); //收益
        monthIncomeTv = (TextView) view.findViewById(R.id.expressStaticsMothIncomeTv); //数值
        TextView noteTv = (TextView) view.findViewById(R.id.expressStaticsNoteTv); //注
        TextView chartDescriptionTv = (TextView) view.findViewById(R.id.expressStaticsChartDescriptionTv);
        chartView = (BarChart) view.findViewById(R.id.expressStaticsChartView);
        progressLayout = (FrameLayout) view.findViewById(R.id.expressStaticsProgressLayout); //进度条

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.expressStaticsProgressBar);

        TextView totalIncomeHintTv = (TextView) view.findViewById(R.id.expressStaticsTotalIncomeHintTv);
        totalIncomeTv = (TextView) view.findViewById(R.id.expressStaticsTotalIncomeTv);
        TextView separateLineTv = (TextView) view.findViewById(R.id.expressStaticsSeparateLineTv);
        TextView totalCommentHintTv = (TextView) view.findViewById(R.id.expressStaticsTotalCommentHintTv);
        totalCommentTv = (TextView) view.findViewById(R.id.expressStaticsTotalCommentTv);
        TextView mileageHintTv = (TextView) view.findViewById(R.id.expressStaticsMileageHintTv);
        mileageTv = (TextView) view.findViewById(R.id.expressStaticsMileageTv);

        //Styles
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.itemHeight);
        ViewHelper.getInstance().setScaledSize(yearSpinner, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 50);
        ViewHelper.getInstance().setScaledSize(monthSpinner, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 50);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 100, 100);

        ViewHelper.getInstance().setScaledMargins(backBtn, ScreenDimens.margin, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(yearSpinner, 0, 50, 0, 0);
        ViewHelper.getInstance().setScaledMargins(monthIncomeHintTv, 10, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(noteTv, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(chartDescriptionTv, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(chartView, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(totalIncomeHintTv, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(separateLineTv, 20, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(totalCommentHintTv, 20, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(mileageHintTv, 0, 30, 0, 0);

        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        monthIncomeHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        monthIncomeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        noteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        chartDescriptionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        totalIncomeHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        totalIncomeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        separateLineTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        totalCommentHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        totalCommentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        mileageHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        mileageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //通用
        ViewStyles.applyAppBarStyle(toolbar);

        Drawable drawable = DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_arrow_dark);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to 40
        // units scaled by widthScale.
        drawable.setBounds(0, 0, (int) (ScreenDimens.widthScale * 40), (int) (ScreenDimens.widthScale * 40));
        mileageTv.setCompoundDrawables(null, null, drawable, null);

        //设置事件
        backBtn.setOnClickListener(v -> activityContainer.popFragment());
        // Clicking the hint forwards to the value's click, so both open the same screen.
        mileageHintTv.setOnClickListener(view1 -> mileageTv.performClick());
        mileageTv.setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
            // The modal container receives the content fragment's class name as a string, with
            // arguments built from deliveryMethods at click time.
            intent.putExtra("contentFragment", "com.valderix.fro.expressUser.dataStatistics.DeliveryMileageMain");
            intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, DeliveryMileageMain.createArguments(deliveryMethods));
            startActivity(intent);
        });


        initChart();

    }

    /**
     * Zero until the spinners report a selection; formatMonthStart reads both in setChartData and
     * in the month listener.
     */
    private int selectedYear = 0, selectedMonth = 0;

    /**
     * Lets the first month selection, which follows the spinners being built, draw from data
     * already loaded instead of starting a request.
     */
    private boolean isFirstSelection = true;

    /**
     * Cancels any request still in flight, shows the progress layer and sends the date as the only
     * parameter, with this fragment receiving the result.
     */
    public void requestData(String date) {
        if (isLoading) webUtil.cancelRequests(requestName);

        Logger.debug(TAG, "RequestData:" + date);

        isLoading = true;
        progressLayout.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("date", date);

        webUtil.sendRequest(requestName, params, null, true, true, this);
    }

    @Override
    public void onError(String name, int message_type, int error_type, String error) {
        isLoading = false;
        progressLayout.setVisibility(View.GONE);
        // Whatever the error, loading ends and the progress layer is hidden; message type -4002
        // returns without calling ErrorHandler.
        if (message_type == -4002) return;
        ErrorHandler.showError(error_type, error);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onSuccess(String name, String response) {
        Logger.debug(TAG, response);
        // Only responses tagged with requestName are handled; any other name leaves the loading
        // state untouched.
        if (name.equals(requestName)) {
            isLoading = false;
            progressLayout.setVisibility(View.GONE);

            Gson gson = new Gson();
            final ResultData.ExpressStatics statics = gson.fromJson(response, ResultData.ExpressStatics.class);

            // The first response builds the spinners, and their first month selection draws the
            // chart; later responses come from month changes.
            if (isFirstLoad) {
                isFirstLoad = false;
                showStatics(statics);
            } else {
                setChartData(statics.iDayIncomeList);
                monthIncomeTv.setText(statics.iCountMonthIncome + getString(R.string.yuan));
            }

            //记录配送模式
            deliveryMethods = statics.iMethodList;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated has set up the views, so progressLayout exists; the response to
        // this request builds the spinners.
        requestData(DateUtils.formatNow(null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting context must implement ContentHost, otherwise this cast throws
        // ClassCastException; the back button later uses it to pop this fragment.
        activityContainer = (ContentHost) getContext();
        View mainView = inflater.inflate(R.layout.express_history_statics_fragment, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }
}
