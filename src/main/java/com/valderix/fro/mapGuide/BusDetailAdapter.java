/*
 * Turns a public-transit route, given as a list of AMap BusStep, into a vertical itinerary shown
 * by a RecyclerView. setSteps flattens the steps into BusDetailItem rows: a start row, separate
 * walk rows, bus or subway rows, and an end row. Across steps it carries a preChange flag, so that
 * consecutive subway legs without an exit are chained as one transfer series. onBindViewHolder
 * passes each row to bindItem, which switches on the row type to pick the visible DetailViewHolder
 * widgets, their text and the height of the GuideLineView connector. Until setSteps has run,
 * getItemCount reports zero rows.
 */
package com.valderix.fro.mapGuide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteBusWalkItem;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class BusDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Stays null until the first setSteps call. Later calls clear and refill this same list
     * instead of replacing it.
     */
    private List<BusDetailItem> items;
    private Context context;
    /**
     * Cached once from the application at construction and passed to every setScaledSize call,
     * both in the holder constructor and in bindItem.
     */
    private int screenWidth;
    /**
     * Only the start row uses this as top padding and only the end row uses it as bottom padding.
     * Every other row resets its root padding to zero, because holders are recycled across row
     * types.
     */
    private int paddingDp;    //公共垂直padding

    //Constructor
    public BusDetailAdapter(Context context) {
        this.context = context;

        screenWidth = ExpressApplication.getInstance().screenWidth;
        paddingDp = ScreenDimens.scaleWidth(40); //公共垂直padding
    }

    //构建本类型数据
    public class BusDetailItem {
        /**
         * bindItem switches on this value. A value outside 1..5 hits the default branch, which
         * leaves a recycled holder showing whatever it last displayed.
         */
        public int type;            //内容类型, 1: 起点; 2: 终点; 3: 步行; 4: 公交; 5: 地铁
        public RouteBusWalkItem walk;
        public RouteBusLineItem busLine;
        /**
         * Set only on a subway row that directly follows a subway row whose step had no exit.
         * bindItem uses it to show exchangeView and to zero the start-station margins.
         */
        public boolean transfer = false;   //地铁用，是否换乘
        /**
         * True only for subway rows whose step had no exit; every other row keeps false. bindItem
         * hides the end-station text for such rows and passes !terminal to setLineStyle.
         */
        public boolean terminal = false;   //终点标识。地铁分段时，需指出是不是当前换乘系列后一段的终点（即一个换乘系列的终点）
        /**
         * Filled only when the subway step has an exit. The empty default means the end-station
         * format string receives "" rather than null.
         */
        public String exitName = "";       //地铁出口名称
    }

    //构建本类型ViewHolder
    public class DetailViewHolder extends RecyclerView.ViewHolder {

        //widgets
        public View rootView;
        public ImageView pointView;
        public ImageView exchangeView;
        public GuideLineView lineView;
        public TextView startStation;
        public TextView walkTo;
        public TextView lineName;
        public TextView nextStation;
        public TextView stationNum;
        public  TextView endStation;

        /**
         * Looks up every widget once and applies the sizes, margins and text sizes that are the
         * same for all row types. Values that differ by type, such as the lineView height and the
         * startStation margins, are set again in bindItem on each bind.
         */
        public DetailViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            //点视图
            pointView = (ImageView) itemView.findViewById(R.id.bus_detail_item_pointView);
            ViewHelper.getInstance().setScaledSize(pointView, screenWidth, 16, 16);

            //换乘标识
            exchangeView = (ImageView) itemView.findViewById(R.id.bus_detail_item_exchangeView);
            ViewHelper.getInstance().setScaledSize(exchangeView, screenWidth, 42, 42);
            ViewHelper.getInstance().setScaledMargins(exchangeView,  47, 0, -1, -1);
            ViewHelper.getInstance().setBackgroundImage(exchangeView, R.drawable.guide_exchange);

            //线视图
            lineView = (GuideLineView) itemView.findViewById(R.id.bus_detail_item_line);
            ViewHelper.getInstance().setScaledMargins(lineView, 60, -1, 40, -1);

            //上车站点
            startStation = (TextView) itemView.findViewById(R.id.bus_detail_item_startStation);
            ViewHelper.getInstance().setScaledSize(startStation, screenWidth, -1, 40);
            startStation.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

            //步行数据
            walkTo = (TextView) itemView.findViewById(R.id.bus_detail_item_walkTo);
            ViewHelper.getInstance().setScaledSize(walkTo, screenWidth, -1, 40);
            walkTo.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

            //线路名称
            lineName = (TextView) itemView.findViewById(R.id.bus_detail_item_lineName);
            ViewHelper.getInstance().setScaledSize(lineName, screenWidth, -1, 40);
            ViewHelper.getInstance().setScaledMargins(lineName,  -1, 30, -1, 10);
            lineName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
            // Unlike the scaled values around it, these padding values are raw pixels, since
            // setPadding takes pixels.
            lineName.setPadding(25, 0, 25, 0);

            //下一站点
            nextStation = (TextView) itemView.findViewById(R.id.bus_detail_item_nextStation);
            ViewHelper.getInstance().setScaledSize(nextStation, screenWidth, -1, 40);
            nextStation.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

            //经过站数和历时
            stationNum = (TextView) itemView.findViewById(R.id.bus_detail_item_stationNum);
            ViewHelper.getInstance().setScaledSize(stationNum, screenWidth, -1, 40);
            ViewHelper.getInstance().setScaledMargins(stationNum, -1, 20, -1, 20);
            stationNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

            //下车站点
            endStation = (TextView) itemView.findViewById(R.id.bus_detail_item_endStation);
            ViewHelper.getInstance().setScaledSize(endStation, screenWidth, -1, 40);
            endStation.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().setScaledMargins(endStation, -1, 6, -1, -6);
        }
    }

    //前半段蓝色，后半段浅色
    private Spannable buildTwoToneText(String first, String second) {
        // Colours by character offset in the joined text: the first span covers [0,
        // first.length()) and the second covers [first.length(), total). For example, a
        // 2-character first and a 4-character second give spans 0–2 and 2–6.
        Spannable spannable = new SpannableString(first + second);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorTextBlue)), 0, first.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorTextLight)), first.length(),
                first.length() + second.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    //截取第一个括号前的线路名
    private String cutLineName(String lineName) {
        int index = lineName.indexOf("(");
        return index < 0 ? lineName : lineName.substring(0, index);
    }

    @Override
    public int getItemCount() {
        // items is still null if setSteps has never been called.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates a DetailViewHolder.
        DetailViewHolder viewHolder = (DetailViewHolder) holder;
        BusDetailItem item = items.get(position);

        bindItem(viewHolder, item);
    }

    //设置数据源，并对获取的数据进行分类和分步处理
    public void setSteps(List<BusStep> steps) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // Clearing first means that each call fully replaces the previous route's rows.
        items.clear();

        // An empty step list leaves no rows at all, not even the start and end rows. This return
        // also comes before the notifyDataSetChanged call at the end.
        if (steps.size() == 0) {
            return;
        }

        //起点
        BusDetailItem start = new BusDetailItem();
        start.type = 1;
        items.add(start);

        // Becomes true after a subway row whose step had no exit, meaning the rider stays
        // underground. The next step's walk is then stored on that step's line row instead of
        // getting a walk row of its own.
        boolean preChange = false;      //是否上一站换乘，需整合所有换乘系列，最后一个的出入口一致
        // Example: [walk + subway A without exit, walk + subway B with exit X] gives rows start,
        // walk, A (terminal), B (transfer, walk merged, exitName X), end.
        for (int i = 0; i < steps.size(); i++) {
            BusStep step = steps.get(i);
            BusDetailItem item = new BusDetailItem();

            //设置换乘步行的type
            if (step.getWalk() != null) {
                if (!preChange) {
                    BusDetailItem walk = new BusDetailItem();
                    walk.type = 3;
                    walk.walk = step.getWalk();
                    items.add(walk);    //分开的步行信息
                }

                else {   //上一站换乘，整合到当前line数据中
                    // item is added only inside the bus-line branch below, so a walk merged here
                    // appears only if the same step also has a line.
                    item.walk = step.getWalk();
                }
            }

            //包含公交和地铁
            if (step.getBusLines().size() > 0) {
                // Only the first of the step's alternative lines is shown.
                item.busLine = step.getBusLines().get(0);
                // The parenthetical part is stripped before the subway test, so text inside
                // parentheses cannot trigger a subway match.
                String busLineName = GuideUtils.stripParenthetical(item.busLine.getBusLineName());

                //地铁
                if (busLineName.contains(context.getString(R.string.guide_subWayType))) {
                    item.type = 5;
                    if (preChange) {
                        item.transfer = true;   //换乘系列后面的站点
                    }

                    // A missing exit means the ride continues on the next subway leg. The row is
                    // marked as the end of a series segment, and the next subway row becomes a
                    // transfer.
                    if (step.getExit() == null) {
                        item.terminal = true;   //当前站点是换乘系列的终点
                        preChange = true;
                    }

                    else {
                        item.terminal = false;
                        item.exitName = step.getExit().getName();
                        preChange = false;
                    }
                }

                //公交
                else {
                    // A bus row always ends any transfer series, so a walk in the following step
                    // gets its own walk row again.
                    item.type = 4;
                    item.terminal = false;
                    preChange = false;
                }

                items.add(item);
            }
        }

        //终点
        BusDetailItem end = new BusDetailItem();
        end.type = 2;
        items.add(end);

        // Called once, after the whole list has been rebuilt.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's LayoutParams
        // and leaves attaching to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.guide_bus_detail_item, parent, false);
        DetailViewHolder viewHolder = new DetailViewHolder(view);
        return viewHolder;
    }

    //给子项的Start\Walk\Line\Next\Exit\End\Stop设置内容
    private void bindItem(DetailViewHolder holder, BusDetailItem item) {
        // Each of the five cases sets the visibility of all eight widgets and the root padding,
        // because a holder may last have shown a different row type.
        switch (item.type) {

            //起点
            case 1:
                holder.pointView.setVisibility(View.VISIBLE);
                holder.exchangeView.setVisibility(View.GONE);
                holder.startStation.setVisibility(View.VISIBLE);
                holder.walkTo.setVisibility(View.GONE);
                holder.lineName.setVisibility(View.GONE);
                holder.nextStation.setVisibility(View.GONE);
                holder.stationNum.setVisibility(View.GONE);
                holder.endStation.setVisibility(View.GONE);
                holder.rootView.setPadding(0, paddingDp, 0, 0);

                // startStation margins are set per bind, because subway transfer rows change them
                // to zero.
                ViewHelper.getInstance().setScaledMargins(holder.startStation, -1, -6, -1, 6);
                ViewHelper.getInstance().setScaledSize(holder.lineView, screenWidth, 16, 40);
                ViewHelper.getInstance().setScaledMargins(holder.pointView,  60, 0, -1, 24);
                holder.startStation.setText(context.getString(R.string.guide_myPosition));
                holder.pointView.setBackgroundResource(R.drawable.bg_circle_green);
                // item.terminal is never set on start, end or walk rows, so the last argument is
                // always true here.
                holder.lineView.setLineStyle(context.getResources().getColor(R.color.beijing_walk_line), true, !item.terminal);
                break;

            //终点
            case 2:
                holder.pointView.setVisibility(View.VISIBLE);
                holder.exchangeView.setVisibility(View.GONE);
                holder.startStation.setVisibility(View.GONE);
                holder.walkTo.setVisibility(View.GONE);
                holder.lineName.setVisibility(View.GONE);
                holder.nextStation.setVisibility(View.GONE);
                holder.stationNum.setVisibility(View.GONE);
                holder.endStation.setVisibility(View.VISIBLE);
                holder.rootView.setPadding(0, 0, 0, paddingDp);

                ViewHelper.getInstance().setScaledSize(holder.lineView, screenWidth, 16, 40);
                ViewHelper.getInstance().setScaledMargins(holder.pointView,  60, 24, -1, 0);
                holder.endStation.setText(context.getString(R.string.guide_endPosition));
                holder.pointView.setBackgroundResource(R.drawable.bg_circle_red);
                holder.lineView.setLineStyle(context.getResources().getColor(R.color.beijing_walk_line), true, !item.terminal);
                break;

            //步行
            case 3:
                holder.pointView.setVisibility(View.GONE);
                holder.exchangeView.setVisibility(View.GONE);
                holder.startStation.setVisibility(View.GONE);
                holder.walkTo.setVisibility(View.GONE);
                holder.lineName.setVisibility(View.GONE);
                holder.nextStation.setVisibility(View.GONE);
                holder.stationNum.setVisibility(View.VISIBLE);
                holder.endStation.setVisibility(View.GONE);
                holder.rootView.setPadding(0, 0, 0, 0);

                // Walk rows draw a short connector of height 80 and reuse stationNum to show the
                // walk's distance and duration.
                ViewHelper.getInstance().setScaledSize(holder.lineView, screenWidth, 16, 80);
                holder.stationNum.setTextColor(context.getResources().getColor(R.color.colorTextLight));
                // The walk distance is cast to int, which truncates it before formatDistance
                // rounds it.
                holder.stationNum.setText(context.getString(R.string.guide_walkInfo,
                        GuideUtils.formatDistance((int) item.walk.getDistance(), true), GuideUtils.formatDuration(item.walk.getDuration())));
                holder.lineView.setLineStyle(context.getResources().getColor(R.color.beijing_walk_line), true, !item.terminal);
                break;

            //公交
            case 4:
                holder.pointView.setVisibility(View.GONE);
                holder.exchangeView.setVisibility(View.GONE);
                holder.startStation.setVisibility(View.VISIBLE);
                holder.walkTo.setVisibility(View.GONE);
                holder.lineName.setVisibility(View.VISIBLE);
                holder.nextStation.setVisibility(View.VISIBLE);
                holder.stationNum.setVisibility(View.VISIBLE);
                holder.endStation.setVisibility(View.VISIBLE);
                holder.rootView.setPadding(0, 0, 0, 0);

                ViewHelper.getInstance().setScaledMargins(holder.startStation, -1, -6, -1, 6);
                // Bus rows always use connector height 280, whereas subway rows compute their
                // height below.
                ViewHelper.getInstance().setScaledSize(holder.lineView, screenWidth, 16, 280);
                String busLineName = cutLineName(item.busLine.getBusLineName());      //取括号前部分
                holder.lineName.setText(busLineName);
                // The fill colour comes from the full line name, while the connector colour
                // further down comes from the name cut at its first parenthesis.
                GuideUtils.setRoundedLineBackground(holder.lineName, ScreenDimens.scaleWidth(20), item.busLine.getBusLineName());
                // The addition runs left to right as int arithmetic before the string
                // concatenation, so 3 passed stations give "4" followed by the station unit.
                String stopNum = item.busLine.getPassStationNum() + 1 + context.getString(R.string.guide_station);    //乘坐站数
                String desc = context.getString(R.string.userRequest_package_describe, GuideUtils.formatDuration((long) item.busLine.getDuration())); //历时
                holder.stationNum.setText(buildTwoToneText(stopNum, desc));

                //下一站，如果不停靠 其他站 就直接到达下车站
                if (item.busLine.getPassStations().size() > 0) {
                    holder.nextStation.setText(context.getString(R.string.guide_nextStation, item.busLine.getPassStations().get(0).getBusStationName()));
                }

                else {
                    holder.nextStation.setText(context.getString(R.string.guide_nextStation, item.busLine.getArrivalBusStation().getBusStationName()));
                }

                holder.lineView.setLineStyle(GuideUtils.getLineColor(busLineName), false, !item.terminal);

                holder.startStation.setText(context.getString(R.string.guide_bus_startStation, item.busLine.getDepartureBusStation().getBusStationName()));
                holder.endStation.setText(context.getString(R.string.guide_bus_endStation, item.busLine.getArrivalBusStation().getBusStationName()));
                break;

            //地铁
            case 5:
                holder.pointView.setVisibility(View.GONE);
                holder.startStation.setVisibility(View.VISIBLE);
                holder.lineName.setVisibility(View.VISIBLE);
                holder.nextStation.setVisibility(View.VISIBLE);
                holder.stationNum.setVisibility(View.VISIBLE);
                holder.rootView.setPadding(0, 0, 0, 0);

                String subBusLineName = cutLineName(item.busLine.getBusLineName());      //取括号前部分
                holder.lineName.setText(subBusLineName);
                GuideUtils.setRoundedLineBackground(holder.lineName, ScreenDimens.scaleWidth(20), item.busLine.getBusLineName());
                String subStopNum = item.busLine.getPassStationNum() + 1 + context.getString(R.string.guide_station);    //乘坐站数
                String subDesc = context.getString(R.string.userRequest_package_describe, GuideUtils.formatDuration((long) item.busLine.getDuration())); //历时
                holder.stationNum.setText(buildTwoToneText(subStopNum, subDesc));

                //下一站，如果不停靠 其他站 就直接到达下车站
                if (item.busLine.getPassStations().size() > 0) {
                    holder.nextStation.setText(context.getString(R.string.guide_nextStation, item.busLine.getPassStations().get(0).getBusStationName()));
                }

                else {
                    holder.nextStation.setText(context.getString(R.string.guide_nextStation, item.busLine.getArrivalBusStation().getBusStationName()));
                }

                holder.startStation.setText(context.getString(R.string.guide_subWay_startStation, item.busLine.getDepartureBusStation().getBusStationName()));

                //换乘
                if (item.transfer) {
                    ViewHelper.getInstance().setScaledMargins(holder.startStation, -1, 0, -1, 0);
                    holder.exchangeView.setVisibility(View.VISIBLE);
                }

                //无换乘
                else {
                    ViewHelper.getInstance().setScaledMargins(holder.startStation, -1, -6, -1, 6);
                    holder.exchangeView.setVisibility(View.GONE);
                }

                //是否有步行路段
                if (item.walk != null) {
                    holder.walkTo.setVisibility(View.VISIBLE);
                    holder.walkTo.setText(context.getString(R.string.guide_subway_walk,
                            GuideUtils.formatDistance((int) item.walk.getDistance(), true), GuideUtils.formatDuration(item.walk.getDuration())));
                }

                else {
                    holder.walkTo.setVisibility(View.GONE);
                }

                //换乘系列内非终点站，不显示下车信息
                if (item.terminal) {
                    holder.endStation.setVisibility(View.GONE);
                }

                else {
                    holder.endStation.setVisibility(View.VISIBLE);
                    holder.endStation.setText(context.getString(R.string.guide_subWay_endStation, item.busLine.getArrivalBusStation().getBusStationName(), item.exitName));
                }

                //设置地铁站间线段长度
                if (holder.endStation.getVisibility() == View.GONE && holder.walkTo.getVisibility() == View.GONE) {
                    ViewHelper.getInstance().setScaledSize(holder.lineView, screenWidth, 16, 240);
                }

                else if (holder.endStation.getVisibility() == View.VISIBLE && holder.walkTo.getVisibility() == View.VISIBLE){
                    ViewHelper.getInstance().setScaledSize(holder.lineView, screenWidth, 16, 320);
                }

                else {
                    ViewHelper.getInstance().setScaledSize(holder.lineView, screenWidth, 16, 280);
                }

                // For a terminal row the last argument is false, and for every other subway row it
                // is true.
                holder.lineView.setLineStyle(GuideUtils.getLineColor(subBusLineName), false, !item.terminal);
                break;

            // An unknown type leaves every widget as the recycled holder last set it.
            default:
                break;
        }
    }
}
