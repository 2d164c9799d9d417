/*
 * Forwards each rating change from a CustomRatingBar to the review fragment's updateRatingContent,
 * together with the four labels, the face button and the selected drawable fixed at construction.
 */
package com.valderix.fro.expressUser.signorder;

import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valderix.fro.widget.CustomRatingBar;

final class ReviewRatingListener implements CustomRatingBar.RatingListener {
    private final ExpressReviewFragment reviewFragment;
    private final TextView labelOne;
    private final TextView labelTwo;
    private final TextView labelThree;
    private final TextView labelFour;
    private final ImageButton faceButton;
    private final Drawable selectedDrawable;

    ReviewRatingListener(ExpressReviewFragment reviewFragment, TextView labelOne, TextView labelTwo, TextView labelThree, TextView labelFour, ImageButton faceButton, Drawable selectedDrawable) {
        this.reviewFragment = reviewFragment;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.faceButton = faceButton;
        this.selectedDrawable = selectedDrawable;
    }

    @Override
    public void onRatingChanged(int count) {
        // The count is passed through unchanged; this listener keeps no state beyond the
        // references it was built with.
        reviewFragment.updateRatingContent(labelOne, labelTwo, labelThree, labelFour, faceButton, selectedDrawable, count);
    }
}
