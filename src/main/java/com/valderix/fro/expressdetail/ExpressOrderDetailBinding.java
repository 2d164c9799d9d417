/*
 * Binds an express order's details to the order detail screen: the status text, user name, star
 * rating, avatar, call button image, new-message line, and the visibility of the confirm, cancel
 * and call buttons. The only variable is the order info, set through setOrderInfo or through
 * setVariable with id 3, which marks bit 0x1; invalidateAll marks 0x2. executeBindings takes and
 * clears those bits under the instance lock. It derives every shown value from the sign status,
 * cancel, unusual and new-message fields, recording each branch outcome in higher bits of a local
 * copy. When either low bit was set, it writes all bound views together. The other views are
 * exposed as public fields and receive no bound values here.
 */
package com.valderix.fro.expressdetail;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.expressUser.bindings.ExpressOrderViews;
import com.valderix.fro.expressUser.orderdetail.OrderMapView;
import com.valderix.fro.widget.AutoMeasureViewPager;

public class ExpressOrderDetailBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Points view ids to slots 9 to 32 of the bindings array for the views that have no binding
     * expressions.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public final Button cancelBtn;

    public final ImageButton appMessageBtn;

    public final ImageButton backMenuBtn;

    public final ConstraintLayout bottomSheet;

    public final CoordinatorLayout rootLayout;

    public final View bottomLine;

    public final Button confirmBtn;

    public final ImageButton callBtn;

    public final TabLayout infoLayout;

    public final AutoMeasureViewPager infoViewPager;

    public final Space infoTabSpace1;

    public final Space infoTabSpace2;

    public final TabItem senderTab;

    public final TabItem receiverTab;

    public final TextView logoTv;

    public final OrderMapView mapView;

    public final ImageButton messageBtn;

    public final Button navigationBtn;

    public final ImageButton optionBtn;

    public final Group optionGroup;

    public final ImageButton phoneBtn;

    public final ImageButton pickBtn;

    public final ImageButton signBtn;

    public final FrameLayout progressLayout;

    public final ProgressBar progressBar;

    public final Space senderFaceSpace;

    public final View optionSeparateLine;

    public final TextView senderNameHintTv;

    public final TextView statusTv;

    public final Toolbar toolbar;

    public final TextView userNameTv;

    public final ImageView avatarIv;

    public final TextView starRatingTv;

    // Views with an id but without bindings, mapped to their index in the bindings array
    static {
        sViewsWithIds.put(R.id.expressOrderDetailToolbar, 9);
        sViewsWithIds.put(R.id.expressOrderBackMenuBtn, 10);
        sViewsWithIds.put(R.id.expressOrderLogoTv, 11);
        sViewsWithIds.put(R.id.expressOrderPickBtn, 12);
        sViewsWithIds.put(R.id.expressOrderSignBtn, 13);
        sViewsWithIds.put(R.id.expressOrderMapView, 14);
        sViewsWithIds.put(R.id.expressOrderProgressLayout, 15);
        sViewsWithIds.put(R.id.expressOrderProgressbar, 16);
        sViewsWithIds.put(R.id.expressOrderBottomSheet, 17);
        sViewsWithIds.put(R.id.senderFaceTvCenter, 18);
        sViewsWithIds.put(R.id.expressOrderOptionSeparateLine, 19);
        sViewsWithIds.put(R.id.expressOrderOptionBtn, 20);
        sViewsWithIds.put(R.id.expressOrderOptionGroup, 21);
        sViewsWithIds.put(R.id.expressOrderSenderNameHintTv, 22);
        sViewsWithIds.put(R.id.infoTabSpace1, 23);
        sViewsWithIds.put(R.id.infoTabSpace2, 24);
        sViewsWithIds.put(R.id.expressOrderInfoLayout, 25);
        sViewsWithIds.put(R.id.expressOrderSenderTab, 26);
        sViewsWithIds.put(R.id.expressOrderReceiverTab, 27);
        sViewsWithIds.put(R.id.expressOrderInfoViewPager, 28);
        sViewsWithIds.put(R.id.expressOrderPhoneBtn, 29);
        sViewsWithIds.put(R.id.expressOrderMessageBtn, 30);
        sViewsWithIds.put(R.id.expressOrderAppMessageBtn, 31);
        sViewsWithIds.put(R.id.expressOrderNavigationBtn, 32);
    }

    public ExpressOrderDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills a 33-slot array. Slots 0 to 8 hold the bound views, whose binding tags are
        // cleared, and the remaining slots are found by id through sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 33, includes, sViewsWithIds);
        this.rootLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.cancelBtn = (android.widget.Button) bindings[3];
        this.cancelBtn.setTag(null);
        this.appMessageBtn = (android.widget.ImageButton) bindings[31];
        this.backMenuBtn = (android.widget.ImageButton) bindings[10];
        this.bottomSheet = (android.support.constraint.ConstraintLayout) bindings[17];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[9];
        this.confirmBtn = (android.widget.Button) bindings[4];
        this.confirmBtn.setTag(null);
        this.infoLayout = (android.support.design.widget.TabLayout) bindings[25];
        this.infoViewPager = (com.valderix.fro.widget.AutoMeasureViewPager) bindings[28];
        this.logoTv = (android.widget.TextView) bindings[11];
        this.mapView = (com.valderix.fro.expressUser.orderdetail.OrderMapView) bindings[14];
        this.messageBtn = (android.widget.ImageButton) bindings[30];
        this.navigationBtn = (android.widget.Button) bindings[32];
        this.bottomLine = (View) bindings[8];
        this.bottomLine.setTag(null);
        this.optionBtn = (android.widget.ImageButton) bindings[20];
        this.optionGroup = (android.support.constraint.Group) bindings[21];
        this.optionSeparateLine = (View) bindings[19];
        this.callBtn = (android.widget.ImageButton) bindings[5];
        this.callBtn.setTag(null);
        this.phoneBtn = (android.widget.ImageButton) bindings[29];
        this.pickBtn = (android.widget.ImageButton) bindings[12];
        this.progressLayout = (android.widget.FrameLayout) bindings[15];
        this.progressBar = (android.widget.ProgressBar) bindings[16];
        this.starRatingTv = (android.widget.TextView) bindings[7];
        this.starRatingTv.setTag(null);
        this.receiverTab = (android.support.design.widget.TabItem) bindings[27];
        this.avatarIv = (android.widget.ImageView) bindings[2];
        this.avatarIv.setTag(null);
        this.senderNameHintTv = (android.widget.TextView) bindings[22];
        this.userNameTv = (android.widget.TextView) bindings[6];
        this.userNameTv.setTag(null);
        this.senderTab = (android.support.design.widget.TabItem) bindings[26];
        this.signBtn = (android.widget.ImageButton) bindings[13];
        this.statusTv = (android.widget.TextView) bindings[1];
        this.statusTv.setTag(null);
        this.infoTabSpace1 = (android.support.v4.widget.Space) bindings[23];
        this.infoTabSpace2 = (android.support.v4.widget.Space) bindings[24];
        this.senderFaceSpace = (android.support.v4.widget.Space) bindings[18];
        setRootTag(root);
        // Replaces the all-ones initial value with bit 0x2, which lies inside mask 0x3, so the
        // first pass writes every bound view.
        invalidateAll();
    }
    /**
     * Bit 0x1 marks a new order info and 0x2 a full invalidation. The higher bits are set only on
     * the local copy inside executeBindings.
     */
    private long dirtyFlags = -1L;
    public void setOrderInfo(ContentData.ExpressOrderInfo OrderInfo) {
        this.orderInfo = OrderInfo;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // Id 3 matches the only id that setVariable accepts.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ContentData.ExpressOrderInfo orderInfo = this.orderInfo;
        // Every bound value depends on the order info, so a single mask, 0x3, guards all
        // derivation and all view writes.
        long orderInfoDirty = dirtyFlags & 0x3L;
        int gone = View.GONE;
        // Starts as null because the null-order branch below does not assign it.
        String starRating = null;
        String userName;
        String avatarUrl;
        String orderImage;
        int newMsgVisibility;
        boolean signStatusIs3;
        boolean signStatusIs5;
        int signStatus;
        boolean signStatusIs2;
        int isCancle;
        if (orderInfoDirty != 0) {
            int isNewMsg;
            // With a null order info, the status is 0 and every flag is 0. All three buttons and
            // the bottom line become GONE, and the texts become null.
            if (orderInfo != null) {
                starRating = orderInfo.iStarRating;
                userName = orderInfo.iUserName;
                isNewMsg = orderInfo.iIsNewMsg;
                isCancle = orderInfo.iIsCancle;
                signStatus = orderInfo.iSignStatus;
                avatarUrl = orderInfo.iAvatarURL;
                orderImage = orderInfo.iOrderImage;
            } else {
                userName = null;
                orderImage = null;
                avatarUrl = null;
                signStatus = 0;
                isNewMsg = 0;
                isCancle = 0;
            }
            boolean hasNewMsg = isNewMsg == 1;
            signStatusIs3 = signStatus == 3;
            signStatusIs2 = signStatus == 2;
            signStatusIs5 = signStatus == 5;
            // The higher flag bits record which branch each condition took
            if (orderInfoDirty != 0) {
                dirtyFlags |= hasNewMsg ? 0x80000L : 0x40000L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= signStatusIs3 ? 0x200L : 0x100L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= signStatusIs2 ? 0x8L : 0x4L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= signStatusIs5 ? 0x20L : 0x10L;
            }
            newMsgVisibility = hasNewMsg ? View.VISIBLE : View.GONE;
        } else {
            starRating = null;
            userName = null;
            avatarUrl = null;
            orderImage = null;
            newMsgVisibility = 0;
            signStatusIs3 = false;
            signStatusIs5 = false;
            signStatus = 0;
            signStatusIs2 = false;
            isCancle = 0;
        }
        // Bit 0x100 means the status is not 3, so at this point the value is true only for status
        // 4; status 3 is merged in further down.
        boolean signStatusIs3Or4 = (dirtyFlags & 0x100L) != 0 && signStatus == 4;
        boolean unusual;
        // Bit 0x20 is set only for status 5, so iIsUnusual is read only then.
        if ((dirtyFlags & 0x20L) != 0) {
            int isUnusual;
            if (orderInfo != null) {
                isUnusual = orderInfo.iIsUnusual;
            } else {
                isUnusual = 0;
            }
            unusual = isUnusual == 1;
        } else {
            unusual = false;
        }
        // Bit 0x8 is set only for status 2, so the cancel flag counts only then.
        boolean cancelled = (dirtyFlags & 0x8L) != 0 && isCancle == 1;
        long buttonsDirty = dirtyFlags & 0x3L;
        int cancelBtnVisibility;
        int confirmBtnVisibility;
        if (buttonsDirty != 0) {
            if (!signStatusIs2) {
                cancelled = false;
            }
            if (!signStatusIs5) {
                unusual = false;
            }
            if (signStatusIs3) {
                signStatusIs3Or4 = true;
            }
            if (buttonsDirty != 0) {
                dirtyFlags |= cancelled ? 0x8000L : 0x4000L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= unusual ? 0x20000L : 0x10000L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= signStatusIs3Or4 ? 0x80L : 0x40L;
            }
            // Traced: status 2 with isCancle 1 shows the confirm button, and status 5 with
            // iIsUnusual 1 shows the cancel button. Any other combination hides both with GONE.
            confirmBtnVisibility = cancelled ? View.VISIBLE : View.GONE;
            cancelBtnVisibility = unusual ? View.VISIBLE : View.GONE;
        } else {
            cancelBtnVisibility = 0;
            confirmBtnVisibility = 0;
            signStatusIs3Or4 = false;
        }
        long statusDirty = dirtyFlags & 0x3L;
        if (statusDirty != 0) {
            // from here on also true for sign status 3 and 4
            if (signStatusIs3Or4) {
                // This widening to statuses 3, 4 and 5 feeds the call button test that follows,
                // not the unusual check above.
                signStatusIs5 = true;
            }
            if (statusDirty != 0) {
                dirtyFlags |= signStatusIs5 ? 0x800L : 0x400L;
            }
        } else {
            signStatusIs5 = false;
        }
        // Bit 0x400 means the status is outside 3 to 5, so at this point the value is true only
        // for status 6.
        boolean signStatusIs6 = (dirtyFlags & 0x400L) != 0 && signStatus == 6;
        long callBtnDirty = dirtyFlags & 0x3L;
        int callBtnVisibility;
        if (callBtnDirty != 0) {
            // shown for sign status 3 to 6
            if (signStatusIs5) {
                signStatusIs6 = true;
            }
            if (callBtnDirty != 0) {
                dirtyFlags |= signStatusIs6 ? 0x2000L : 0x1000L;
            }
            // Traced: status 4 makes signStatusIs3Or4 true, then signStatusIs5 true, then
            // signStatusIs6 true, so the button is VISIBLE. Status 6 is VISIBLE directly. Status 2
            // is GONE.
            callBtnVisibility = signStatusIs6 ? View.VISIBLE : gone;
        } else {
            callBtnVisibility = 0;
        }
        // The placeholder zeros from the else branches never reach the views, because every write
        // sits under the same 0x3 mask.
        if ((dirtyFlags & 0x3L) != 0) {
            this.cancelBtn.setVisibility(cancelBtnVisibility);
            this.confirmBtn.setVisibility(confirmBtnVisibility);
            this.bottomLine.setVisibility(newMsgVisibility);
            this.callBtn.setVisibility(callBtnVisibility);
            // ExpressOrderViews.loadCircleAvatar loads the order image into the call button
            // itself.
            ExpressOrderViews.loadCircleAvatar(this.callBtn, orderImage);
            TextViewBindingAdapter.setText(this.starRatingTv, starRating);
            ExpressOrderViews.loadAvatar(this.avatarIv, avatarUrl);
            TextViewBindingAdapter.setText(this.userNameTv, userName);
            // ExpressOrderViews.applyOrderStatus derives the status view's appearance from the
            // sign status and the cancel flag.
            ExpressOrderViews.applyOrderStatus(this.statusTv, signStatus, isCancle);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
           return dirtyFlags != 0;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigned rather than ORed, because bit 0x2 alone forces every view to be rewritten.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    private ContentData.ExpressOrderInfo orderInfo;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (3 == variableId) {
            // The value must be an ExpressOrderInfo or null for this cast to succeed.
            setOrderInfo((ContentData.ExpressOrderInfo) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so this never requests a rebind.
        return false;
    }
}
