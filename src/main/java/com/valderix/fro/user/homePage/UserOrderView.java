/*
 * Shows the user's orders in a bottom sheet: a title bar with a handle, an arrow button and an
 * unread dot sits above a RecyclerView of order rows. The constructor builds and sizes every view.
 * onAttachedToWindow then obtains a UserOrderBehavior for this view, applies the hidden, peek and
 * expanded heights and starts the sheet hidden. Taps on the title bar switch between hidden and
 * collapsed, the arrow button hides the sheet, and the behavior callback keeps the shadow and
 * arrow in step with the sheet state. Rows for orders awaiting payment run a per-holder
 * TextCountDown; when one completes, its row is removed and onClose fires once the list is empty.
 */
package com.valderix.fro.user.homePage;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.SpacingItemDecoration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @类 说 明：订单查询列表
 */

public class UserOrderView extends RelativeLayout {
    /**
     * Set in the constructor before initViews, which passes it to every setScaledSize call,
     * including the ones in the row holders.
     */
    private int screenWidth;
    /**
     * The constructor's context; it is used to inflate the sheet and the rows, load avatars and
     * read status strings.
     */
    private Context context;

    private ImageView arrowButton;
    private RecyclerView recyclerView;
    private View shadowView;
    private RelativeLayout titleLayout;
    /**
     * Sheet-level unread dot driven by setTitlePoint; each row holder has its own dot with the
     * same field name.
     */
    private ImageView redPointView;
    private OrderListAdapter adapter;

    /**
     * Receives row clicks and the empty-list notice; while it is null, both are skipped.
     */
    private ActionListener actionListener;

    public UserOrderView(@NonNull Context context) {
        this(context, null);
    }

    public UserOrderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so context and screenWidth are always stored before
     * initViews reads them.
     */
    public UserOrderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        screenWidth = ExpressApplication.getInstance().screenWidth;

        //init viewPointer
        initViews();
    }

    private void initViews() {
        // Inflates with attachToRoot true, so the sheet's views become children of this
        // RelativeLayout and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.user_normal_order, this, true);


        shadowView = findViewById(R.id.normal_user_order_shadow);
        ViewHelper.getInstance().setScaledSize(shadowView, screenWidth, -1, 1);

        // Same scaled 130 as the title bar height on the next lines, so the hidden sheet shows
        // exactly the title bar; the collapsed sheet also shows the first order row (240 high,
        // with the line and the spacing above it). Both must be set before attach, because
        // initBehavior reads them there.
        hiddenHeight = ScreenDimens.scaleWidth(130);
        peekHeight = ScreenDimens.scaleWidth(130 + 250);
        titleLayout = findViewById(R.id.normal_user_order_title);
        ViewHelper.getInstance().setScaledSize(titleLayout, screenWidth, -1, 130);
        titleLayout.setOnTouchListener(touchListener);


        View lineView = findViewById(R.id.normal_user_order_title_line);
        ViewHelper.getInstance().setScaledSize(lineView, screenWidth, 80, 8);
        lineView.setBackgroundResource(R.drawable.bg_rect_gray_fill);


        TextView titleTv = findViewById(R.id.normal_user_order_title_tv);
        titleTv.setMinHeight(ScreenDimens.scaleWidth(50));
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);

        arrowButton = findViewById(R.id.normal_user_order_title_btn);
        ViewHelper.getInstance().setScaledSize(arrowButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(arrowButton, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);

        arrowButton.setBackgroundResource(R.drawable.common_round_arrow_btn);
        arrowButton.setOnClickListener(titleClickListener);


        redPointView = findViewById(R.id.normal_user_order_title_point);
        ViewHelper.getInstance().setScaledSize(redPointView, screenWidth, 10, 10);
        redPointView.setBackgroundResource(R.drawable.bg_circle_red);

        recyclerView = findViewById(R.id.normal_user_order_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        SpacingItemDecoration spacing = new SpacingItemDecoration(0, 3, 0, 0);
        recyclerView.addItemDecoration(spacing);


        // The adapter starts with an empty list, so the sheet shows no rows until setAdapterData
        // is called.
        adapter = new OrderListAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Filled in initViews and read by initBehavior on each attach.
     */
    private int peekHeight, hiddenHeight;
    /**
     * Gesture state for touchListener: the down point, and whether the finger has stayed within 50
     * px of it.
     */
    private int touchDownX, touchDownY;
    private boolean touchValid;
    private String tag = UserOrderView.class.getSimpleName();
    /**
     * Null until the view is first attached, which is why both listeners check it before use.
     */
    private UserOrderBehavior behavior;


    /**
     * Hides the arrow at once and asks for STATE_HIDDEN; before the behavior exists, a click does
     * nothing.
     */
    private View.OnClickListener titleClickListener = v -> {
        switch (v.getId()) {
            case R.id.normal_user_order_title_btn:
                if (behavior != null) {
                    arrowButton.setVisibility(GONE);
                    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                break;
        }
    };

    /**
     * Turns a tap on the title bar into a toggle. A down records the point, and any move farther
     * than 50 px from it cancels the tap. For example, a move of 30 by 40 px is exactly 50 and
     * still counts, but 40 by 40 (about 56.6) does not. On up, a valid tap switches hidden to
     * collapsed or collapsed to hidden; other states are left alone. Returning true consumes every
     * event, so the title bar gets the whole gesture.
     */
    private OnTouchListener touchListener = (v, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                touchValid = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int currentX = (int) event.getX();
                int currentY = (int) event.getY();
                double distance = Math.sqrt((currentX - touchDownX) * (currentX - touchDownX)
                        + (currentY - touchDownY) * (currentY - touchDownY));

                if (distance > 50) {
                    touchValid = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchValid && behavior != null) {
                    if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }

                }
                break;
        }
        return true;
    };

    /**
     * These two only flip the shared static TextCountDown.handlerStopped flag, which affects every
     * countdown.
     */
    public void resumeCountdowns() {
        TextCountDown.handlerStopped = false;

    }

    public void pauseCountdowns() {
        TextCountDown.handlerStopped = true;
    }

    /**
     * Runs initBehavior on every attach, so each re-attach re-applies the heights, puts the sheet
     * back to hidden and replaces the callback.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initBehavior();
    }

    private void initBehavior() {
        behavior = UserOrderBehavior.from(this);
        behavior.setPeekHeight(peekHeight);
        behavior.setHiddenHeight(hiddenHeight);
        // The expanded height is a scaled 600, compared with 130 for hidden and 380 for peek set
        // in initViews.
        behavior.setExpandedHeight(ScreenDimens.scaleWidth(600));
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Any slide hides the arrow and the shadow, and onStateChanged then sets them for the
        // state reached. The arrow shows only when expanded, the shadow shows when hidden or
        // collapsed, and the title bar is made clickable only when hidden. Other states keep
        // whatever the last slide left.
        behavior.setBehaviorCallback(new UserOrderBehavior.BehaviorCallback() {
            @Override
            public void onSlide(View view, float slideOffset, boolean isFromUser) {
                arrowButton.setVisibility(GONE);
                shadowView.setVisibility(GONE);
            }

            @Override
            public void onStateChanged(View view, int anInt) {
                switch (anInt) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        shadowView.setVisibility(GONE);
                        arrowButton.setVisibility(VISIBLE);

                        titleLayout.setClickable(false);
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        shadowView.setVisibility(VISIBLE);
                        arrowButton.setVisibility(GONE);

                        titleLayout.setClickable(true);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        shadowView.setVisibility(VISIBLE);
                        arrowButton.setVisibility(GONE);

                        titleLayout.setClickable(false);
                        break;
                }
            }
        });
    }

    public void setActionInterface(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Copies the given items into the adapter's own list, replacing the old ones, then rebinds
     * every row; later changes to the caller's list are not seen.
     */
    public void setAdapterData(List<ContentData.OrderInfo> orderList) {
        adapter.setData(orderList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the value 1 shows the dot; any other value hides it.
     */
    public void setTitlePoint(int iIsNew) {
        redPointView.setVisibility(iIsNew == 1 ? VISIBLE : GONE);
    }


    /**
     * A non-static inner class, so it uses the view's context, screenWidth, recyclerView and
     * actionListener directly.
     */
    class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ContentData.OrderInfo> orderList;

        public OrderListAdapter() {
            orderList = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because RecyclerView adds the row view itself; the parent is
            // still passed so the layout params in user_order_item take effect.
            View view = inflater.inflate(R.layout.user_order_item, parent, false);
            return new OrderViewHolder(view);
        }

        /**
         * Sizes every part of a row once, when the holder is created; binding then only changes
         * text, images, visibility and the countdown.
         */
        class OrderViewHolder extends RecyclerView.ViewHolder {
            private ImageView courierPhoto;
            private View itemView;
            private TextView statusText,//非待支付时显示状态值
                    waitPayTimeText,//类型=1：倒计时字符显示
                    courierNameText,
                    starNumText,//快递员信用值

                    goodTypeText;
            private ImageView starBgView;
            private ImageView redPointView;//未读标志灯
            //待支付布局
            private View waitPayLayout;
            private TextView startAddressText, endAddressText;
            /**
             * One countdown per holder, writing to waitPayTimeText. It is reconfigured on each
             * bind of an order awaiting payment, and stopped on any other bind or on recycle.
             */
            TextCountDown countDownHelper;

            public OrderViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                int expressMargin = ScreenDimens.scaledPadding;

                courierPhoto = this.itemView.findViewById(R.id.uer_order_item_courier_photo);
                ViewHelper.getInstance().setScaledSize(courierPhoto, screenWidth, 80, 80);
                ViewHelper.getInstance().setMargins(courierPhoto, expressMargin, -1, expressMargin, -1);


                redPointView = this.itemView.findViewById(R.id.uer_order_item_redPoint);
                ViewHelper.getInstance().setScaledSize(redPointView, screenWidth, 10, 10);
                redPointView.setBackgroundResource(R.drawable.bg_circle_red);

                //  标题状态布局
                View titleLayout = this.itemView.findViewById(R.id.userHome_orderList_item_statusView);
                ViewHelper.getInstance().setScaledSize(titleLayout, screenWidth, 120, 240);
                ViewHelper.getInstance().setMargins(titleLayout, expressMargin, -1, expressMargin, -1);

                statusText = this.itemView.findViewById(R.id.uer_order_item_status);
                ViewHelper.getInstance().setScaledSize(statusText, screenWidth, 120, 50);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
                ViewHelper.getInstance().setScaledMargins(statusText, -1, 20, -1, -1);


                waitPayLayout = this.itemView.findViewById(R.id.user_order_item_waitPay);
                ViewHelper.getInstance().setScaledSize(waitPayLayout, screenWidth, 120, 68);
                waitPayLayout.setBackgroundResource(R.drawable.bg_rect_red);
                ViewHelper.getInstance().setScaledMargins(waitPayLayout, -1, 16, -1, -1);
                TextView waitPayText = this.itemView.findViewById(R.id.user_order_item_waitPayTv);
                ViewHelper.getInstance().setScaledSize(waitPayText, screenWidth, 120, 38);
                waitPayText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);

                waitPayTimeText = this.itemView.findViewById(R.id.user_order_item_waitPay_time);
                ViewHelper.getInstance().setScaledSize(waitPayTimeText, screenWidth, 120, 30);
                waitPayTimeText.setBackgroundResource(R.drawable.common_time_corner);
                waitPayTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);


                View courier = this.itemView.findViewById(R.id.uer_order_item_courier_lyt);
                ViewHelper.getInstance().setScaledSize(courier, screenWidth, -1, 60);
                ViewHelper.getInstance().setScaledMargins(courier, -1, 30, -1, -1);

                courierNameText = this.itemView.findViewById(R.id.uer_order_item_courier_name);
                ViewHelper.getInstance().setScaledSize(courierNameText, screenWidth, 120, -1);
                courierNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
                ViewHelper.getInstance().setScaledMargins(courierNameText, -1, -1, 20, -1);

                starNumText = this.itemView.findViewById(R.id.uer_order_item_courier_starNum);
                ViewHelper.getInstance().setScaledSize(starNumText, screenWidth, 40, 40);
                starNumText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);

                starBgView = this.itemView.findViewById(R.id.uer_order_item_courier_starBg);
                ViewHelper.getInstance().setScaledSize(starBgView, screenWidth, 20, 20);
                ViewHelper.getInstance().setBackgroundRes(starBgView, R.drawable.ic_rating_yes);

                goodTypeText = this.itemView.findViewById(R.id.uer_order_item_courier_goodTypeTv);
                goodTypeText.setBackgroundResource(R.drawable.bg_rect_gray);
                goodTypeText.setMaxWidth(ScreenDimens.scaleWidth(160));
                int tempPadding = ScreenDimens.scaleWidth(10);
                goodTypeText.setPadding(tempPadding, tempPadding / 2, tempPadding, tempPadding / 2);
                goodTypeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
                ViewHelper.getInstance().setScaledMargins(goodTypeText, 20, -1, -1, -1);

                View start = this.itemView.findViewById(R.id.uer_order_item_start_lyt);
                ViewHelper.getInstance().setScaledSize(start, screenWidth, -1, 60);

                ImageView startBg = this.itemView.findViewById(R.id.uer_order_item_startBg);
                ViewHelper.getInstance().setScaledSize(startBg, screenWidth, 32, 32);
                ViewHelper.getInstance().setBackgroundRes(startBg, R.drawable.ic_start_address);

                startAddressText = this.itemView.findViewById(R.id.uer_order_item_start_address);
                ViewHelper.getInstance().setScaledSize(startAddressText, screenWidth, -1, 60);
                ViewHelper.getInstance().setScaledMargins(startAddressText, 8, -1, -1, -1);
                startAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp26);

                View end = this.itemView.findViewById(R.id.uer_order_item_end_lyt);
                ViewHelper.getInstance().setScaledSize(end, screenWidth, -1, 60);

                ImageView endBg = this.itemView.findViewById(R.id.uer_order_item_endBg);
                ViewHelper.getInstance().setScaledSize(endBg, screenWidth, 32, 32);
                ViewHelper.getInstance().setBackgroundRes(endBg, R.drawable.ic_end_address);

                endAddressText = this.itemView.findViewById(R.id.uer_order_item_end_address);
                ViewHelper.getInstance().setScaledSize(endAddressText, screenWidth, -1, 60);
                ViewHelper.getInstance().setScaledMargins(endAddressText, 8, -1, -1, -1);
                endAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp26);

                //倒计时 文本帮助类
                countDownHelper = new TextCountDown(0L, 1000L, waitPayTimeText);
                // The listener treats its argument as an index into the adapter's list. A row is
                // removed only when that index is in range and the list is idle and not laying
                // out, because RecyclerView rejects notifyDataSetChanged during layout. Otherwise
                // this completion removes nothing. When the last row is removed, onClose tells the
                // listener that the list is empty.
                countDownHelper.setListener((completeCode) -> {
                    if (orderList.size() > 0 && completeCode < orderList.size()) {
                        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                            //1.通知list刷新
                            adapter.orderList.remove(completeCode);
                            adapter.notifyDataSetChanged();
                            //2.移除并通知列表为空
                            if (adapter.orderList.size() == 0 && actionListener != null)
                                actionListener.onClose();
                        }

                    }
                });
            }
        }

        /**
         * Stops the holder's countdown when its row leaves the screen, so it stops writing into
         * waitPayTimeText and firing completions for a row it no longer shows.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder v) {
            super.onViewRecycled(v);
            ((OrderViewHolder) v).countDownHelper.stop();
        }

        /**
         * Fills a row from orderList.get(position). An avatar URL that is null, or shorter than 5
         * characters after trimming (such as "" or "http"), gets the default drawable instead. The
         * star text shows 0.0 for a negative rating and otherwise one decimal, so "5" becomes 5.0;
         * Locale.CHINA keeps the dot as the decimal separator.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Logger.log(tag, "onBindViewHolder");

            OrderViewHolder mHolder = (OrderViewHolder) holder;
            final ContentData.OrderInfo orderInfo = orderList.get(position);

            //1.加载快递员头像
            (orderInfo.iCourierAvatarURL == null || orderInfo.iCourierAvatarURL.trim().length() < 5
                    ? GlideUtil.loadCircleImage(context).load(Integer.valueOf(R.drawable.common_default_ava))
                    : GlideUtil.loadCircleUrl(UserOrderView.this.context, orderInfo.iCourierAvatarURL))
                    .into(mHolder.courierPhoto);
            //2.未读灯
            mHolder.redPointView.setVisibility(orderInfo.iIsNew == 1 ? VISIBLE : GONE);

            //3.快递员信息
            mHolder.courierNameText.setText(orderInfo.iCourierName);
            mHolder.startAddressText.setText(orderInfo.iSenderAddr);
            mHolder.endAddressText.setText(orderInfo.iReceiverAddr);
            mHolder.goodTypeText.setText(orderInfo.iItemType);
            //星星及其数值
            if (Float.parseFloat(orderInfo.iStarRating) < 0)
                mHolder.starNumText.setText("0.0");
            else
                mHolder.starNumText.setText(String.format(Locale.CHINA, "%.1f", Float.parseFloat(orderInfo.iStarRating)));
            //订单状态对应文本提示
            if (orderInfo.iSignStatus == 1) {//待支付
                // Status 1 swaps the status text for the pay layout and its countdown.
                mHolder.waitPayLayout.setVisibility(VISIBLE);
                mHolder.statusText.setVisibility(GONE);
                //倒计时处理
                String timeStr = DateHelper.getInstance().convertDateToLocal(orderInfo.iEndTime, null, null);
                // leftMills is the local end time minus now, parsed in the default time zone. For
                // example, an end of 10:05:00 read at 10:00:00 gives 300000 ms, counted in 1000 ms
                // steps. If parsing fails, leftMills stays 0.
                long currentMills = System.currentTimeMillis();
                long leftMills = 0L;
                try {
                    leftMills = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStr).getTime() - currentMills;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The countdown gets the remaining time, a 1000 ms tick and the bound position.
                mHolder.countDownHelper.configure(leftMills, 1000L, position);
                mHolder.countDownHelper.start();
            } else {
                //取消倒计时
                mHolder.countDownHelper.stop();

                //文本提示
                mHolder.waitPayLayout.setVisibility(View.GONE);
                mHolder.statusText.setVisibility(View.VISIBLE);
                // Each handled status gets its own string, with red styling for -1 and 6 and
                // orange for 2, 3 and 4.
                switch (orderInfo.iSignStatus) {
                    case -1:
                        mHolder.statusText.setBackgroundResource(R.drawable.bg_rect_red);
                        mHolder.statusText.setText(context.getString(R.string.Order_Status_waitRefund));
                        mHolder.statusText.setTextColor(getResources().getColor(R.color.colorTextRed));
                        break;
                    case 2:
                        mHolder.statusText.setBackgroundResource(R.drawable.bg_rect_orange);
                        mHolder.statusText.setText(context.getString(R.string.Order_Status_UnPick));
                        mHolder.statusText.setTextColor(getResources().getColor(R.color.colorTextOrange));
                        break;
                    case 3:
                        mHolder.statusText.setBackgroundResource(R.drawable.bg_rect_orange);
                        mHolder.statusText.setText(context.getString(R.string.Order_Status_Deliverying));
                        mHolder.statusText.setTextColor(getResources().getColor(R.color.colorTextOrange));
                        break;
                    case 4:
                        mHolder.statusText.setBackgroundResource(R.drawable.bg_rect_orange);
                        mHolder.statusText.setText(context.getString(R.string.Order_Status_UnComment));
                        mHolder.statusText.setTextColor(getResources().getColor(R.color.colorTextOrange));
                        break;
                    case 6:
                        mHolder.statusText.setBackgroundResource(R.drawable.bg_rect_red);
                        mHolder.statusText.setText(context.getString(R.string.Order_Status_turnBacking));
                        mHolder.statusText.setTextColor(getResources().getColor(R.color.colorTextRed));
                        break;
                }
            }

            // orderInfo is captured at each bind, so a click reports the delivery id and status of
            // the order this holder is showing now.
            mHolder.itemView.setOnClickListener(view -> {
                if (actionListener != null) {
                    actionListener.onSignStatusClick(orderInfo.iDeliveryId, orderInfo.iSignStatus);
                }
            });

        }

        /**
         * Clears and refills the existing list rather than replacing it, so the holders'
         * completion listener, which reads adapter.orderList, sees the current data.
         */
        public void setData(List<ContentData.OrderInfo> list) {
            if (orderList == null) {
                orderList = new ArrayList<>();
            }
            orderList.clear();
            orderList.addAll(list);
        }

        @Override
        public int getItemCount() {
            if (orderList == null) {
                return 0;
            } else {
                return orderList.size();
            }
        }
    }


    /**
     * Set through setActionInterface. onClose fires only from the countdown completion path, when
     * removing an expired row empties the list.
     */
    public interface ActionListener {
        /**
         * 状态值变化点击行为
         */
        void onSignStatusClick(int iDeliveryId, int iSignStatus);

        /**
         * 列表清空时回调
         */
        void onClose();
    }
}
