/*
 * Runs a paged tutorial: a ViewPager shows one image per drawable in pageImages, followed by a
 * finish page where the user must tick a checkbox before continuing. onCreateView finds the pager,
 * arrows and page counter, then onViewCreated builds the pages, so initPages relies on those views
 * being found first. currentIndex is shared by the arrow clicks and the page-change listener, and
 * updateArrows turns it into arrow visibility and an "n/total" label. Continuing from the finish
 * page tells the server through a background service that the tutorial was seen, updates the
 * session and replaces the fragment stack with the home screen.
 */
package com.valderix.fro.applyCourier;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
import com.valderix.fro.helpCenter.GuideItemDetail;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.MyPagerAdapter;

import java.util.ArrayList;

/**
 * 快递员学习页面
 */

public class CourierStudyPage extends BaseFragment implements View.OnClickListener {
    private String TAG = CourierStudyPage.class.getSimpleName();
    private ViewPager viewPager;
    //左箭头
    private ImageView leftArrow;
    //右箭头
    private ImageView rightArrow;
    //指示器
    private TextView indexView;
    /**
     * Seventeen resource ids, one page each, shown in array order; the finish page is appended
     * after them.
     */
    private int[] pageImages = {R.drawable.android1, R.drawable.android2, R.drawable.android3, R.drawable.android4, R.drawable.android5,
            R.drawable.android6, R.drawable.android7, R.drawable.android8, R.drawable.android9, R.drawable.android10, R.drawable.android11, R.drawable.android12,
            R.drawable.android13, R.drawable.android14, R.drawable.android16, R.drawable.android17, R.drawable.android18};
    /**
     * Rebuilt by initPages; null until the first view is created, which onClick checks for.
     */
    private ArrayList<View> pages;
    private MyPagerAdapter pagerAdapter;
    private ContentHost host;

    /**
     * Set from pages.size(), so 17 images plus the finish page give 18.
     */
    private int pageCount;//页面数量
    /**
     * Zero-based index of the shown page, changed by the arrows and kept in step with swipes by
     * pageListener.
     */
    private int currentIndex;

    public static CourierStudyPage newInstance() {
        return new CourierStudyPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(R.layout.courier_root_study_main, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.courier_study_viewPager);
        ViewHelper.getInstance().setScaledSize(viewPager, screenWidth, 644, -1);
        ViewHelper.getInstance().setScaledMargins(viewPager, -1, 10, -1, -1);

        leftArrow = rootView.findViewById(R.id.courier_study_leftArrow);
        ViewHelper.getInstance().setScaledSize(leftArrow, screenWidth, 60, 60);
        ViewHelper.getInstance().setBackgroundRes(leftArrow, R.drawable.ic_arrow_before_black);
        leftArrow.setOnClickListener(this);

        rightArrow = rootView.findViewById(R.id.courier_study_rightArrow);
        ViewHelper.getInstance().setScaledSize(rightArrow, screenWidth, 60, 60);
        ViewHelper.getInstance().setBackgroundRes(rightArrow, R.drawable.ic_arrow_next_black);
        rightArrow.setOnClickListener(this);

        indexView = rootView.findViewById(R.id.courier_study_indexTv);
        indexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeLarge);
        indexView.setMinHeight(ScreenDimens.scaleWidth(80));
        ViewHelper.getInstance().setScaledMargins(indexView, 20, -1, 20, -1);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity must implement ContentHost; the finish button uses it to clear and replace
        // fragments.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
    }

    /**
     * Called from onViewCreated each time the view is made, so the list is cleared and refilled
     * rather than appended to, and a fresh adapter and the listener go to the new ViewPager.
     */
    private void initPages() {
        if (pages == null) {
            pages = new ArrayList<>();
        } else {
            pages.clear();
        }
        for (int res : pageImages) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewHelper.getInstance().setBackgroundImage(imageView, res);
            pages.add(imageView);
        }

        //创建结束页面
        View finishView = createFinishPage();
        pages.add(finishView);

        // Must be set before updateArrows, which uses it for the right arrow and the label.
        pageCount = pages.size();

        pagerAdapter = new MyPagerAdapter();
        pagerAdapter.setPages(pages, true);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);

        // Draws the arrows and label for the starting index right away instead of waiting for a
        // page change.
        updateArrows();
    }

    /**
     * Builds the page appended after the images; its continue button stays disabled until the
     * checkbox is ticked.
     */
    private View createFinishPage() {
        View finishView = LayoutInflater.from(getContext()).inflate(R.layout.courier_root_study_finish, null, false);

        TextView titleTv = (TextView) finishView.findViewById(R.id.courierStudy_finish_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeLarge);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 550, -1);

        View agreenView = finishView.findViewById(R.id.courierStudy_finish_agreenView);
        ViewHelper.getInstance().setScaledSize(agreenView, screenWidth, 550, -1);
        ViewHelper.getInstance().setScaledMargins(agreenView, -1, 50, -1, 50);

        TextView agreenPre = (TextView) finishView.findViewById(R.id.courierStudy_finish_agreenPre);
        agreenPre.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);

        TextView agreenTv = (TextView) finishView.findViewById(R.id.courierStudy_finish_agreenTv);
        agreenTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
        ViewHelper.getInstance().recycleBackground(agreenTv);
        agreenTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //查看服务协议
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                String title = getString(R.string.courier_study_agreen);
                intent.putExtra("contentFragment", GuideItemDetail.class.getName());
                intent.putExtra("argument", GuideItemDetail.newArguments(title, 2));
                startActivity(intent);
            }
        });

        View doChooseView = finishView.findViewById(R.id.courierStudy_finish_doChooseView);
        ViewHelper.getInstance().setScaledSize(doChooseView, screenWidth, 550, -1);

        CheckBox acceptBtn = (CheckBox) finishView.findViewById(R.id.courierStudy_finish_acceptBtn);
        ViewHelper.getInstance().setScaledSize(acceptBtn, screenWidth, 38, 38);

        TextView acceptDescriTv = finishView.findViewById(R.id.courierStudy_finish_acceptDescriTv);
        acceptDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
        ViewHelper.getInstance().setScaledMargins(acceptDescriTv, 32, -1, -1, -1);

        Button goNextBtn = (Button) finishView.findViewById(R.id.courierStudy_finish_goNextBtn);
        ViewHelper.getInstance().setScaledMargins(goNextBtn, -1, 50, -1, -1);
        ViewHelper.getInstance().setScaledSize(goNextBtn, screenWidth, 500, 80);
        goNextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
        goNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //通知服务端已看过教程
                Intent intent = new Intent(ExpressApplication.getInstance().getAppContext(), BackgroundWebIntentService.class);
                intent.putExtra("api", "sendshowtutorial");
                intent.putExtra("tokenReq", true);
                ExpressApplication.getInstance().getAppContext().startService(intent);

                SessionUtil.getInstance().setImageAndTutorial(null, 1);
                //重新初始化页面
                host.popAllFragments();
                ExpressHomeFragment fragment = ExpressHomeFragment.newInstance();
                host.replaceFragment(fragment, false, false, true);
            }
        });

        doChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the checkbox through performClick, firing
                // the listener below.
                acceptBtn.performClick();
            }
        });

        acceptBtn.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                goNextBtn.setEnabled(true);
                goNextBtn.setBackgroundResource(R.drawable.common_green_btn);
                goNextBtn.setTextColor(Color.WHITE);
            } else {
                goNextBtn.setEnabled(false);
                goNextBtn.setBackgroundResource(R.drawable.common_white_btn);
                goNextBtn.setTextColor(Color.parseColor("#AEAEAE"));
            }
        });
        // If the box is already unchecked, setChecked(false) fires no change, so the disabled grey
        // look is applied by hand on the next lines.
        acceptBtn.setChecked(false);
        goNextBtn.setBackgroundResource(R.drawable.common_white_btn);
        goNextBtn.setTextColor(Color.parseColor("#AEAEAE"));
        goNextBtn.setEnabled(false);
        return finishView;
    }

    //更新指示器
    private void updateArrows() {
        // With 18 pages, index 0 hides the left arrow and index 17 hides the right one; INVISIBLE
        // keeps the hidden arrow's space so the label does not shift.
        if (currentIndex > 0) {
            leftArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
        }
        if (currentIndex < pageCount - 1) {
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.INVISIBLE);
        }
        // currentIndex + 1 is added as numbers before the string is joined, since evaluation runs
        // left to right; index 4 gives 5/18.
        indexView.setText(currentIndex + 1 + "/" + pageCount);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so viewPager, the arrows and indexView are already found.
        initPages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.courier_study_leftArrow:
                // Ignores taps before initPages has run.
                if (pages == null) {
                    return;
                }
                // The index is clamped to 0 and the pager moves; the arrows and label update
                // through pageListener when the page actually changes.
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
                viewPager.setCurrentItem(currentIndex);
                break;
            case R.id.courier_study_rightArrow:
                if (pages == null) {
                    return;
                }
                currentIndex++;
                // Clamped to pages.size() - 1, the finish page.
                if (currentIndex >= pages.size()) {
                    currentIndex = pages.size() - 1;
                }
                viewPager.setCurrentItem(currentIndex);
                break;
        }
    }

    /**
     * Created with the fragment, so it already exists when initPages registers it.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            Logger.log(TAG, "position======" + i);
            // Swipes and arrow taps both end here, which keeps currentIndex matched to the shown
            // page.
            currentIndex = i;
            updateArrows();
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
