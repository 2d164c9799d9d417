/*
 * Shows a screen of help questions, each expandable to its answer, for the topic picked by the
 * integer passed in the fragment arguments. onCreate reads the title and topic code, and
 * onCreateView builds the toolbar and list before calling loadQuestions. That method either fills
 * the shared helpItems list from string resources or sends a web request whose JSON reply
 * onSuccess parses into the same list. Every successful load ends in refreshList, which installs a
 * fresh GuideAdapter reading helpItems and picks an expand policy from the item count.
 */
package com.valderix.fro.helpCenter;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ContentData.HelpDetailInfo;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own back-button click handler and as the result listener for the question requests
 * it sends through webUtil.
 */
public class GuideItemDetail extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    private String TAG = GuideItemDetail.class.getSimpleName();
    private ContentHost host;

    private View rootView;

    private String naviTitle;
    /**
     * Topic code: 1 and 3 load questions from the server and 2 uses a single built-in entry; any
     * other value loads nothing.
     */
    private int indexCode;
    /**
     * Backing list for GuideAdapter, where each element is one group (the question) with one child
     * (the answer); every load clears it before refilling.
     */
    private ArrayList<HelpDetailInfo> helpItems = new ArrayList<>();

    private ExpandableListView listView;
    private boolean progressShown;

    /**
     * Builds the arguments bundle that onCreate reads back, so the keys here must match the ones
     * used there.
     */
    public static Bundle newArguments(String naviTitle, int indexCode) {
        Bundle bundle = new Bundle();
        bundle.putString("naviTitle", naviTitle);
        bundle.putInt("indexCode", indexCode);
        return bundle;
    }

    /**
     * The remote branches only show the loading view and start the request, and the list is filled
     * later in onSuccess; the local branch fills the list and refreshes at once.
     */
    private void loadQuestions() {
        if (indexCode == 1) {
            if (!progressShown) {
                showLoading(rootView, R.id.helpItem_detail_rootView);
            }
            HashMap<String, String> params = new HashMap<>();
            webUtil.sendRequest("getuserquestion", params, null, true, true, this);
        } else if (indexCode == 2) {
            helpItems.clear();
            // The qualified creation syntax is required because HelpDetailInfo is an inner class
            // of ContentData and needs an enclosing instance.
            HelpDetailInfo item0 = ContentData.create().new HelpDetailInfo();
            item0.iQuestion = getString(R.string.helpCourier_item1_title0);
            item0.iAnswer = getString(R.string.helpCourier_item1_content0);
            helpItems.add(item0);

            refreshList();
        } else if (indexCode == 3) {
            if (!progressShown) {
                showLoading(rootView, R.id.helpItem_detail_rootView);
            }
            HashMap<String, String> params = new HashMap<>();
            webUtil.sendRequest("getcourierquestion", params, null, true, true, this);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments indexCode stays 0, so no branch in loadQuestions matches and
        // the list never gets an adapter.
        if (getArguments() != null) {
            naviTitle = getArguments().getString("naviTitle");

            indexCode = getArguments().getInt("indexCode");
        }

        // The cast throws ClassCastException if the hosting activity does not implement
        // ContentHost; the host is used to pop this fragment on back.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.help_item_detail, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.helpItem_detail_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button button = (Button) rootView.findViewById(R.id.helpItem_detail_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(button, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(button, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(button, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        button.setOnClickListener(this);

        TextView naviName = (TextView) rootView.findViewById(R.id.helpItem_detail_naviMidTv);
        naviName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        listView = (ExpandableListView) rootView.findViewById(R.id.helpItem_detail_expandListView);
        ViewHelper.getInstance().setScaledSize(listView, screenWidth, ScreenDimens.designHeight, -1);

        naviName.setText(naviTitle);

        // Must come after the listView lookup above, because topic 2 calls refreshList
        // synchronously and that sets the adapter on listView.
        loadQuestions();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.helpItem_detail_naviLeftBtn:
                host.popFragment();
                break;
        }
    }

    @Override
    public void onError(String serviceNames, int subCode, int requestId, String message) {
        // The loading view is hidden on any failure so it does not stay on screen; every sub-code
        // except -1111111 is then reported through ErrorHandler.
        hideLoading();
        if (subCode != -1111111) {
            ErrorHandler.showError(subCode, message);
        }
    }

    @Override
    public void onSuccess(String aServiceName, String aJSONString) {
        Logger.log(TAG, "aJSONString =====" + aJSONString);
        Gson gson = new Gson();

        // Replies for other services are ignored, and both question services are parsed with Gson
        // into the same ResultData.getHelpResult shape.
        if (aServiceName.equalsIgnoreCase("getuserquestion") || aServiceName.equalsIgnoreCase("getcourierquestion")) {
            ResultData.getHelpResult result = gson.fromJson(aJSONString, ResultData.getHelpResult.class);

            helpItems.clear();

            // A null or empty question array leaves helpItems empty, so refreshList installs an
            // adapter with zero groups and the previous items disappear.
            if (result.iQuestionArray != null && result.iQuestionArray.size() > 0) {
                helpItems.addAll(result.iQuestionArray);
            }

            refreshList();
        }

    }

    /**
     * Also hides the loading view, so the local path and the successful remote path both clear it
     * here.
     */
    private void refreshList() {
        hideLoading();
        Logger.log(TAG, "title size()===" + helpItems.size());

        // A new adapter is built on each refresh instead of notifying an existing one; it reads
        // helpItems directly, so the list must not change without another refresh.
        GuideAdapter adapter = new GuideAdapter();
        listView.setAdapter(adapter);

        int count = adapter.getGroupCount();
        // Short lists are shown fully open and fixed, while longer lists start collapsed and act
        // as an accordion. For example, 3 questions are all expanded and group taps do nothing,
        // but with 5 questions all start closed and opening the fourth collapses the others.
        if (count <= 3) {
            for (int i = 0; i < count; i++) {
                listView.expandGroup(i);//关键步骤,初始化时,将ExpandableListView以展开的方式呈现
            }
            listView.setOnGroupClickListener(groupClickListener);
        } else {
            listView.setOnGroupExpandListener(groupExpandListener);
        }
    }

    // Keeps only one group expanded at a time
    private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            // Reads the count from the adapter currently on the list, so it follows the most
            // recent refresh.
            int count = listView.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < count; i++) {
                if (i != groupPosition) {
                    listView.collapseGroup(i);
                }
            }
        }
    };

    // Consumes group clicks so the expanded groups cannot be collapsed
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
            return true;
        }
    };


    /**
     * Presents helpItems with the question as the group row and the answer as its single child
     * row; both rows use the platform simple_list_item_1 layout.
     */
    class GuideAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            if (helpItems == null) {
                return 0;
            }
            return helpItems.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return helpItems.get(groupPosition).iQuestion;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return helpItems.get(groupPosition).iAnswer;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Since each group has exactly one child, childPosition is 0 and the child id equals
            // the group position; the ids are declared not stable.
            return groupPosition + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            QuestionHolder holder;
            // The holder is stored in the view tag so a recycled row reuses its TextView and
            // styling instead of looking them up again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
                holder = new QuestionHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (QuestionHolder) convertView.getTag();
            }

            holder.questionText.setText(helpItems.get(groupPosition).iQuestion);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            AnswerHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
                holder = new AnswerHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AnswerHolder) convertView.getTag();
            }

            // Answers may carry the two characters backslash and n instead of a real line break;
            // replacing them makes text received as Step 1, backslash, n, Step 2 show on two
            // lines.
            holder.answerText.setText(helpItems.get(groupPosition).iAnswer.replace("\\n", "\n"));

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        class QuestionHolder {
            TextView questionText;

            public QuestionHolder(View view) {
                questionText = (TextView) view.findViewById(android.R.id.text1);
                questionText.setTextColor(Color.parseColor("#3a0606"));

                // Question text size is scaled by ViewHelper from a base of 31, while answers use
                // the precomputed ScreenDimens.dp30.
                questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.getInstance().scaleDimen(31));
            }
        }

        class AnswerHolder {
            TextView answerText;

            public AnswerHolder(View view) {
                answerText = (TextView) view.findViewById(android.R.id.text1);
                answerText.setTextColor(Color.parseColor("#3F3F3F"));
                answerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

            }
        }
    }


}
