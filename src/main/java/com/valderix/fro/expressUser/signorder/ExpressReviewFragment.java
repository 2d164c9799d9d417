/*
 * Shows a screen where the user gives the sender shown at the top a star rating of 1 to 5 plus an
 * optional comment of up to 150 characters, then submits both to the "couriersignorder" API.
 * newInstance stores the sender details and delivery id as arguments. initViews scales and wires
 * the views, and onActivityCreated later fills in the sender's avatar, name and rating from those
 * arguments. submitReview sends the request through the inherited webUtil, and the answer arrives
 * in onSuccess or onError because the fragment is its own WebUtil.ResultListener. The requesting
 * flag is shared by submitReview and both callbacks, so only one submission is in flight at a
 * time.
 */
package com.valderix.fro.expressUser.signorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.orderdetail.ResultCallback;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CustomRatingBar;

import java.util.HashMap;
import java.util.Locale;

public class ExpressReviewFragment extends BaseFragment implements WebUtil.ResultListener {

    private ContentHost contentHost;
    private View rootView;

    private ImageView avatarImage;
    private TextView senderNameText;
    private TextView senderRatingText;

    private CustomRatingBar ratingBar;

    private EditText commentEdit;
    /**
     * Tracks whether the warning text is collapsed to one line. It always mirrors ratingWarning's
     * single-line state, because the read-more click handler and updateRatingContent each change
     * both together.
     */
    private boolean singleLine = true;
    private View progressLayout;

    private final String tag = "ExpressEvaluationFragment";
    private final String apiName = "couriersignorder";
    /**
     * Set by submitReview and cleared only in onSuccess or onError for this API, so repeated taps
     * on the sign button while a request runs are ignored.
     */
    private boolean requesting = false;

    /**
     * Optional; onSuccess checks it for null before calling it.
     */
    private ResultCallback<Integer> resultCallback;

    /**
     * Scales by ScreenDimens.widthScale and truncates to a whole pixel before widening back to
     * float. For example, a scale of 1.5 with dp 23 gives 34.5, which becomes 34 and then 34.0f.
     */
    private float dpToFloat(int dp) {
        return (int) (ScreenDimens.widthScale * dp);
    }
    /**
     * Same scaling as dpToFloat but returns the truncated int. It is used for padding, bounds and
     * line spacing, where a pixel count is needed.
     */
    private int dpToInt(float dp) {
        return (int) (ScreenDimens.widthScale * dp);
    }

    /**
     * The keys stored here are read back later: sender_avatar, sender_name and sender_rating in
     * onActivityCreated, and delivery_id in submitReview. Build the fragment through this factory
     * so getArguments() is not null when those reads happen.
     */
    public static ExpressReviewFragment newInstance(String avatarUrl, String name, String rate, int deliveryId, String signFilepath) {
        ExpressReviewFragment fragment = new ExpressReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sender_avatar", avatarUrl);
        bundle.putString("sender_name", name);
        bundle.putString("sender_rating", rate);
        bundle.putInt("delivery_id", deliveryId);
        bundle.putString("signature_filepath", signFilepath);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void submitReview() {
        Logger.log(tag, "callSignAPI");
        // Early return while a previous submission is still pending, so a double tap sends only
        // one request.
        if (requesting) {
            return;
        }
        requesting = true;

        // The progress layout is made visible before the request is sent and is hidden again in
        // both onSuccess and onError.
        progressLayout.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.expressReviewProgressLayout);

        final HashMap<String, String> params = new HashMap<>();
        // The rating is cast to int, which drops any fraction: 4.5 becomes "4". Because
        // setMinRating(1) is applied in initViews, the value sent is expected to be at least 1.
        params.put("starRating", String.valueOf((int)ratingBar.getRating()));
        params.put("comment", commentEdit.getText().toString());
        // Relies on the arguments set by newInstance. getInt returns 0 if delivery_id was never
        // stored.
        params.put("deliveryId", String.valueOf(getArguments().getInt("delivery_id")));

        // Results are delivered back to this fragment through onSuccess or onError, keyed by
        // apiName.
        webUtil.sendRequest(apiName, params, null, true, true, this);
    }

    /**
     * Runs from onViewCreated. It finds every view, sizes text, margins and padding relative to
     * screen width, attaches listeners, and sets the initial 5-star state. It must finish before
     * onActivityCreated, which uses the avatarImage and senderNameText fields assigned here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        final Toolbar toolbar = view.findViewById(R.id.expressReviewToolbar);
        final TextView titleText = view.findViewById(R.id.expressReviewTitle);

        final ScrollView scrollView = view.findViewById(R.id.expressReviewScrollView);
        final View contentLayout = view.findViewById(R.id.expressReviewContentLayout);

        avatarImage = view.findViewById(R.id.expressReviewSenderAvatarIv);
        final TextView senderNameHintText = view.findViewById(R.id.expressReviewSenderNameHintTv);
        senderNameText = view.findViewById(R.id.expressReviewSenderNameTv);
        senderRatingText = view.findViewById(R.id.expressReviewSenderRatingTv);

        final TextView ratingDescriptionText = view.findViewById(R.id.expressReviewRatingDescriptionTv);
        ratingBar = view.findViewById(R.id.expressReviewRatingBar);

        final View separatorLine = view.findViewById(R.id.expressReviewSeparateLine);

        final TextView ratingTitleText = view.findViewById(R.id.expressReviewRatingTitleTv);
        final TextView ratingContentText = view.findViewById(R.id.expressReviewRatingContentTv);

        final TextView ratingWarning = view.findViewById(R.id.expressReviewRatingWarning);
        final ImageButton ratingReadMoreBtn = view.findViewById(R.id.expressReviewReadMoreBtn);

        final TextView supplementaryText = view.findViewById(R.id.expressReviewSupplementaryTv);
        commentEdit = view.findViewById(R.id.expressReviewSupplementaryEditTv);
        final TextView maxTextView = view.findViewById(R.id.expressReviewMaxTextTv);

        final Button signButton = view.findViewById(R.id.expressReviewSignBtn);
        final Space bomSpace = view.findViewById(R.id.expressReviewBomSpace);

        progressLayout = view.findViewById(R.id.expressReviewProgressLayout);

        // Set text size
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        senderNameHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        senderNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        senderRatingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ratingDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        ratingTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToFloat( 34));
        ratingContentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToFloat( 23));
        // setLineSpacing adds dpToInt(10) extra pixels between lines and keeps the multiplier at
        // 1.
        ratingContentText.setLineSpacing(dpToInt(10), 1);
        ratingWarning.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToFloat( 23));
        ratingWarning.setLineSpacing(dpToInt(10), 1);

        supplementaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToFloat( 26));
        commentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        maxTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToFloat( 20));

        signButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        // Set size
        ViewHelper.getInstance().setScaledSize(avatarImage, screenWidth, 160, 160);
        ViewHelper.getInstance().setScaledSize(ratingBar, screenWidth, 500, -1);
        ViewHelper.getInstance().setScaledSize(separatorLine, screenWidth, 720, 1);

        ViewHelper.getInstance().setScaledSize(ratingReadMoreBtn, screenWidth, 50, 50);
        ViewHelper.getInstance().setScaledSize(commentEdit, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledSize(signButton, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledSize(bomSpace, screenWidth, -1, 80);

        // Set margins
        ViewHelper.getInstance().setScaledMargins(avatarImage, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(senderNameHintText, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(senderRatingText, 20, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(ratingDescriptionText, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(ratingBar, 0, 10, 0, 0);
        ViewHelper.getInstance().setScaledMargins(separatorLine, 0, 20, 0, 0);

        ViewHelper.getInstance().setScaledMargins(ratingTitleText, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(ratingContentText, 60, 20, 60, 0);
        ViewHelper.getInstance().setScaledMargins(ratingWarning, 60, 15, 60, 0);

        ViewHelper.getInstance().setScaledMargins(supplementaryText, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(commentEdit, 0, 15, 0, 0);
        ViewHelper.getInstance().setScaledMargins(maxTextView, 0, 0, 10, 5);

        ViewHelper.getInstance().setScaledMargins(signButton, 0, 50, 0, 0);

        // Set padding
        ratingReadMoreBtn.setPadding(dpToInt(10), dpToInt(10), dpToInt(10), dpToInt(10));
        senderRatingText.setPadding(dpToInt(16), dpToInt(4), dpToInt(16), dpToInt(4));
        senderNameText.setMaxWidth(dpToInt(300));

        ViewStyles.applyAppBarStyle(toolbar);

        // Get drawable from res
        final Drawable dIcRatingYes = DrawableUtils.getDrawableFromResources(getResources(), R.drawable.ic_rating_yes);
        // setCompoundDrawables uses the drawable's own bounds, so the bounds must be set first or
        // the icon would draw with empty bounds.
        dIcRatingYes.setBounds(0, 0, dpToInt( 32), dpToInt( 32));
        senderRatingText.setCompoundDrawablePadding(dpToInt(10));
        senderRatingText.setCompoundDrawables(null, null, dIcRatingYes, null);

        final Drawable dIcTriangleUp = DrawableUtils.getDrawableFromResources(getResources(), R.drawable.ic_triangle_up);
        final Drawable dIcTriangleDown = DrawableUtils.getDrawableFromResources(getResources(), R.drawable.ic_triangle_down);
        // Both triangles get the same size so the read-more button keeps its footprint when the
        // icon is swapped.
        dIcTriangleUp.setBounds(0, 0, dpToInt( 30), dpToInt( 30));
        dIcTriangleDown.setBounds(0, 0, dpToInt( 30), dpToInt( 30));

        // Padding, leaving room for the counter below the text
        commentEdit.setPadding(dpToInt(20), dpToInt(20), dpToInt(20), dpToInt(20) + maxTextView.getLineHeight());

        // Events
        signButton.setOnClickListener(v -> submitReview());

        // Toggles the warning between one line and full text. The icon switches to the up-triangle
        // when expanded and back to the down-triangle when collapsed.
        ratingReadMoreBtn.setOnClickListener(v -> {
            if (singleLine) {
                ratingWarning.setSingleLine(false);
                ratingReadMoreBtn.setImageDrawable(dIcTriangleUp);
                singleLine = false;
            } else {
                ratingWarning.setSingleLine(true);
                ratingReadMoreBtn.setImageDrawable(dIcTriangleDown);
                singleLine = true;
            }
        });

        // Passes every touch to the rating bar itself, then returns false so normal handling
        // continues.
        ratingBar.setOnTouchListener((View v, MotionEvent event) -> {
            v.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the enclosing ScrollView from taking over a drag that starts on the
                    // stars, so horizontal swipes change the rating instead of scrolling.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false lets the event continue to any other handling on the view.
            return false;
        });
        // The listener receives this fragment and the views it needs, so it can call
        // updateRatingContent whenever the star count changes.
        ratingBar.setOnRatingListener(new ReviewRatingListener(this, ratingDescriptionText, ratingTitleText, ratingContentText, ratingWarning, ratingReadMoreBtn, dIcTriangleDown));

        // Any touch on the content area hides the soft keyboard. Returning true consumes the
        // touch.
        contentLayout.setOnTouchListener((v, event) -> {
            CommonUtil.setSoftInputVisible(getContext(), false, supplementaryText);
            return true;
        });

        // Initialize
        ratingBar.setMinRating(1);
        // The default of 5 stars is paired with the 5-star texts set directly below, matching what
        // updateRatingContent shows for a count of 5.
        ratingBar.setRating(5.0f);
        ratingDescriptionText.setText(R.string.expressReview5StarDescription);
        ratingTitleText.setText(R.string.expressReview5StarTitle);
        ratingContentText.setText(R.string.expressReview5StarContent);
        ratingWarning.setVisibility(View.GONE);
        ratingReadMoreBtn.setVisibility(View.GONE);

        // Set edittext restriction
        final int MAX_LENGTH = 150;
        // Caps the comment at MAX_LENGTH UTF-16 chars and keeps the counter text up to date.
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.log(tag,
                        String.format(
                                Locale.CHINA,
                                "before: \n\t%s\n\tstart: %d\n\tcount: %d\n\tafter: %d",
                                s, start, count, after
                        )
                );
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.log(tag,
                        String.format(
                                Locale.CHINA,
                                "on: \n\t%s\n\tstart: %d\n\tbefore: %d\n\tcount: %d",
                                s, start, before, count
                        )
                );
            }
            @Override public void afterTextChanged(Editable s) {
                // Anything longer is truncated to its first 150 chars. For example, pasting text
                // that brings the total to 170 keeps chars 0 to 149 and drops the last 20.
                if (s.length() > MAX_LENGTH) {
                    Logger.log(tag, "Delete: " + s.length());
                    char[] chars = new char[MAX_LENGTH];
                    s.getChars(0, MAX_LENGTH, chars, 0);
                    // Clearing and appending edits the Editable again, which re-enters
                    // afterTextChanged. On that pass the length is exactly 150, so only the
                    // counter update runs and the recursion stops.
                    s.clear();
                    s.append(String.valueOf(chars));
                }
                // Shows the current length against the limit, for example "37/150".
                maxTextView.setText(String.format(Locale.CHINA, "%d/%d", s.length(), MAX_LENGTH));
            }
        });

        // Initial counter text; afterTextChanged has not run yet because no text has been entered.
        maxTextView.setText(String.format(Locale.CHINA, "0/%d", MAX_LENGTH));

        // Consumes the back key while the rating bar has focus. Every other key returns false and
        // is passed on.
        ratingBar.setOnKeyListener((v, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // Initial focus goes to the rating bar. onActivityCreated later moves focus to the sender
        // name.
        ratingBar.requestFocus();

        Logger.log(tag, "Current Activity " + getActivity().getClass().getSimpleName());
    }

    /**
     * Returns this so the setter can be chained after newInstance.
     */
    public ExpressReviewFragment setResultCallback(ResultCallback<Integer> callback){
        resultCallback = callback;
        return this;
    }

    /**
     * Update the content (title, description, triangle up and triangle down) according to star count
     * @param ratingDescriptionText Description text view
     * @param ratingTitleText Title text view
     * @param ratingContentText Content text view
     * @param ratingWarning Warning text view
     * @param ratingReadMoreBtn Read more (triangle) button
     * @param dIcTriangleDown Triangle down drawable
     * @param count Star count
     */
    final void updateRatingContent(TextView ratingDescriptionText, TextView ratingTitleText, TextView ratingContentText, TextView ratingWarning, ImageButton ratingReadMoreBtn, Drawable dIcTriangleDown, int count) {
        // Counts 1 to 4 show the warning and read-more button, 5 hides them, and any other value
        // clears all three texts.
        switch (count) {
            case 1:
                ratingDescriptionText.setText(R.string.expressReview1StarDescription);
                ratingTitleText.setText(R.string.expressReview1StarTitle);
                ratingContentText.setText(R.string.expressReview1StarContent);
                ratingWarning.setVisibility(View.VISIBLE);
                ratingReadMoreBtn.setVisibility(View.VISIBLE);
                ratingWarning.setSingleLine(true);
                ratingReadMoreBtn.setImageDrawable(dIcTriangleDown);
                // Each low-star case collapses the warning and resets the toggle state, so the
                // next read-more tap always expands it.
                singleLine = true;
                break;
            case 2:
                ratingDescriptionText.setText(R.string.expressReview2StarDescription);
                ratingTitleText.setText(R.string.expressReview2StarTitle);
                ratingContentText.setText(R.string.expressReview2StarContent);
                ratingWarning.setVisibility(View.VISIBLE);
                ratingReadMoreBtn.setVisibility(View.VISIBLE);
                ratingWarning.setSingleLine(true);
                ratingReadMoreBtn.setImageDrawable(dIcTriangleDown);
                singleLine = true;
                break;
            case 3:
                ratingDescriptionText.setText(R.string.expressReview3StarDescription);
                ratingTitleText.setText(R.string.expressReview3StarTitle);
                ratingContentText.setText(R.string.expressReview3StarContent);
                ratingWarning.setVisibility(View.VISIBLE);
                ratingReadMoreBtn.setVisibility(View.VISIBLE);
                ratingWarning.setSingleLine(true);
                ratingReadMoreBtn.setImageDrawable(dIcTriangleDown);
                singleLine = true;
                break;
            case 4:
                ratingDescriptionText.setText(R.string.expressReview4StarDescription);
                ratingTitleText.setText(R.string.expressReview4StarTitle);
                ratingContentText.setText(R.string.expressReview4StarContent);
                ratingWarning.setVisibility(View.VISIBLE);
                ratingReadMoreBtn.setVisibility(View.VISIBLE);
                ratingWarning.setSingleLine(true);
                ratingReadMoreBtn.setImageDrawable(dIcTriangleDown);
                singleLine = true;
                break;
            // Unlike cases 1 to 4, this case does not reset singleLine. Any change back to 1 to 4
            // resets it before the button becomes visible again.
            case 5:
                ratingDescriptionText.setText(R.string.expressReview5StarDescription);
                ratingTitleText.setText(R.string.expressReview5StarTitle);
                ratingContentText.setText(R.string.expressReview5StarContent);
                ratingWarning.setVisibility(View.GONE);
                ratingReadMoreBtn.setVisibility(View.GONE);
                break;
            // Reached for 0 or any out-of-range count. The texts are cleared and the warning area
            // is hidden.
            default:
                ratingDescriptionText.setText(null);
                ratingTitleText.setText(null);
                ratingContentText.setText(null);
                ratingWarning.setVisibility(View.GONE);
                ratingReadMoreBtn.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onError(String name, int errorCode, int subCode, String errorMsg) {
        // Only errors for this fragment's API are handled. Clearing requesting and hiding the
        // progress view lets the user tap sign again.
        if (name.equals(apiName)) {
            requesting = false;

            hideLoading();
            progressLayout.setVisibility(View.GONE);

            ErrorHandler.showError(errorCode, errorMsg);
        }
    }

    @Override
    public boolean isLoginRequired() {
        // Shows a toast every time it is queried and always returns true.
        ViewHelper.getInstance().showToastRes(R.string.expressReviewWarningToast);
        return true;
    }

    @Override
    public void onSuccess(String name, String json) {
        Logger.log(tag, '\t' + name + ": " + json);

        if (name.equals(apiName)) {
            requesting = false;
            if(resultCallback != null) {
                // Reports the fixed value 5 to the caller, whatever star count was sent.
                resultCallback.onResult(5);
            }
            hideLoading();
            progressLayout.setVisibility(View.GONE);
            // Swaps this screen for ExpressPostageFragment built from the raw response JSON, then
            // confirms success with a toast.
            contentHost.replaceFragment(ExpressPostageFragment.newInstanceByJson(json), false, true, false);
            ViewHelper.getInstance().showToastRes(R.string.expressReviewSignSuccess);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement ContentHost; otherwise this cast throws
        // ClassCastException. onSuccess uses contentHost to change screens.
        contentHost = (ContentHost) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.express_fragment_review, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests for this API by name when the fragment is destroyed.
        webUtil.cancelRequests(apiName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs here, once the inflated rootView exists, so all view fields are assigned
        // before onActivityCreated reads them.
        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set details
        GlideUtil.loadFragmentCircleUrl(this, getArguments().getString("sender_avatar")).into(avatarImage);
        senderNameText.setText(getArguments().getString("sender_name"));
        // Takes focus away from the rating bar, which requested it in initViews.
        senderNameText.requestFocus();
        senderRatingText.setText(getArguments().getString("sender_rating"));
    }
}
