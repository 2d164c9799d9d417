/*
 * Shows a form for rating a courier on one delivery and posts the result. newInstance packs the
 * delivery id, courier uid, display data and five StarLabel sets into arguments, and onCreate
 * unpacks them. onCreateView builds and sizes the views, then presets five stars. Each rating
 * change calls showLabels, which picks the StarLabel for that star count and installs a new
 * LabelAdapter; that adapter groups labels into rows of one or two and records checked label ids
 * in the shared selectedLabels list. The submit click validates the input and sends
 * postcommentforcourier through webUtil, and onSuccess then finishes the activity.
 */
package com.valderix.fro.comment;

import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CustomRatingBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

//User评论Courier

public class UserCommentMain extends BaseFragment implements View.OnClickListener,
        WebUtil.ResultListener {
    /**
     * Hosting activity, taken in onCreate. It is used for going back and for opening the comment
     * list.
     */
    private ContentHost container;
    private int deliveryId;
    private int courierUid;
    private String avatarUrl;
    private String userName;
    private String ratingNum;

    /**
     * Label sets for one to five stars, in the order of the list passed to newInstance.
     */
    private ContentData.StarLabel starLabelOne;
    private ContentData.StarLabel starLabelTwo;
    private ContentData.StarLabel starLabelThree;
    private ContentData.StarLabel starLabelFour;
    private ContentData.StarLabel starLabelFive;


    private String tag = UserCommentMain.class.getSimpleName();
    private ImageView avatarImv;
    private TextView nameTv;
    private TextView numberTv, descriptionTv;

    private CustomRatingBar ratingBar;
    private ListView labelListView;
    private EditText opinionEdit;
    private View labelLayout;
    /**
     * Labels with more characters than this count as long, and LabelAdapter gives each one a row
     * of its own.
     */
    private final int maxLabelLength = 12;
    /**
     * Ids of checked labels as strings, in click order. The list is cleared whenever a new
     * LabelAdapter is built, and its ids are joined with commas on submit.
     */
    private ArrayList<String> selectedLabels = new ArrayList<>();
    private View rootView;
    /**
     * Overlay shown while the post is in flight. Its touch listener consumes every touch it
     * receives.
     */
    private View matchUtilView;

    public UserCommentMain() {
        // Required empty public constructor
    }

    /**
     * starLabelList must hold at least five entries: index 0 becomes the one-star set and index 4
     * the five-star set. The argument keys here must match the ones onCreate reads, including the
     * spelling deliveryOderID.
     */
    public static UserCommentMain newInstance(int deliveryId, int uid, String avaUrl, String userName, String ratingNum, ArrayList<ContentData.StarLabel> starLabelList) {
        UserCommentMain fragment = new UserCommentMain();
        Bundle args = new Bundle();
        args.putInt("deliveryOderID", deliveryId);
        args.putInt("courierUID", uid);
        args.putString("avaUrl", avaUrl);
        args.putString("userName", userName);
        args.putString("ratingNum", ratingNum);
        args.putSerializable("starLabelOne", starLabelList.get(0));
        args.putSerializable("starLabelTwo", starLabelList.get(1));
        args.putSerializable("starLabelThree", starLabelList.get(2));
        args.putSerializable("starLabelFour", starLabelList.get(3));
        args.putSerializable("starLabelFive", starLabelList.get(4));
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Count 0 clears the description and hides the labels. Counts 1 to 4 pick their own set, while
     * 5 and any other value fall through to the five-star default. For example, 3 stars shows
     * starLabelThree's description and labels. If the chosen set is null, the method returns and
     * leaves the previous text and labels on screen. A set with no labels hides the label area.
     */
    private void showLabels(int currentNum) {
        Logger.log(tag, "currentNum:" + currentNum);
        ContentData.StarLabel showStarLabel = starLabelFive;
        switch (currentNum) {
            case 0:
                descriptionTv.setText("");
                labelLayout.setVisibility(View.GONE);
                return;

            case 1:
                showStarLabel = starLabelOne;
                break;
            case 2:
                showStarLabel = starLabelTwo;
                break;
            case 3:
                showStarLabel = starLabelThree;
                break;
            case 4:
                showStarLabel = starLabelFour;
                break;
            default:
                break;
        }
        if (showStarLabel == null) return;
        descriptionTv.setText(showStarLabel.iDesc);

        if (showStarLabel.iLabel == null || showStarLabel.iLabel.size() == 0) {
            labelLayout.setVisibility(View.GONE);
            return;
        }
        labelLayout.setVisibility(View.VISIBLE);
        // Building a new adapter clears selectedLabels, so changing the star count drops any
        // labels picked under the old count.
        LabelAdapter labelAdapter = new LabelAdapter(showStarLabel.iLabel);

        labelListView.setAdapter(labelAdapter);

    }

    @Override
    public void onError(String requestActName, int statusCode, int errCode, String aErrMsg) {
        // Hiding the loading view and the overlay lets the user edit the form and submit again
        // after a failed post.
        hideLoading();
        matchUtilView.setVisibility(View.GONE);
        ErrorHandler.showError(statusCode, aErrMsg);
    }

    @Override
    public void onSuccess(String requestActName, String aJSONString) {
        Logger.log(tag, "aJSONString___" + aJSONString);
        // Only the comment post closes the screen. Other action names are logged and ignored.
        if (requestActName.equals("postcommentforcourier")) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Three views send clicks here: back pops the fragment, the rating number opens the
        // comment list, and submit validates the form and posts it.
        switch (v.getId()) {
            case R.id.userComment_main_naviLeftBtn:
                container.popFragment();
                break;

            case R.id.userComment_main_numberView:
                // Opens the courier's comment list with 0 as the first argument and the courier
                // uid, pushed through the host.
                CommentListPage fragment = CommentListPage.newInstance(0, courierUid);
                container.replaceFragment(fragment, true, true, false);

                break;

            case R.id.userComment_main_submitBtn:
                // The keyboard is hidden before validation, so it closes even when a toast rejects
                // the submit.
                CommonUtil.setSoftInputVisible(this.getContext(), false, rootView);

                // The rating is truncated to an int. Zero means no star is chosen, so the submit
                // stops with a toast.
                int rateValue = (int) ratingBar.getRating();
                Logger.log(tag, "rateValue===" + rateValue);

                if (rateValue <= 0) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_comment_rate));
                    return;
                }


                String content = opinionEdit.getText().toString().trim();

                // Joins the selected ids with commas and no trailing separator, e.g. ["3", "7"]
                // gives "3,7". With no selection the result is an empty string.
                StringBuilder stringBuilder = new StringBuilder();
                boolean flag = true;
                for (String id : selectedLabels) {
                    if (flag) {
                        stringBuilder.append(id);
                        flag = false;
                    } else {
                        stringBuilder.append("," + id);
                    }
                }

                // A full-star rating may be submitted without text or labels
                if (!content.isEmpty() || !stringBuilder.toString().trim().isEmpty() ||
                        (rateValue == ratingBar.getStarNum())) {


                    // The overlay goes up before the request so the form cannot be touched while
                    // it runs. onError takes it down again.
                    matchUtilView.setVisibility(View.VISIBLE);
                    showLoading(rootView, R.id.userComment_main_matchUtilView);
                    // All values are sent as strings. labelId is the comma list built above and is
                    // empty when no label is checked, which passes only with text or a full-star
                    // rating.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("deliveryId", deliveryId + "");
                    params.put("uid", courierUid + "");
                    params.put("starRating", rateValue + "");
                    params.put("comment", content);
                    params.put("labelId", stringBuilder.toString().trim());
                    // Sent under the action name postcommentforcourier, the same string that
                    // onSuccess and onDestroyView match on.
                    webUtil.sendRequest("postcommentforcourier", params, null, true, true, this);

                } else {
                    // Reached when the rating is below full stars and both the text and the labels
                    // are empty, e.g. 3 stars with nothing else.
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_comment_newContent));
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ContentHost, or this cast throws ClassCastException.
        if (container == null) container = (ContentHost) getActivity();
        // Without arguments, every field keeps its default value.
        if (getArguments() != null) {
            deliveryId = getArguments().getInt("deliveryOderID");
            courierUid = getArguments().getInt("courierUID");
            avatarUrl = getArguments().getString("avaUrl");
            userName = getArguments().getString("userName");
            ratingNum = getArguments().getString("ratingNum");
            starLabelOne = (ContentData.StarLabel) getArguments().getSerializable("starLabelOne");
            starLabelTwo = (ContentData.StarLabel) getArguments().getSerializable("starLabelTwo");
            starLabelThree = (ContentData.StarLabel) getArguments().getSerializable("starLabelThree");
            starLabelFour = (ContentData.StarLabel) getArguments().getSerializable("starLabelFour");
            starLabelFive = (ContentData.StarLabel) getArguments().getSerializable("starLabelFive");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.user_comment_main, container, false);

        ViewHelper viewHelper = ViewHelper.getInstance();
        Toolbar mainToolBar = (Toolbar) rootView.findViewById(R.id.userComment_main_toolbar);
        viewHelper.setSize(mainToolBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(mainToolBar);
        Button naviBackBtn = (Button) rootView.findViewById(R.id.userComment_main_naviLeftBtn);
        viewHelper.setBackgroundRes(naviBackBtn, R.drawable.ic_back);
        viewHelper.setSize(naviBackBtn, screenWidth, 64, 64);
        viewHelper.setMargins(naviBackBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviBackBtn.setOnClickListener(this);

        TextView orderDetailTv = (TextView) rootView.findViewById(R.id.userComment_main_naviMidTv);
        orderDetailTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        // horizontalMargin is used only as the left and right padding of the opinion field.
        int horizontalMargin = ScreenDimens.scaleWidth(30);
        //头像
        avatarImv = (ImageView) rootView.findViewById(R.id.userComment_main_avaImv);

        viewHelper.setSize(avatarImv, screenWidth, 200, 200);
        viewHelper.setScaledMargins(avatarImv, -1, 30, -1, 20);

        //名字
        View nameSection = rootView.findViewById(R.id.userComment_main_nameView);
        viewHelper.setSize(nameSection, screenWidth, 600, -1);
        nameTv = (TextView) rootView.findViewById(R.id.userComment_main_nameTv);

        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        viewHelper.setScaledMargins(nameTv, -1, -1, 20, -1);

        //数字
        View numberbg = rootView.findViewById(R.id.userComment_main_numberView);
        numberbg.setBackgroundResource(R.drawable.common_white_btn);
        numberbg.setMinimumWidth(ScreenDimens.scaleWidth(100));
        numberbg.setMinimumHeight(ScreenDimens.scaleWidth(48));
        numberbg.setOnClickListener(this);
        numberTv = (TextView) rootView.findViewById(R.id.userComment_main_numberTv);
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        viewHelper.setScaledMargins(numberTv, -1, -1, 5, -1);
        ImageView star = (ImageView) rootView.findViewById(R.id.userComment_main_numberIcon);
        viewHelper.setSize(star, screenWidth, 25, 25);
        viewHelper.setBackgroundRes(star, R.drawable.ic_rating_yes);

        //描述
        descriptionTv = (TextView) rootView.findViewById(R.id.userComment_main_comment_description);
        viewHelper.setScaledMargins(descriptionTv, -1, 20, -1, -1);
        descriptionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        descriptionTv.setMinHeight(ScreenDimens.scaleWidth(38));
        //评星星CustomRatingBar
        ratingBar = (CustomRatingBar) rootView.findViewById(R.id.userComment_main_levelShow);
        viewHelper.setSize(ratingBar, screenWidth, 500, -1);
        viewHelper.setScaledMargins(ratingBar, -1, 10, -1, 40);
        // User rating changes reload the description and the label list for the new count.
        ratingBar.setOnRatingListener(new CustomRatingBar.RatingListener() {
            @Override
            public void onRatingChanged(int count) {
                //评星级 -- 标签加载
                showLabels(count);

            }
        });
        ratingBar.setMinRating(0);

        //标签
        View centerLine = rootView.findViewById(R.id.userComment_main_label_line);
        viewHelper.setSize(centerLine, screenWidth, -1, ScreenDimens.columnCount);

        viewHelper.setScaledMargins(centerLine, -1, -1, -1, 20);
        labelLayout = rootView.findViewById(R.id.userComment_main_label_lyt);

        TextView labelProblemTv = (TextView) rootView.findViewById(R.id.userComment_main_label_where_problem);

        viewHelper.setSize(labelProblemTv, screenWidth, 600, -1);
        labelProblemTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        labelProblemTv.setMinHeight(ScreenDimens.scaleWidth(38));

        TextView labelFiveTv = (TextView) rootView.findViewById(R.id.userComment_main_label_give_five);
        viewHelper.setSize(labelFiveTv, screenWidth, 720, -1);
        viewHelper.setScaledMargins(labelFiveTv, -1, 10, -1, 20);

        labelFiveTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        labelFiveTv.setMinHeight(ScreenDimens.scaleWidth(38));
        //标签ListView
        labelListView = (ListView) rootView.findViewById(R.id.userComment_main_lableListView);
        viewHelper.setSize(labelListView, screenWidth, 600, -1);
        labelListView.setDividerHeight(ScreenDimens.scaleWidth(15));

        //意见描述
        TextView opinionDescriTv = (TextView) rootView.findViewById(R.id.userComment_main_opinionDescriTv);
        viewHelper.setSize(opinionDescriTv, screenWidth, 600, -1);
        viewHelper.setScaledMargins(opinionDescriTv, -1, 40, -1, 5);
        opinionDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        //意见
        opinionEdit = (EditText) rootView.findViewById(R.id.userComment_main_opinionEditTv);
        viewHelper.setSize(opinionEdit, screenWidth, 600, -1);
        opinionEdit.setMinHeight(ScreenDimens.scaleWidth(85));
        opinionEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        opinionEdit.setPadding(horizontalMargin, 0, horizontalMargin, 0);

        //提交
        Button submitBtn = (Button) rootView.findViewById(R.id.userComment_main_submitBtn);
        viewHelper.setSize(submitBtn, screenWidth, 600, 90);
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        viewHelper.setScaledMargins(submitBtn, -1, 60, -1, 30);
        submitBtn.setOnClickListener(this);


        Space bottomSpace = (Space) rootView.findViewById(R.id.userComment_main_bomSpace);
        viewHelper.setSize(bottomSpace, screenWidth, 600, 60);

        matchUtilView = rootView.findViewById(R.id.userComment_main_matchUtilView);
        // Returning true consumes touches on the overlay while a post is pending.
        matchUtilView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.userComment_main_scrollView);
        // ACTION_DOWN on the scroll view hides the soft keyboard. Returning false lets scrolling
        // and child touches proceed normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CommonUtil.setSoftInputVisible(UserCommentMain.this.getContext(), false, rootView);
                }
                return false;
            }
        });


        //数据加载

        (avatarUrl != null && avatarUrl.length() >= 5 ? GlideUtil.loadFragmentCircleUrl(this, avatarUrl)
                : GlideUtil.loadCircleImage(getContext()).load(Integer.valueOf(R.drawable.common_default_ava))).into(avatarImv);

        // The avatar above uses the URL only when it has at least five characters, and the default
        // drawable otherwise. A null or empty name shows name_invalid.
        if (userName == null || userName.isEmpty()) {
            userName = getString(R.string.name_invalid);
        }
        nameTv.setText(userName);


        // ratingNum must be a numeric string, since Float.parseFloat throws on null or other text.
        // Negative scores are shown as 0.0. Locale.CHINA keeps a dot as the decimal separator, so
        // 4.75 displays as 4.8.
        float aRateScore = Float.parseFloat(ratingNum);
        if (aRateScore < 0) {
            aRateScore = 0;
        }

        numberTv.setText(String.format(Locale.CHINA, "%.1f", aRateScore));

        // The minimum rises to 1 after setup, and the bar starts at five stars. showLabels(5) then
        // fills in the five-star description and labels to match.
        ratingBar.setMinRating(1);
        ratingBar.setRating(5.0f);

        showLabels(5);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard tied to rootView and cancels any pending comment post by its action
        // name.
        CommonUtil.setSoftInputVisible(this.getContext(), false, rootView);

        if (webUtil != null) {
            webUtil.cancelRequests("postcommentforcourier");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Turns a flat label list into rows of one or two labels, keyed 0, 1, 2 and so on in
     * labelGroups, so a row's key equals its list position.
     */
    class LabelAdapter extends BaseAdapter {
        public ArrayList<ContentData.CommentLabel> labels;

        /**
         * Clears the previous grouping and the fragment-wide selection first. A null or empty list
         * leaves an adapter with no rows.
         */
        public LabelAdapter(ArrayList<ContentData.CommentLabel> commentLabels) {
            labelGroups.clear();
            selectedLabels.clear();
            labels = new ArrayList<>();
            if (commentLabels == null) return;
            if (commentLabels.size() == 0) {
                return;
            }
            labels.addAll(commentLabels);
            groupLabels();
        }

        private HashMap<Integer, ArrayList<Integer>> labelGroups = new HashMap<>();

        //标签分组
        private void groupLabels() {
            // A label is long when iCLabel exceeds maxLabelLength. A label opens a new row when
            // the previous label was long, when it is long itself, or when the current row already
            // holds two; otherwise it joins the current row. mapIndex advances only when its key
            // is already taken, so the first row is 0. Example with lengths 4, 5, 6, 20, 3: the
            // rows become {0:[0,1], 1:[2], 2:[3], 3:[4]}.
            int mapIndex = 0;
            for (int i = 0; i < labels.size(); i++) {
                //标记是否长标签
                boolean isCellLongLabel = true;

                ContentData.CommentLabel lastLabel = null;
                int index = i - 1;
                if (index >= 0) {
                    lastLabel = labels.get(index);
                }

                // After a long label the current one always opens a new row, and its own isLong is
                // still recorded for the next label.
                if (lastLabel != null && lastLabel.isLong) {
                    //上个item有长标签
                    isCellLongLabel = true;
                    // isLong is written back onto the shared label objects so the next iteration
                    // can read it as lastLabel.
                    labels.get(i).isLong = labels.get(i).iCLabel.length() > maxLabelLength;
                } else {
                    //上个item没有长标签
                    ContentData.CommentLabel label = labels.get(i);
                    int labeLength = label.iCLabel.length();
                    isCellLongLabel = labeLength > maxLabelLength ? true : false;
                    label.isLong = isCellLongLabel;


                    //当前行已满两个时另起一行
                    if (labelGroups != null) {
                        ArrayList<Integer> groups = labelGroups.get(mapIndex);
                        // A full row forces a new one, even for a short label.
                        isCellLongLabel = (groups == null || groups.size() < 2) ? isCellLongLabel : true;
                    }
                }


                if (isCellLongLabel) {
                    if (labelGroups.containsKey(mapIndex)) mapIndex++;


                    // A new row is a fresh list holding only i.
                    ArrayList<Integer> groups = new ArrayList<>();
                    groups.add(i);
                    labelGroups.put(mapIndex, groups);
                } else {
                    // Joins the current row, creating it when this is the first label under
                    // mapIndex.
                    ArrayList<Integer> groups = labelGroups.get(mapIndex);
                    if (groups == null) {
                        groups = new ArrayList<>();
                        labelGroups.put(mapIndex, groups);
                    }
                    groups.add(i);
                }
            }
        }

        @Override
        public int getCount() {
            // Counts rows, not labels.
            return labelGroups == null ? 0 : labelGroups.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns that row's index list, not a label.
            return labelGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LabelViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(UserCommentMain.this.getContext())
                        .inflate(R.layout.user_comment_label_item, parent, false);
                viewHolder = new LabelViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (LabelViewHolder) convertView.getTag();
            }
            // Rows with fewer than two indices hide the right view. Both views carry their label
            // id as a string tag, and their checked state is restored from selectedLabels, so
            // recycled rows show the right selection.
            ArrayList<Integer> indexs = labelGroups.get(position);
            if (indexs == null || indexs.size() < 2) {
                viewHolder.labelRight.setVisibility(View.GONE);
                ContentData.CommentLabel item = labels.get(indexs.get(0));
                viewHolder.labelLeft.setText(item.iCLabel);
                viewHolder.applyChecked(viewHolder.labelLeft, selectedLabels.contains("" + item.iId));
                viewHolder.labelLeft.setTag("" + item.iId);

            } else {
                viewHolder.labelRight.setVisibility(View.VISIBLE);
                ContentData.CommentLabel item = labels.get(indexs.get(0));
                viewHolder.labelLeft.setText(item.iCLabel);
                viewHolder.applyChecked(viewHolder.labelLeft, selectedLabels.contains("" + item.iId));
                viewHolder.labelLeft.setTag("" + item.iId);
                item = labels.get(indexs.get(1));
                viewHolder.labelRight.setText(item.iCLabel);
                viewHolder.applyChecked(viewHolder.labelRight, selectedLabels.contains("" + item.iId));
                viewHolder.labelRight.setTag(item.iId + "");
            }
            return convertView;
        }

        class LabelViewHolder {
            private CheckedTextView labelLeft;
            private CheckedTextView labelRight;

            /**
             * Shared by both label views: it flips the checked state, restyles the view, and adds
             * or removes the tag id in selectedLabels, which submit later joins.
             */
            private View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView tv = (CheckedTextView) v;
                    tv.setChecked(!tv.isChecked());
                    applyChecked(tv, tv.isChecked());

                    String id = (String) v.getTag();
                    if (tv.isChecked()) {
                        // An id is added only when its view turns checked and removed when it
                        // turns unchecked, so each id appears once.
                        selectedLabels.add(id);
                    } else {
                        selectedLabels.remove(id);
                    }
                }
            };

            public LabelViewHolder(View convertView) {
                labelLeft = (CheckedTextView) convertView.findViewById(R.id.userComment_label_itemTv1);
                labelRight = (CheckedTextView) convertView.findViewById(R.id.userComment_label_itemTv2);

                labelLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
                labelRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
                ViewHelper.getInstance().setScaledMargins(labelRight, 30, -1, -1, -1);

                labelLeft.setMinWidth(ScreenDimens.scaleWidth(200));
                labelRight.setMinWidth(ScreenDimens.scaleWidth(200));


                labelLeft.setMinHeight(ScreenDimens.scaleWidth(60));
                labelRight.setMinHeight(ScreenDimens.scaleWidth(60));


                int labelHorizontalPadding = ScreenDimens.scaleWidth(15);
                labelLeft.setPadding(labelHorizontalPadding, 0, labelHorizontalPadding, 0);
                labelRight.setPadding(labelHorizontalPadding, 0, labelHorizontalPadding, 0);

                labelLeft.setOnClickListener(clickListener);
                labelRight.setOnClickListener(clickListener);

            }

            /**
             * Sets the checked flag and the matching look together: a green filled background with
             * white text when checked, and a gray background with light text otherwise.
             */
            void applyChecked(CheckedTextView aTextView, boolean isChecked) {

                if (isChecked) {
                    aTextView.setChecked(true);

                    aTextView.setBackgroundResource(R.drawable.bg_round_rect_green_fill);
                    aTextView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    aTextView.setChecked(false);

                    aTextView.setBackgroundResource(R.drawable.bg_rect_gray);
                    aTextView.setTextColor(getResources().getColor(R.color.colorTextLight));
                }
            }


        }
    }
}
