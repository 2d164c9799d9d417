/*
 * Binds one accepted express order to a list row, showing its type badge, addresses, distance,
 * time, postage, status and tomorrow marker, showing a selection background when selectable, and
 * opening the order detail when the row is clicked. Each of the three setters stores its value,
 * sets its own dirty bit under the instance lock and requests a rebind, and invalidateAll sets a
 * fourth bit. executeBindings takes and clears those bits. It then derives values only for the
 * parts whose bits are set, records the branch each condition took in higher bits of a local copy,
 * and writes the views under the same masks. The click callback reads the listener and order
 * fields at the moment of the click.
 */
package com.valderix.fro.expressdetail;

import android.content.res.Resources;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.expressUser.bindings.ExpressOrderViews;
import com.valderix.fro.expressUser.homePage.AcceptedOrderAdapter;
import com.valderix.fro.expressUser.util.DecimalUtils;

/**
 * Implements the generated click listener interface so that clicks on the root layout reach
 * _internalCallbackOnClick with callback id 1.
 */
public class ExpressAcceptedOrderItemBinding extends ViewDataBinding implements OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Holds ids of views that have no binding expressions, pointing to slots 13 to 17 of the
     * bindings array; the static block fills it once for all instances.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * Made visible when the order has a new message or a new cancellation, and INVISIBLE
     * otherwise, so it keeps its layout space.
     */
    public final View bottomLine;

    /**
     * VISIBLE only while selectable is true, and GONE otherwise.
     */
    public final View selectionBg;

    public final ConstraintLayout rootLayout;

    public final Space bomSpace;

    public final TextView itemTypeTv;

    public final TextView distanceHintTv;

    public final ImageView goIv;

    public final TextView postageUnitTv;

    public final TextView receiverAddrTv;

    public final TextView distanceTv;

    public final TextView postageHintTv;

    public final TextView senderAddrTv;

    public final TextView postageTv;

    public final TextView timeHintTv;

    public final TextView timeTv;

    public final TextView tomorrowTv;

    public final TextView typeTv;

    public final TextView statusTv;

    // Views with an id but without bindings, mapped to their index in the bindings array
    static {
        sViewsWithIds.put(R.id.acceptedPostageHintTv, 13);
        sViewsWithIds.put(R.id.acceptedPostageUnitTv, 14);
        sViewsWithIds.put(R.id.acceptedDistanceHintTv, 15);
        sViewsWithIds.put(R.id.acceptedGoIv, 16);
        sViewsWithIds.put(R.id.acceptedBomSpace, 17);
    }

    public ExpressAcceptedOrderItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fills an 18-slot array, so the slot numbers in sViewsWithIds and the casts below must
        // match the layout. Views in slots 0 to 12 carry binding expressions and have their
        // binding tag cleared; the views looked up by id keep their tags.
        final Object[] bindings = mapBindings(bindingComponent, root, 18, includes, sViewsWithIds);
        this.selectionBg = (View) bindings[12];
        this.selectionBg.setTag(null);
        this.bomSpace = (android.support.v4.widget.Space) bindings[17];
        this.receiverAddrTv = (android.widget.TextView) bindings[6];
        this.receiverAddrTv.setTag(null);
        this.distanceHintTv = (android.widget.TextView) bindings[15];
        this.distanceTv = (android.widget.TextView) bindings[7];
        this.distanceTv.setTag(null);
        this.goIv = (android.widget.ImageView) bindings[16];
        this.rootLayout = (android.support.constraint.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.bottomLine = (View) bindings[11];
        this.bottomLine.setTag(null);
        this.itemTypeTv = (android.widget.TextView) bindings[3];
        this.itemTypeTv.setTag(null);
        this.statusTv = (android.widget.TextView) bindings[4];
        this.statusTv.setTag(null);
        this.typeTv = (android.widget.TextView) bindings[2];
        this.typeTv.setTag(null);
        this.timeHintTv = (android.widget.TextView) bindings[10];
        this.timeHintTv.setTag(null);
        this.tomorrowTv = (android.widget.TextView) bindings[9];
        this.tomorrowTv.setTag(null);
        this.timeTv = (android.widget.TextView) bindings[8];
        this.timeTv.setTag(null);
        this.postageHintTv = (android.widget.TextView) bindings[13];
        this.postageTv = (android.widget.TextView) bindings[1];
        this.postageTv.setTag(null);
        this.postageUnitTv = (android.widget.TextView) bindings[14];
        this.senderAddrTv = (android.widget.TextView) bindings[5];
        this.senderAddrTv.setTag(null);
        // Links the root view to this binding object.
        setRootTag(root);
        // Must be assigned before invalidateAll, because the first binding pass, driven by bit
        // 0x8, attaches this listener to the root layout.
        this.mCallback1 = new OnClickListener(this, 1);
        // Replaces the all-ones initial flag value with bit 0x8 alone. That bit is inside the
        // masks 0x9 and 0xa and is tested on its own, so the first pass binds the selection, every
        // order view and the click listener.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigned rather than ORed, because bit 0x8 by itself already selects every update
            // that executeBindings makes.
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
           // Stays true from any setter or invalidateAll call until executeBindings zeroes the
           // field.
           return dirtyFlags != 0;
        }
    }
    /**
     * Bit 0x1 is selectable, 0x2 the order, 0x4 the listener and 0x8 a full invalidation. The
     * higher bits exist only in the local copy inside executeBindings.
     */
    private long dirtyFlags = -1L;
    /**
     * Id 2 matches the branch for this variable in setVariable.
     */
    public void setAcceptedOrder(ContentData.ExpressAcceptedOrder AcceptedOrder) {
        this.acceptedOrder = AcceptedOrder;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Bit 0x4 is never tested in executeBindings. Clicks read the listener field directly, so
     * replacing it changes no view.
     */
    public void setListener(AcceptedOrderAdapter.AcceptedOrderViewHolder Listener) {
        this.listener = Listener;
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    public void setSelectable(boolean Selectable) {
        this.selectable = Selectable;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Snapshotting and clearing under the lock means a setter that runs during binding
            // sets its bit for the next pass instead of having it lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean selectable = this.selectable;
        ContentData.ExpressAcceptedOrder acceptedOrder = this.acceptedOrder;
        AcceptedOrderAdapter.AcceptedOrderViewHolder listener = this.listener;
        // Mask 0x9 is the selectable bit or a full invalidation.
        long selectableDirty = dirtyFlags & 0x9L;
        int selectionBgVisibility;
        if (selectableDirty != 0) {
            // The higher flag bits record which branch each condition took
            if (selectableDirty != 0) {
                dirtyFlags |= selectable ? 0x20000L : 0x10000L;
            }
            if (!selectable) {
                selectionBgVisibility = View.GONE;
            } else {
                selectionBgVisibility = View.VISIBLE;
            }
        } else {
            // This placeholder never reaches the view, because the visibility is written only when
            // the same 0x9 mask is set.
            selectionBgVisibility = 0;
        }
        // Mask 0xa is the order bit or a full invalidation. Every order-derived view is rewritten
        // together whenever either bit is set.
        long orderDirty = dirtyFlags & 0xaL;
        String distanceText;
        String itemType;
        String receiverAddress;
        String typeText;
        Drawable typeBackground;
        String senderAddress;
        String time;
        int isCancle;
        boolean hasNewMsg;
        int signStatus;
        boolean signStatusIs6;
        int timeHint;
        int tomorrowVisibility;
        if (orderDirty != 0) {
            String senderHouse;
            Float distance;
            String receiverHouse;
            String receiverAddr;
            String senderAddr;
            int isNewMsg;
            int isReserve;
            boolean tomorrow;
            // With a null order, the strings are null, the numbers 0 and tomorrow false. The row
            // then shows the real-time text with a green badge, hides the tomorrow marker and
            // shows no postage.
            if (acceptedOrder != null) {
                receiverAddr = acceptedOrder.iReceiverAddr;
                isReserve = acceptedOrder.iIsReserve;
                distance = acceptedOrder.iDistance;
                signStatus = acceptedOrder.iSignStatus;
                tomorrow = acceptedOrder.isTomorrow();
                isNewMsg = acceptedOrder.iIsNewMsg;
                receiverHouse = acceptedOrder.iReceiverHouse;
                senderAddr = acceptedOrder.iSenderAddr;
                time = acceptedOrder.getTime();
                senderHouse = acceptedOrder.iSenderHouse;
                itemType = acceptedOrder.iItemType;
                isCancle = acceptedOrder.iIsCancle;
                timeHint = acceptedOrder.getTimeHint();
            } else {
                senderHouse = null;
                itemType = null;
                distance = null;
                receiverHouse = null;
                receiverAddr = null;
                senderAddr = null;
                time = null;
                signStatus = 0;
                isNewMsg = 0;
                isReserve = 0;
                tomorrow = false;
                isCancle = 0;
                timeHint = 0;
            }
            if (orderDirty != 0) {
                dirtyFlags |= tomorrow ? 0x800L : 0x400L;
            }
            boolean reserve = isReserve == 1;
            // Appends the kilometer string resource to the distance's string form; for example,
            // 3.5 gives "3.5" followed by that resource text.
            distanceText = distance + this.distanceTv.getResources().getString(R.string.kilometer);
            signStatusIs6 = signStatus == 6;
            tomorrowVisibility = tomorrow ? View.VISIBLE : View.GONE;
            hasNewMsg = isNewMsg == 1;
            // Each address is the street part followed directly by the house part, with nothing
            // inserted between them.
            receiverAddress = receiverAddr + receiverHouse;
            senderAddress = senderAddr + senderHouse;
            if ((dirtyFlags & 0xaL) != 0) {
                if (reserve) {
                    // A reserved order sets one bit for the text choice and one for the background
                    // choice.
                    dirtyFlags = dirtyFlags | 0x80L | 0x2000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x40L | 0x1000L;
                }
            }
            if ((dirtyFlags & 0xaL) != 0) {
                dirtyFlags |= signStatusIs6 ? 0x200L : 0x100L;
            }
            if ((dirtyFlags & 0xaL) != 0) {
                dirtyFlags |= hasNewMsg ? 0x8000L : 0x4000L;
            }
            Resources resources;
            int typeTextRes;
            // iIsReserve equal to 1 selects the reserve text and the orange fill; any other value
            // selects the real-time text and the green fill.
            if (reserve) {
                resources = this.typeTv.getResources();
                typeTextRes = R.string.orderReserve;
            } else {
                resources = this.typeTv.getResources();
                typeTextRes = R.string.orderRealTime;
            }
            typeText = resources.getString(typeTextRes);
            TextView backgroundView;
            int typeBackgroundRes;
            if (reserve) {
                backgroundView = this.typeTv;
                typeBackgroundRes = R.drawable.bg_round_rect_orange_fill;
            } else {
                backgroundView = this.typeTv;
                typeBackgroundRes = R.drawable.bg_round_rect_green_fill;
            }
            typeBackground = getDrawableFromResource(backgroundView, typeBackgroundRes);
        } else {
            distanceText = null;
            itemType = null;
            receiverAddress = null;
            typeText = null;
            typeBackground = null;
            senderAddress = null;
            time = null;
            isCancle = 0;
            timeHint = 0;
            hasNewMsg = false;
            signStatus = 0;
            tomorrowVisibility = 0;
            signStatusIs6 = false;
        }
        boolean hasNewCancle;
        // Bit 0x4000 is set only when there is no new message, so iIsNewCancle is read only in
        // that case; a new message alone already shows the bottom line.
        if ((dirtyFlags & 0x4000L) != 0) {
            int isNewCancle;
            if (acceptedOrder != null) {
                isNewCancle = acceptedOrder.iIsNewCancle;
            } else {
                isNewCancle = 0;
            }
            hasNewCancle = isNewCancle == 1;
        } else {
            hasNewCancle = false;
        }
        String postage;
        // Mask 0x300 covers both outcomes of the sign-status-6 test, so iPostage is read whenever
        // the order part was bound and the order is non-null.
        if ((dirtyFlags & 0x300L) != 0 && acceptedOrder != null) {
            postage = acceptedOrder.iPostage;
        } else {
            postage = null;
        }
        // Bit 0x200 is set only for sign status 6. In that case DecimalUtils.addToPlainString
        // combines the postage with iRefusedMoney; for any other status this value stays null and
        // is not shown.
        String refusedPostage = (dirtyFlags & 0x200L) != 0
                ? DecimalUtils.addToPlainString(postage, acceptedOrder != null ? acceptedOrder.iRefusedMoney : null)
                : null;
        long postageDirty = dirtyFlags & 0xaL;
        String postageText;
        int bottomLineVisibility;
        if (postageDirty != 0) {
            // For example, sign status 6 shows the combined refused amount, while sign status 2
            // shows iPostage as it is.
            postageText = signStatusIs6 ? refusedPostage : postage;
            // from here on also true when there is a new message
            if (hasNewMsg) {
                hasNewCancle = true;
            }
            if (postageDirty != 0) {
                dirtyFlags |= hasNewCancle ? 0x20L : 0x10L;
            }
            // Traced: isNewMsg 1 gives VISIBLE; isNewMsg 0 with isNewCancle 1 gives VISIBLE; both
            // 0 give INVISIBLE.
            bottomLineVisibility = hasNewCancle ? View.VISIBLE : View.INVISIBLE;
        } else {
            postageText = null;
            bottomLineVisibility = 0;
        }
        if ((dirtyFlags & 0x9L) != 0) {
            this.selectionBg.setVisibility(selectionBgVisibility);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            TextViewBindingAdapter.setText(this.receiverAddrTv, receiverAddress);
            TextViewBindingAdapter.setText(this.distanceTv, distanceText);
            this.bottomLine.setVisibility(bottomLineVisibility);
            TextViewBindingAdapter.setText(this.itemTypeTv, itemType);
            // ExpressOrderViews.applyCourierStatus derives the status view's appearance from the
            // sign status and the cancel flag.
            ExpressOrderViews.applyCourierStatus(this.statusTv, signStatus, isCancle);
            ViewBindingAdapter.setBackground(this.typeTv, typeBackground);
            TextViewBindingAdapter.setText(this.typeTv, typeText);
            // The int overload of setText treats timeHint as a string resource id.
            this.timeHintTv.setText(timeHint);
            this.tomorrowTv.setVisibility(tomorrowVisibility);
            TextViewBindingAdapter.setText(this.timeTv, time);
            TextViewBindingAdapter.setText(this.postageTv, postageText);
            TextViewBindingAdapter.setText(this.senderAddrTv, senderAddress);
        }
        // The callback object never changes, so it is attached only on a full invalidation.
        if ((dirtyFlags & 0x8L) != 0) {
            this.rootLayout.setOnClickListener(mCallback1);
        }
    }
    // callbacks
    private final View.OnClickListener mCallback1;
    /**
     * The id argument is ignored because only callback 1 exists. The detail opens with iDeliveryId
     * only when both the listener and the order are non-null at click time.
     */
    @Override
    public final void _internalCallbackOnClick(int __internalId, View callbackArg_0) {
        // localize variables for thread safety
        AcceptedOrderAdapter.AcceptedOrderViewHolder listener = this.listener;
        ContentData.ExpressAcceptedOrder acceptedOrder = this.acceptedOrder;
        if (listener != null && acceptedOrder != null) {
            listener.openOrderDetail(acceptedOrder.iDeliveryId);
        }
    }
    private ContentData.ExpressAcceptedOrder acceptedOrder;
    private AcceptedOrderAdapter.AcceptedOrderViewHolder listener;
    private boolean selectable;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids 1, 2 and 5 match the ids passed to notifyPropertyChanged. Any other id returns false
        // and stores nothing.
        if (2 == variableId) {
            setAcceptedOrder((ContentData.ExpressAcceptedOrder) variable);
        } else if (5 == variableId) {
            setListener((AcceptedOrderAdapter.AcceptedOrderViewHolder) variable);
        } else if (1 == variableId) {
            // This value must be a non-null Boolean, because it is unboxed for setSelectable.
            setSelectable((Boolean) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
