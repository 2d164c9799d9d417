/*
 * Implements a vertical layout that lets the user drag a header into view to refresh, or drag past
 * the end of the content to load more, by changing one header view's top margin. After inflation,
 * onFinishInflate appends a footer and findScrollableChild picks the content view: an AdapterView,
 * RecyclerView or ScrollView. onInterceptTouchEvent asks canPull whether that content sits at its
 * top or bottom, and if so takes over the gesture. onTouchEvent feeds each move through
 * updatePullDown or updatePullUp into moveHeader. On release it either starts a refresh, which
 * calls the matching listener, or snaps the margin back to -headerHeight.
 */
package com.valderix.fro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.Logger;

/**
 * Child order is the header at index 0, then the inflated content, then the footer added last; the
 * header's top margin shifts all three together.
 */
public class PullToRefreshView extends LinearLayout {

    private static final String TAG = "PullToRefreshView";
    // refresh states
    private static final int PULL_TO_REFRESH = 2;
    private static final int RELEASE_TO_REFRESH = 3;
    /**
     * REFRESHING in either headerState or footerState makes canPull refuse every drag, so no new
     * pull starts while one is running.
     */
    private static final int REFRESHING = 4;

    // pull state
    private static final int PULL_UP_STATE = 0;
    private static final int PULL_DOWN_STATE = 1;

    /**
     * last y
     */
    private int lastTouchY;

    /**
     * Set only by canPull when it accepts a gesture; onTouchEvent then routes each move and the
     * release by this value until the next accepted gesture.
     */
    private int pullDirection;
    /**
     * init reads this during construction, so the header is built while it is still true; later
     * changes only gate downward drags in canPull.
     */
    private boolean pullToRefreshEnabled=true;

    /**
     * Decides in onFinishInflate whether the footer is added, and afterwards gates upward drags in
     * canPull.
     */
    private boolean loadMoreEnabled=true;

    /**
     * When true, onTouchEvent consumes every event without moving the header or acting on a
     * release.
     */
    private boolean touchDisabled;

    /**
     * footer refresh listener
     */
    private OnFooterRefreshListener footerListener;

    /**
     * header refresh listener
     */
    private OnHeaderRefreshListener headerListener;

    /**
     * Each holds PULL_TO_REFRESH, RELEASE_TO_REFRESH or REFRESHING once a drag or refresh has set
     * it; both start at 0.
     */
    private int headerState;
    private int footerState;

    //header view height
    private int headerHeight;
    private int footerHeight; //footer view height

    /**
     * Its LinearLayout top margin is the one offset this class changes: -headerHeight hides it, 0
     * shows it fully, and values below -headerHeight pull the footer up into view.
     */
    private View headerView;
    private View footerView;

    //header view text
    private TextView headerText;
    /**
     * Shown by startFooterRefresh and hidden again by finishFooterRefresh.
     */
    private ProgressBar footerProgress;

    //list or grid
    private AdapterView<?> adapterView;
    /**
     * Whichever of these findScrollableChild sets decides the checks canPull runs; when more than
     * one is set, each is tested in turn.
     */
    private RecyclerView recyclerView;
    private ScrollView scrollView;

    /**
     * Optional label for startHeaderRefresh; null or empty falls back to the loading string
     * resource.
     */
    private String headerTextStr;//for set text str

    private LayoutInflater inflater;

    public PullToRefreshView(Context context) {
        super(context);
        // Edit mode skips init, so a layout preview gets no header.
        if (!isInEditMode()) init();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) init();
    }

    /**
     * measure HeaderView and FooterView
     *
     * @param child
     */
    private void measureChild(View child) {
        // Measures a header or footer before it is added, so its height is known up front; missing
        // params count as match width and wrap height.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A parent spec of 0 is UNSPECIFIED, so a fixed width becomes EXACTLY that width, while
        // MATCH_PARENT or WRAP_CONTENT stay UNSPECIFIED and let the child choose.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A positive fixed height is used exactly; wrap or match heights are measured
        // unconstrained, so getMeasuredHeight reports the natural content height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * can pull down or pull up?
     * @param scrollDirection
     */
    private boolean canPull(int scrollDirection) {
        if (headerState==REFRESHING||footerState==REFRESHING)
            return false;
        if (adapterView != null) {
            // AdapterView
            if (scrollDirection > 0) {// pull down
                if(!pullToRefreshEnabled){
                    return false;
                }
                // firstVisiableItem is first item in AdapterView
                View firstVisibleChild = adapterView.getChildAt(0);
                // An empty list has no child 0, so a downward pull is refused.
                if (firstVisibleChild == null) {
                    return false;
                }
                // Exact top: position 0 is visible and its view is flush with the list's top edge.
                if (adapterView.getFirstVisiblePosition() == 0
                        && firstVisibleChild.getTop() == 0) {//screen top.
                    pullDirection = PULL_DOWN_STATE;
                    return true;
                }
                int top = firstVisibleChild.getTop();
                int pad = adapterView.getPaddingTop();
                // Otherwise the first item passes if its top is within 11 of the top padding, e.g.
                // padding 20 and top 28 gives |28 - 20| = 8, which is accepted.
                if (adapterView.getFirstVisiblePosition() == 0
                        && Math.abs(top - pad) <= 11) {
                    pullDirection = PULL_DOWN_STATE;
                    return true;
                }
            } else if (scrollDirection < 0) {// pull up
                if(!loadMoreEnabled){
                    return false;
                }
                View lastVisibleChild = adapterView.getChildAt(adapterView
                        .getChildCount() - 1);
                if (lastVisibleChild == null) {
                    return false;
                }
                // Needs the adapter's last position on screen with its bottom no lower than this
                // layout's height, e.g. 30 items, last visible position 29 and bottom 800 in an
                // 820-high layout passes; position 28 does not.
                if (lastVisibleChild.getBottom() <= getHeight()
                        && adapterView.getLastVisiblePosition() == adapterView
                        .getCount() - 1) {
                    pullDirection = PULL_UP_STATE;
                    return true;
                }
            }
        }
        // Mirrors the AdapterView checks but requires a LinearLayoutManager, or a subclass,
        // because of the casts, and an adapter for the item count.
        if (recyclerView != null) {
            // RecyclerView
            if (scrollDirection > 0) {// pull down
                if(!pullToRefreshEnabled){
                    return false;
                }
                View firstVisibleChild = ((LinearLayoutManager)recyclerView.getLayoutManager()).getChildAt(0);
                if (firstVisibleChild == null) {
                    return false;
                }
                if (((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0
                        && firstVisibleChild.getTop() == 0) {//screen top.
                    pullDirection = PULL_DOWN_STATE;
                    return true;
                }
                int top = firstVisibleChild.getTop();
                int pad = recyclerView.getPaddingTop();
                if (((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0
                        && Math.abs(top - pad) <= 11) {
                    pullDirection = PULL_DOWN_STATE;
                    return true;
                }
            } else if (scrollDirection < 0) {// pull up
                if(!loadMoreEnabled){
                    return false;
                }
                View lastVisibleChild = ((LinearLayoutManager)recyclerView.getLayoutManager()).getChildAt(((LinearLayoutManager)recyclerView.getLayoutManager())
                        .getChildCount() - 1);
                if (lastVisibleChild == null) {
                    return false;
                }
                if (lastVisibleChild.getBottom() <= getHeight()
                        && ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition() == recyclerView.getAdapter()
                        .getItemCount() - 1) {
                    pullDirection = PULL_UP_STATE;
                    return true;
                }
            }
        }
        // The enable flags are checked for a ScrollView too. The ScrollView must have a child at
        // index 0. It is at the bottom once that child's height is no more than the visible height
        // plus the scroll offset.
        if (scrollView != null) {

            // ScrollView
            View child = scrollView.getChildAt(0);
            if (scrollDirection > 0 && pullToRefreshEnabled && scrollView.getScrollY() == 0) {//显示顶部
                pullDirection = PULL_DOWN_STATE;
                return true;
            } else if (scrollDirection < 0 && loadMoreEnabled
                    && child.getMeasuredHeight() <= getHeight()
                    + scrollView.getScrollY()) {//显示底部
                pullDirection = PULL_UP_STATE;
                return true;
            }
        }
        // When nothing matched, pullDirection keeps whatever value it last had.
        return false;
    }

    /**
     * Moves the header, then reclassifies: a margin of 0 or more means fully revealed, and a
     * margin between -headerHeight and 0 restores the pull prompt.
     */
    private void updatePullDown(int dist) {// pull down
        int topMargin = moveHeader(dist);
        // With headerHeight 150, margin 4 sets RELEASE_TO_REFRESH, margin -60 sets
        // PULL_TO_REFRESH, and -150 or lower leaves the state alone.
        if (topMargin >= 0 && headerState != RELEASE_TO_REFRESH) {
            headerState = RELEASE_TO_REFRESH;
        } else if (topMargin < 0 && topMargin > -headerHeight) {
            headerText.setText(R.string.pull_refresh_pull_label);
            headerState = PULL_TO_REFRESH;
        }
    }

    /**
     * Runs from the constructors before XML children are added, which is why the header ends up as
     * child 0.
     */
    private void init() {
        inflater = LayoutInflater.from(getContext());
        if(pullToRefreshEnabled) addHeader();
    }

    private void updatePullUp(int dist) {// pull up
        int topMargin = moveHeader(dist);
        // Pulling up drives the margin below -headerHeight, e.g. header 150 and footer 240: margin
        // -400 gives 400 >= 390 and RELEASE_TO_REFRESH; -300 gives PULL_TO_REFRESH.
        if (Math.abs(topMargin) >= headerHeight + footerHeight
                && footerState != RELEASE_TO_REFRESH) {
            footerState = RELEASE_TO_REFRESH;
        } else if (Math.abs(topMargin) < headerHeight + footerHeight) {
            footerState = PULL_TO_REFRESH;
        }
    }

    private int moveHeader(int dist) {
        LayoutParams lp = (LayoutParams) headerView
                .getLayoutParams();
        // Only 30% of the distance is applied, which gives the drag resistance: a dist of 100
        // moves the margin by 30.
        float realDist = lp.topMargin + dist * 0.3f;
        // Stops a pull up from turning into a header reveal once the margin is back to
        // -headerHeight, and stops a pull down from sliding past -headerHeight; the test uses the
        // margin before this step.
        if (dist > 0 && pullDirection == PULL_UP_STATE
                && Math.abs(lp.topMargin) <= headerHeight) { // pull down
            return lp.topMargin;
        } else if (dist < 0 && pullDirection == PULL_DOWN_STATE
                && Math.abs(lp.topMargin) >= headerHeight) { // pull up
            return lp.topMargin;
        }
        // The int cast truncates toward zero, e.g. -150 + 4 * 0.3 = -148.8 becomes -148.
        lp.topMargin = (int) realDist;
        headerView.setLayoutParams(lp);
        invalidate();
        return lp.topMargin;
    }

    /**
     * Add header view
     */
    private void addHeader() {
        int screenWidth = ExpressApplication.getInstance().screenWidth;
        headerView = inflater.inflate(R.layout.refresh_header, this, false);
        headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        // Widths scale from a 320-wide baseline: on a 720-wide screen the label's minimum width is
        // 720 * 80 / 320 = 180.
        headerText.setMinWidth(screenWidth*80/320);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        // Measuring before addView fixes headerHeight, which the initial margin of -headerHeight
        // and every later threshold rely on.
        measureChild(headerView);
        headerHeight = headerView.getMeasuredHeight();
        LayoutParams lp = new LayoutParams(
                ExpressApplication.getInstance().screenWidth, headerHeight);
        lp.topMargin = -(headerHeight);
        addView(headerView, lp);
    }

    /**
     * Add footer view
     */
    private void addFooter() {
        // Added after the XML children, so the footer is the last child.
        footerView = inflater.inflate(R.layout.refresh_footer, this, false);
        footerProgress = (ProgressBar) footerView
                .findViewById(R.id.pull_to_load_progress);
        measureChild(footerView);
        // Falls back to a width-scaled height when setFooterHeight gave none, e.g. 768 * 100 / 320
        // = 240 on a 768-wide screen.
        if (footerHeight <= 0) {
            footerHeight = ExpressApplication.getInstance().screenWidth * 100 / 320;
        }
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, footerHeight);
        addView(footerView, lp);
    }

    /**
     * find AdapterView or ScrollView .if you want
     * add another scroll view ,please modify this function.
     */
    private void findScrollableChild() {
        int childCount = getChildCount();
        // The count includes the header and the footer this class adds, so with both present a
        // single inflated child is enough.
        if (childCount < 3 && !isInEditMode()) {
            throw new IllegalArgumentException(
                    "this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
        }
        // Skips the last child, the footer, but still checks the header at 0; if several views of
        // one type match, the last one wins.
        for (int i = 0; i < childCount - 1; ++i) {
            View view = getChildAt(i);
            if (view instanceof AdapterView<?>) {
                adapterView = (AdapterView<?>) view;
            }
            if (view instanceof ScrollView) {
                scrollView = (ScrollView) view;
            }
            if (view instanceof RecyclerView) {
                recyclerView = (RecyclerView) view;
            }
        }

        // Edit mode is exempt so previews without a list still render.
        if (adapterView == null && scrollView == null&&recyclerView==null && !isInEditMode()) {
            throw new IllegalArgumentException(
                    "must contain a AdapterView or ScrollView in this layout!");
        }
    }

    private void startFooterRefresh(){
        footerState = REFRESHING;
        // Holds the layout scrolled up by exactly the footer height, so the footer stays visible
        // while loading.
        setHeaderTopMargin(-(headerHeight +footerHeight));
        footerProgress.setVisibility(View.VISIBLE);
        if (footerListener != null) {
            footerListener.onFooterRefresh(this);
        }
    }

    private int getHeaderTopMargin() {
        return ((LayoutParams) headerView.getLayoutParams()).topMargin;
    }

    /**
     * Sets the offset directly, without the 30% damping that moveHeader applies; used to snap to
     * rest positions.
     */
    private void setHeaderTopMargin(int topMargin) {
        LayoutParams lp = (LayoutParams) headerView
                .getLayoutParams();
        lp.topMargin = topMargin;
        headerView.setLayoutParams(lp);
        invalidate();
    }

    /**
     * Can be called without a drag; it pins the header fully open at margin 0 and then notifies
     * the listener.
     */
    public void startHeaderRefresh(){
        headerState=REFRESHING;
        setHeaderTopMargin(0);
        if (headerTextStr!=null&&!headerTextStr.isEmpty()){
            headerText.setText(headerTextStr);
        }else {
            headerText.setText(R.string.pull_refresh_loddingr);
        }
        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }

    /**
     * Puts the header back at its hidden rest of -headerHeight and clears REFRESHING, so canPull
     * accepts drags again.
     */
    public void finishFooterRefresh() {
        setHeaderTopMargin(-headerHeight);
        footerProgress.setVisibility(View.GONE);
        footerState = PULL_TO_REFRESH;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer must be added before findScrollableChild, whose count check includes it and
        // whose loop skips it as the last child.
        if (!isInEditMode()&&loadMoreEnabled) {
            addFooter();
        }
        findScrollableChild();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int y = (int) e.getRawY();
        // ACTION_DOWN only records the start; a later MOVE that canPull accepts returns true and
        // hands the rest of the gesture to onTouchEvent.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // save first y
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // calculate distance between current point and last point
                int dy = y - lastTouchY;
                if (canPull(dy)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            return true;
        }

        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the margin decides: a pull down that reached 0 refreshes, a
                // pull up that reached -(headerHeight + footerHeight) loads, and anything shorter
                // snaps back.
                int topMargin = getHeaderTopMargin();
                if (pullDirection == PULL_DOWN_STATE) {
                    if (topMargin >= 0) {
                        // start refresh
                        startHeaderRefresh();
                    } else {
                        // disable refresh
                        setHeaderTopMargin(-headerHeight);
                    }
                } else if (pullDirection == PULL_UP_STATE) {
                    if (Math.abs(topMargin) >= headerHeight + footerHeight) {
                        // start load more
                        startFooterRefresh();
                    } else {
                        // disable refresh
                        setHeaderTopMargin(-headerHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // lastTouchY is updated after every move, so deltaY is the change since the
                // previous event.
                int deltaY = y - lastTouchY;
                if (pullDirection == PULL_DOWN_STATE) {
                    Logger.debug(TAG," pull down!parent view move!");
                    // The delta is scaled by 1.5 with integer math before moveHeader applies 0.3,
                    // so 20 px of finger travel becomes 30 and then 9 px of margin.
                    updatePullDown(deltaY* 15 / 10);
                } else if (pullDirection == PULL_UP_STATE) {
                    Logger.debug(TAG,"pull up!parent view move!");
                    updatePullUp(deltaY* 15 / 10);
                }
                lastTouchY = y;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * set pull load more data status
     * @param status
     */
    public void setEnablePullLoadMoreDataStatus(boolean status) {
        // Read by canPull on each gesture; the footer itself is added only if this was true at
        // onFinishInflate.
        this.loadMoreEnabled = status;
    }

    /**
     * set pull to refresh enable
     * @param enablePullTorefresh
     */
    public void setEnablePullTorefresh(boolean enablePullTorefresh) {
        // The header already exists by the time this can be called, so false only stops canPull
        // from accepting downward drags.
        this.pullToRefreshEnabled = enablePullTorefresh;
    }

    /**
     * @param footerHeight the footerHeight to set
     */
    public void setFooterHeight(int footerHeight) {
        // addFooter reads this once for the footer's height, while updatePullUp,
        // startFooterRefresh and the release check read it on each use.
        this.footerHeight = footerHeight;
    }

    /**
     * Ignored when no header exists, as in edit mode.
     */
    public void setHeadTextColor(int color){
        if (headerText!=null){
            headerText.setTextColor(color);
        }
    }

    public void setOnFooterRefreshListener(
            OnFooterRefreshListener footerRefreshListener) {
        this.footerListener = footerRefreshListener;
    }

    public void setOnHeaderRefreshListener(
            OnHeaderRefreshListener headerRefreshListener) {
        this.headerListener = headerRefreshListener;
    }

    /**
     * Applied the next time startHeaderRefresh runs.
     */
    public void setmHeadTextStr(String headTextStr) {
        this.headerTextStr = headTextStr;
    }

    /**
     * Called synchronously from startHeaderRefresh, whether that follows a release or a direct
     * call.
     */
    public interface OnHeaderRefreshListener {
        public void onHeaderRefresh(PullToRefreshView view);
    }
    /**
     * Called from startFooterRefresh; pulls stay blocked until finishFooterRefresh resets
     * footerState.
     */
    public interface OnFooterRefreshListener {
        public void onFooterRefresh(PullToRefreshView view);
    }
}
