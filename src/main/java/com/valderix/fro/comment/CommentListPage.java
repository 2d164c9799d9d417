/*
 * Shows the profile header and a paged comment list for either a courier (page type 0) or a
 * regular user (page type 1), identified by the user id passed to newInstance. onViewCreated
 * builds the header views and then calls requestProfile on the first showing, or bindProfile if
 * data is already loaded. The profile response carries the profile and the first page of comments
 * and replaces the list. Pulling up the footer calls requestComments with the stored lastId
 * cursor, which appends. A static frame counter drives a looping slide animation in the header;
 * onPause stops it and onResume restarts it.
 */
package com.valderix.fro.comment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.PullToRefreshView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 评论列表页面 可以用于展示骑手和普通用户的评论列表
 *
 */

public class CommentListPage extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    /**
     * Class name used only as the log tag; onSuccess has a parameter with the same name, so it
     * refers to this field as this.tag.
     */
    private final String tag = CommentListPage.class.getName();
    private ContentHost activity;
    private View rootView, headView;
    //0为骑手，1为普通用户
    private int pageType;
    private int userId;
    /**
     * Paging cursor sent as the lastId parameter; it is zero until the first response arrives,
     * then overwritten by the iLastId of every successful response.
     */
    private int lastId;//多次请求情况下的上个请求最后一条评论的ID
    /**
     * Set once the profile response has been handled; it tells onResume and onViewCreated whether
     * data exists, and gates footer loading.
     */
    private boolean infoLoaded;
    private ContentData.CourierItem profile;
    private PullToRefreshView refreshView;
    private ListView listView;
    private CommentListAdapter adapter;
    private ArrayList<ContentData.CommentItem> commentItems;
    private ImageView emptyImv, avatarImv;
    private View matchUtilView, animView;
    private TextView nameTv, ratingTv, yearValueTv, orderNumValueTv, mileageValueTv, commentNumValueTv;
    //用于实现图片帧动画
    private static int pageCounter = 0;
    private TranslateAnimation slideInAnim, slideOutAnim;

    /**
     * Stores the page type under "pageShow" and the id under "userID"; onCreate reads these same
     * keys back, so they must stay in step.
     */
    public static CommentListPage newInstance(int pageType,int userId){
        CommentListPage fragment = new CommentListPage();
        Bundle bundle = new Bundle();
        bundle.putInt("pageShow",pageType);
        bundle.putInt("userID",userId);
        fragment.setArguments(bundle);
        return fragment;
    }
    //用于实现个人主页背景中人物的帧动画
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Advances the frame cyclically 0→1→2→3→0, then updateAnimFrame starts the next
            // animation. Each end therefore starts the next frame and the loop runs until the
            // listeners are removed.
            pageCounter = (pageCounter >= 3) ? 0 : (pageCounter + 1);
            updateAnimFrame();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    //屏幕上个人信息背景的帧动画
    private void updateAnimFrame() {
        // Even frames slide the figure in from the left and odd frames slide it back out, each
        // with its own background drawable, so four ends make one full cycle.
        switch (pageCounter) {
            case 0:
                animView.setBackgroundResource(R.drawable.profile_anim_1);
                animView.startAnimation(slideInAnim);
                break;
            case 1:
                animView.setBackgroundResource(R.drawable.profile_anim_2);
                animView.startAnimation(slideOutAnim);
                break;
            case 2:
                animView.setBackgroundResource(R.drawable.profile_anim_3);
                animView.startAnimation(slideInAnim);
                break;
            case 3:
                animView.setBackgroundResource(R.drawable.profile_anim_4);
                animView.startAnimation(slideOutAnim);
                break;
        }
    }
    //重置动画
    private void resetAnimation(){
        // Listeners are detached before clearing so that no end callback can advance the counter
        // and restart the loop while paused; onResume attaches them again.
        if(animView!=null){
            slideInAnim.setAnimationListener(null);
            slideOutAnim.setAnimationListener(null);
            animView.clearAnimation();
        }
        // Resetting to 0 means the loop always restarts from the first frame after a pause.
        pageCounter = 0;
    }

    /**
     * Shows the touch-blocking overlay and a loading indicator until onSuccess or onError hides
     * them. The endpoint and its id parameter name depend on pageType: "uid" for users,
     * "courierUID" for couriers.
     */
    private void requestProfile(){
        matchUtilView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.commonList_main_matchUtilView);
        HashMap<String, String> tParams = new HashMap<>();
        if(pageType==1){
            tParams.put("uid", userId + "");
            webUtil.sendRequest("getuserinformation", tParams, null, true, true, this);
        }else {
            tParams.put("courierUID", userId + "");
            webUtil.sendRequest("getcourierinfo", tParams, null, true, true, this);
        }
    }

    /**
     * Fetches the next page after lastId. The request tag chosen here is what onSuccess uses to
     * append instead of replace; note the courier key is "courierUid" here, unlike "courierUID" in
     * requestProfile.
     */
    private void requestComments(){
        HashMap<String, String> tParams = new HashMap<>();
        tParams.put("lastId", lastId+"");
        if(pageType==1){
            tParams.put("uid", userId + "");
            webUtil.sendRequest("getusercomment", tParams, null, true, true, this);
        }else {
            tParams.put("courierUid",userId + "");
            webUtil.sendRequest("getcouriercomment", tParams, null, true, true, this);
        }
    }

    /**
     * Fills the header from profile and rebinds the list. An avatar URL shorter than 5 characters,
     * or null, falls back to the default avatar drawable.
     */
    private void bindProfile(){
        (profile.iAvatarURL != null && profile.iAvatarURL.length() >= 5
                ? GlideUtil.loadFragmentCircleUrl(CommentListPage.this, profile.iAvatarURL)
                : GlideUtil.loadFragmentCircle(CommentListPage.this)
                        .load(Integer.valueOf(R.drawable.common_default_ava)))
                .into(avatarImv);
        boolean isInvalid = (profile.iName==null)||(profile.iName.isEmpty());
        nameTv.setText(isInvalid?getString(R.string.name_invalid):profile.iName);
        // The rating arrives as a string and is shown with one decimal, e.g. "4.67" becomes "4.7".
        ratingTv.setText(String.format(Locale.CHINA,"%.1f",Float.parseFloat(profile.iStarRating)));
        // Age, order count and mileage exist only on the courier header; for users those views are
        // hidden in onViewCreated and left unset here.
        if(pageType==0){
            String ageStr = getString(R.string.commentList_user_year,profile.iAge);
            yearValueTv.setText(ageStr);

            orderNumValueTv.setText(profile.iCountDelivery+"");
            // Builds the distance followed by the unit in parentheses, e.g. 123 and unit text "km"
            // give "123(km)".
            String mileage = profile.iCountDistance + "(" + getString(R.string.commentList_mileage_unit)+")";
            mileageValueTv.setText(mileage);
        }
        commentNumValueTv.setText(profile.iCountComment+"");

        // The empty-state image shows only when the first page returned no comments.
        if(commentItems.size()==0){
            emptyImv.setVisibility(View.VISIBLE);
        }else{
            emptyImv.setVisibility(View.GONE);
        }
        adapter = new CommentListAdapter(getContext(), commentItems);
        listView.setAdapter(adapter);
        // Binding the profile is what first starts the header animation loop.
        updateAnimFrame();
    }

    /**
     * Clears the overlay, loader and footer state so the page is usable again; infoLoaded stays
     * false, so footer loading remains disabled after a failed profile request.
     */
    @Override
    public void onError(String tag, int errorCode, int failureCode, String failureMessage) {
        matchUtilView.setVisibility(View.GONE);
        hideLoading();
        refreshView.finishFooterRefresh();
        ErrorHandler.showError(errorCode,failureMessage);
    }

    @Override
    public void onSuccess(String tag, String data) {
        // The tag parameter names the request endpoint; it decides below whether the response
        // replaces or extends the list.
        Logger.log(this.tag,"JSON:" + data);
        matchUtilView.setVisibility(View.GONE);
        hideLoading();
        refreshView.finishFooterRefresh();
        Gson gson = new Gson();
        // A profile response includes the first comment page, so the list is cleared and refilled
        // rather than appended, and the profile object is taken from the courier or user field by
        // pageType.
        if(tag.equals("getcourierinfo")|| tag.equals("getuserinformation")) {
            ResultData.getCommentList data3 = gson.fromJson(data, ResultData.getCommentList.class);
            infoLoaded = true;
            commentItems.clear();
            if (data3.iCommentList != null && data3.iCommentList.size() > 0) {
                commentItems.addAll(data3.iCommentList);
            }
            if(pageType==0){
                profile = data3.iCourierInfo;
            }else {
                profile = data3.iUserInfo;
            }
            lastId = data3.iLastId;
            bindProfile();
        }else if(tag.equalsIgnoreCase("getusercomment")|| tag.equalsIgnoreCase("getcouriercomment")){
            ResultData.getCommentList data3 = gson.fromJson(data, ResultData.getCommentList.class);
            lastId = data3.iLastId;
            if (data3.iCommentList != null && data3.iCommentList.size() > 0) {
                commentItems.addAll(data3.iCommentList);
            }
            // The adapter is normally already set by onViewCreated or bindProfile; this branch
            // only creates one if none exists.
            if(adapter==null){
                adapter = new CommentListAdapter(getContext(), commentItems);
                listView.setAdapter(adapter);
            }else {
                adapter.setItems(data3.iCommentList, false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar back button is handled; it pops this fragment through the host
        // activity.
        switch(v.getId()){
            case R.id.commonList_main_leftImv:
                activity.popFragment();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            // The host is cast to ContentHost so onClick can call popFragment; the cast fails if
            // the fragment is attached to any other activity type.
            activity = (ContentHost) getActivity();
        }
        if(getArguments()!=null) {
            pageType = getArguments().getInt("pageShow");
            userId = getArguments().getInt("userID");
        }
        // Created once per fragment instance, so loaded comments survive a view rebuild and can be
        // rebound without a new request.
        commentItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.comment_list_page, container, false);
        // Inflated without a parent because it is attached later as the list header by
        // addHeaderView.
        headView = inflater.inflate(R.layout.comment_list_head, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the webUtil from BaseFragment to write its cache for the two profile request tags
        // when the page is destroyed.
        webUtil.writeCache("getcourierinfo", "getuserinformation");
    }

    @Override
    public void onPause() {
        super.onPause();
        //停止帧动画
        resetAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners removed in onPause are restored here. If data is not yet loaded, the loop is
        // left for bindProfile to start.
        slideInAnim.setAnimationListener(animationListener);
        slideOutAnim.setAnimationListener(animationListener);
        if(infoLoaded) {
            updateAnimFrame();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.commonList_main_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);
        //返回按钮
        ImageView leftImv = (ImageView) rootView.findViewById(R.id.commonList_main_leftImv);
        ViewHelper.getInstance().setScaledSize(leftImv, screenWidth, 64, 64);
        ViewHelper.getInstance().setBackgroundRes(leftImv, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledPadding(leftImv, ScreenDimens.scaledMargin, -1, -1, -1);
        leftImv.setOnClickListener(this);
        TextView middleTv = (TextView) rootView.findViewById(R.id.commonList_main_middleTv);
        middleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledSize(middleTv, screenWidth, -1, ScreenDimens.itemHeight);

        //头部顶端背景图
        View topBgView = headView.findViewById(R.id.commonList_main_topBgView);
        ViewHelper.getInstance().setScaledSize(topBgView, screenWidth, -1, 314);
        ViewHelper.getInstance().setBackgroundImage(topBgView, R.drawable.profile_top_bg);
        //用于实现动画的view
        animView = headView.findViewById(R.id.commonList_main_animView);
        int containerWidth = ScreenDimens.scaleWidth(177);
        ViewHelper.getInstance().setScaledSize(animView, screenWidth, 177, -1);
        // Both animations move the figure horizontally across the full screen over 3 seconds: in
        // from just left of the edge (minus the scaled 177 width) to the right edge, and out the
        // reverse way.
        slideInAnim = new TranslateAnimation(-containerWidth, screenWidth, 0, 0);
        slideInAnim.setDuration(3000);
        slideInAnim.setAnimationListener(animationListener);
        slideOutAnim = new TranslateAnimation(screenWidth, -containerWidth, 0, 0);
        slideOutAnim.setDuration(3000);
        slideOutAnim.setAnimationListener(animationListener);
        //头像
        avatarImv = (ImageView) headView.findViewById(R.id.commonList_main_avaShowImv);
        ViewHelper.getInstance().setScaledSize(avatarImv, screenWidth, 140, 140);
        ViewHelper.getInstance().setScaledMargins(avatarImv, -1, 200, -1, -1);
        //名字
        nameTv = (TextView) headView.findViewById(R.id.commonList_main_nameTv);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(nameTv, screenWidth, 550, -1);
        nameTv.setMinHeight(ScreenDimens.scaleWidth(50));
        //评分区域
        View ratingView = headView.findViewById(R.id.commonList_main_ratingView);
        ViewHelper.getInstance().setScaledSize(ratingView, screenWidth, -1, 60);
        //评分
        ratingTv = (TextView) headView.findViewById(R.id.commonList_main_ratingTv);
        ViewHelper.getInstance().setScaledMargins(ratingTv, -1, -1, 10, -1);
        ratingTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
        //评分星星
        ImageView ratingIcon = (ImageView) headView.findViewById(R.id.commonList_main_ratingIcon);
        ViewHelper.getInstance().setScaledSize(ratingIcon, screenWidth, 30, 30);
        ViewHelper.getInstance().setBackgroundRes(ratingIcon, R.drawable.ic_rating_yes);
        //年龄view，仅在骑手页面显示
        View yearView = headView.findViewById(R.id.commonList_main_yearView);
        yearValueTv = (TextView) headView.findViewById(R.id.commonList_main_yearValueTv);
        yearValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        //分割线
        View sectionLine1 = headView.findViewById(R.id.commonList_main_sectionLine1);
        ViewHelper.getInstance().setScaledSize(sectionLine1, screenWidth, -1, 1);
        ViewHelper.getInstance().setScaledMargins(sectionLine1,-1,-1,-1,10);

        //显示骑手数据的布局
        View tileView = headView.findViewById(R.id.commonList_courier_tileView);
        //订单总量
        View oderNumView = headView.findViewById(R.id.commonList_courier_oderNumView);
        //总里程数
        View mileageView = headView.findViewById(R.id.commonList_courier_mileageView);
        //评论总量（骑手和普通用户各一个）
        View commentNumView = headView.findViewById(R.id.commonList_courier_commentNumView);
        View userCommentNumView = headView.findViewById(R.id.commonList_user_commentNumView);
        ViewHelper.getInstance().setScaledSize(userCommentNumView, screenWidth, 658, -1);
        //分割线
        View sectionLine2 = headView.findViewById(R.id.commonList_main_sectionLine2);
        ViewHelper.getInstance().setScaledSize(sectionLine2, screenWidth, -1, 1);
        ViewHelper.getInstance().setScaledMargins(sectionLine2,-1,10,-1,0);


        //下拉列表
        refreshView = (PullToRefreshView) rootView.findViewById(R.id.commonList_main_refreshView);
        // Pull-down refresh is off; only the footer pull that loads more comments is used.
        refreshView.setEnablePullTorefresh(false);
        refreshView.setEnablePullLoadMoreDataStatus(true);
        refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Ignored until the profile has loaded. More pages are requested only while fewer
                // comments are held than the profile's total, e.g. 20 held of 35 requests another
                // page after a 500 ms delay, while 35 of 35 shows the no-more toast.
                if(infoLoaded&&profile!=null) {
                    if (commentItems.size() < profile.iCountComment) {
                        refreshView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestComments();
                            }
                        }, 500);
                    } else {
                        ViewHelper.getInstance().showToast(getString(R.string.pull_refresh_no_more));
                        refreshView.finishFooterRefresh();
                    }
                }
            }
        });
        //主列表
        listView = (ListView) rootView.findViewById(R.id.commonList_main_showListView);
        // Added before setAdapter below, since ListView on older Android versions requires header
        // views to be added before the adapter is set.
        listView.addHeaderView(headView);
        //空用户评论时的imv
        emptyImv = (ImageView)rootView.findViewById(R.id.commonList_main_empty);
        ViewHelper.getInstance().setBackgroundImage(emptyImv, R.drawable.common_empty_imv);
        ViewHelper.getInstance().setScaledSize(emptyImv, screenWidth, 282, 338);
        //数据未加载完成时不能被点击的视图
        matchUtilView = rootView.findViewById(R.id.commonList_main_matchUtilView);
        matchUtilView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch, so while the overlay is visible nothing
                // beneath it can be tapped.
                return true;
            }
        });

        //区分普通列表和骑手列表显示
        TextView commentNumValueTv;
        // The local commentNumValueTv picks whichever of the courier or user comment-count views
        // is visible; it is stored in the field afterwards so bindProfile writes to the right one.
        if(pageType==0){
            middleTv.setText(getString(R.string.commentList_courier));
            yearValueTv.setVisibility(View.VISIBLE);
            oderNumView.setVisibility(View.VISIBLE);
            mileageView.setVisibility(View.VISIBLE);
            commentNumView.setVisibility(View.VISIBLE);
            userCommentNumView.setVisibility(View.GONE);

            ViewHelper.getInstance().setScaledSize(yearView, screenWidth, 550, 80);
            tileView.setMinimumHeight(ScreenDimens.scaleWidth(68));
            //订单总量描述文字
            TextView oderNumDescriTv = (TextView) headView.findViewById(R.id.commonList_courier_oderNumDescriTv);
            oderNumDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
            //订单总量值显示
            orderNumValueTv = (TextView) headView.findViewById(R.id.commonList_courier_oderNumValueTv);
            orderNumValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
            //总里程描述文字
            TextView mileageDescriTv = (TextView) headView.findViewById(R.id.commonList_courier_mileageDescriTv);
            mileageDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
            //总里程值显示
            mileageValueTv = (TextView) headView.findViewById(R.id.commonList_courier_mileageValueTv);
            mileageValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
            //总评论数描述文字
            TextView commentNumDescriTv = (TextView) headView.findViewById(R.id.commonList_courier_commentNumDescriTv);
            commentNumDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
            //总评论数值显示
            commentNumValueTv = (TextView) headView.findViewById(R.id.commonList_courier_commentNumValueTv);
            commentNumValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        }else {
            middleTv.setText(getString(R.string.commentList_user));
            yearValueTv.setVisibility(View.GONE);
            oderNumView.setVisibility(View.GONE);
            mileageView.setVisibility(View.GONE);
            commentNumView.setVisibility(View.GONE);
            userCommentNumView.setVisibility(View.VISIBLE);
            tileView.setMinimumHeight(ScreenDimens.scaleWidth(68));
            //总评论数描述文字
            TextView commentNumDescriTv = (TextView) headView.findViewById(R.id.commonList_user_commentNumDescriTv);
            commentNumDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
            commentNumDescriTv.setText(getString(R.string.commentList_courier_total)+": ");
            //总评论数值显示
            commentNumValueTv = (TextView) headView.findViewById(R.id.commonList_user_commentNumValueTv);
            commentNumValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        }
        // Publishes the chosen count view to the field used by bindProfile.
        this.commentNumValueTv = commentNumValueTv;
        adapter = new CommentListAdapter(getContext(), commentItems);
        listView.setAdapter(adapter);

        //调整空白符图位置
        headView.post(() -> {
            // Posted so the header has been laid out and getHeight returns its real size. The
            // status bar height is read from the system dimension, with 75 used when none is
            // found.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : -1;
            Logger.log(tag,"statusBarHeight==:"+statusBarHeight);
            int topHeight = ScreenDimens.scaleWidth(338 + ScreenDimens.itemHeight);//emptyImv上方占用的高度
            int value = statusBarHeight>0?statusBarHeight:75;//显示空白图的区域起点
            // Centers the empty image vertically in the space left under the header. For example,
            // a screen height of 1920 minus a top height of 500, a status bar of 75 and a header
            // of 800 gives (1920-500-75-800)/2 = 272 as bottom padding.
            int emptyImvY = (screenHeight-topHeight-value-headView.getHeight())/2;
            ViewHelper.getInstance().setScaledPadding(emptyImv,-1,-1,-1,emptyImvY);
        });

        // When the view is rebuilt for an instance that already has data, such as on return from
        // the back stack, the stored profile and comments are bound again without a new request.
        if (infoLoaded) {
            bindProfile();
        } else {
            requestProfile();
        }
    }
}
