package com.valderix.fro.user.homePage;

import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * Bottom sheet behaviour of UserOrderView. It can be hidden, collapsed to peekHeight or expanded
 * to expandedHeight, which is the height the sheet is measured with. State values are those of
 * BottomSheetBehavior. Hidden keeps the sheet's top (hiddenHeight, or else the peek height) in
 * view, so that the sheet can still be seen, tapped and dragged.
 */
public class UserOrderBehavior extends BottomSheetBehavior<View> {

    public interface BehaviorCallback {
        /**
         * isFromUser is true while the sheet follows the user's finger and false while it
         * settles.
         */
        void onSlide(View view, float slideOffset, boolean isFromUser);

        void onStateChanged(View view, int state);
    }

    private int expandedHeight = -1;
    private int hiddenHeight = -1;
    private BehaviorCallback behaviorCallback;

    public UserOrderBehavior() {
        super();
        setHideable(true);
        setBottomSheetCallback(new BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (behaviorCallback != null) {
                    behaviorCallback.onStateChanged(bottomSheet, newState);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (behaviorCallback != null) {
                    behaviorCallback.onSlide(bottomSheet, slideOffset, getState() == STATE_DRAGGING);
                }
            }
        });
    }

    /**
     * Returns the behaviour attached to the view, installing a new one when the view has none of
     * this type yet. The view must be a direct child of a CoordinatorLayout.
     */
    public static UserOrderBehavior from(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) params;
        if (!(layoutParams.getBehavior() instanceof UserOrderBehavior)) {
            layoutParams.setBehavior(new UserOrderBehavior());
        }
        return (UserOrderBehavior) layoutParams.getBehavior();
    }

    /**
     * A negative height (the default) keeps the height the layout gives the sheet.
     */
    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    /**
     * The part of the sheet that stays in view when hidden; a negative height (the default) keeps
     * the peek height, so that hidden and collapsed stand at the same place.
     */
    public void setHiddenHeight(int hiddenHeight) {
        this.hiddenHeight = hiddenHeight;
    }

    public void setBehaviorCallback(BehaviorCallback callback) {
        this.behaviorCallback = callback;
    }

    /**
     * BottomSheetBehavior hides a sheet at its parent's height (its field parentHeight, read when
     * hiding, settling and dragging); that height is lowered by the hidden height after each
     * layout.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);
        int shown = hiddenHeight < 0 ? getPeekHeight() : hiddenHeight;
        try {
            Field parentHeight = BottomSheetBehavior.class.getDeclaredField("parentHeight");
            parentHeight.setAccessible(true);
            parentHeight.setInt(this, parent.getHeight() - shown);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (getState() == STATE_HIDDEN) {
            ViewCompat.offsetTopAndBottom(child, -shown);
        }
        return handled;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
                                  int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (expandedHeight < 0) {
            return false;
        }
        // The width follows the layout params as usual; the height is always expandedHeight.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        int widthSpec = ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec, parent.getPaddingLeft()
                + parent.getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        child.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(expandedHeight, View.MeasureSpec.EXACTLY));
        return true;
    }
}
