/*
 * Binds an order's sender details onto a sender-info layout and passes a tap on senderCard to the
 * pager adapter. It runs the same cycle as the receiver binding: setters store a value, raise a
 * bit in a shared dirty mask and request a rebind, and executeBindings takes and clears the mask
 * under the lock before writing views. Beyond plain texts it derives three choices from the order.
 * Sign status 1 hides the unsigned views, empty remarks hide the remark group, and status 1 or 2
 * picks which pick-time hint string is shown. The adapter is used only on a tap.
 */
package com.valderix.fro.expressdetail;

import android.databinding.ViewDataBinding;
import android.databinding.DataBindingComponent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.expressUser.bindings.ExpressOrderViews;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderInfoPagerAdapter;

public class ExpressSenderInfoBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Slots 13 to 19 hold the views found by id; they must agree with the casts in the constructor.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.contentStart, 13);
    sViewsWithIds.put(R.id.contentEnd, 14);
    sViewsWithIds.put(R.id.expressVPSenderStartIv, 15);
    sViewsWithIds.put(R.id.expressVPSenderPostageHintTv, 16);
    sViewsWithIds.put(R.id.expressVPSenderItemTypeHintTv, 17);
    sViewsWithIds.put(R.id.expressVPSenderWeightHintTv, 18);
    sViewsWithIds.put(R.id.expressVPSenderRemarkIv, 19);
  }
  // views
  public final Guideline contentEnd;
  public final Guideline contentStart;
  public final TextView methodDesc;
  public final TextView senderCard;
  public final TextView senderAddressHint;
  public final TextView orderCode;
  public final TextView itemTypeTitle;
  public final TextView itemType;
  public final TextView pickTimeHint;
  public final TextView weight;
  public final TextView weightTitle;
  public final TextView postage;
  public final ImageView remarkIcon;
  public final TextView remarks;
  public final ConstraintLayout rootLayout;
  public final ImageView startIcon;
  public final TextView senderAddress;
  public final TextView weightHint;
  // variables
  private final Group unsignedGroup;
  /**
   * Shown only when the order has remarks, while unsignedGroup follows the status-1 rule.
   */
  private final Group remarkGroup;
  private ExpressOrderInfoPagerAdapter adapter;
  private ContentData.ExpressOrderInfo orderInfo;
  // dirty flags
  private long mDirtyFlags = -1L;
  // listeners
  private final android.view.View.OnClickListener mCallback;

  /**
   * Dirty bits: 0x1 adapter, 0x2 order, 0x4 full invalidation; the -1 start value is overwritten
   * by the invalidateAll call at the end.
   */
  public ExpressSenderInfoBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    // Twenty slots; 0 to 12 hold the views that receive data, including the two Groups at 10 and
    // 12.
    final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
    this.contentEnd = (Guideline) bindings[14];
    this.contentStart = (Guideline) bindings[13];
    this.methodDesc = (TextView) bindings[6];
    this.methodDesc.setTag(null);
    this.senderCard = (TextView) bindings[9];
    this.senderCard.setTag(null);
    this.senderAddressHint = (TextView) bindings[7];
    this.senderAddressHint.setTag(null);
    this.orderCode = (TextView) bindings[8];
    this.orderCode.setTag(null);
    this.itemTypeTitle = (TextView) bindings[17];
    this.itemType = (TextView) bindings[5];
    this.itemType.setTag(null);
    this.pickTimeHint = (TextView) bindings[2];
    this.pickTimeHint.setTag(null);
    this.weight = (TextView) bindings[3];
    this.weightTitle = (TextView) bindings[16];
    this.postage = (TextView) bindings[4];
    this.postage.setTag(null);
    this.remarkIcon = (ImageView) bindings[19];
    this.remarks = (TextView) bindings[11];
    this.remarks.setTag(null);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.startIcon = (ImageView) bindings[15];
    this.senderAddress = (TextView) bindings[1];
    this.senderAddress.setTag(null);
    this.weightHint = (TextView) bindings[18];
    // The two Groups are private, but executeBindings() sets their visibility along with the other views.
    unsignedGroup = (Group) bindings[10];
    unsignedGroup.setTag(null);
    remarkGroup = (Group) bindings[12];
    remarkGroup.setTag(null);
    // weight is written by setReserveTime in executeBindings, so its tag is cleared like the other
    // bound views.
    this.weight.setTag(null);
    setRootTag(root);
    // listeners
    mCallback = new android.databinding.generated.callback.OnClickListener(this, 1);
    invalidateAll();
  }

  /**
   * Runs on a tap of senderCard; locals stop a setter from swapping the fields mid-call, and the
   * copy happens only when adapter and order are both non-null, e.g. code "B77" leads to
   * copyOrderCode("B77").
   */
  @Override
  public final void _internalCallbackOnClick(int id, View view) {
    {
      // localize variables for thread safety
      // orderInfo
      ContentData.ExpressOrderInfo orderInfo = this.orderInfo;
      boolean orderInfoJavaLangObjectNull = false;
      // expressOrderInfoPagerAdapter
      ExpressOrderInfoPagerAdapter expressOrderInfoPagerAdapter = adapter;
      boolean expressOrderInfoPagerAdapterJavaLangObjectNull = false;


      orderInfoJavaLangObjectNull = (orderInfo) != (null);
      expressOrderInfoPagerAdapterJavaLangObjectNull = (expressOrderInfoPagerAdapter) != (null);
      if (expressOrderInfoPagerAdapterJavaLangObjectNull) {
        if (orderInfoJavaLangObjectNull) {

          expressOrderInfoPagerAdapter.copyOrderCode(orderInfo.iOrderformCode);
        }
      }
    }
  }
  /**
   * Marks 0x2 and reports id 3; the next executeBindings rebuilds every view derived from the
   * order.
   */
  public void setOrderInfo(ContentData.ExpressOrderInfo OrderInfo) {
    this.orderInfo = OrderInfo;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(3);
    super.requestRebind();
  }
  /**
   * Bit 0x1 passes none of the masks in executeBindings, so a new adapter changes no view and is
   * read at the next tap.
   */
  public void setAdapter(ExpressOrderInfoPagerAdapter Adapter) {
    this.adapter = Adapter;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Snapshot and zero the mask together, so bits raised during this pass survive to the next
    // one.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // localize variables for thread safety
    // orderInfo
    ContentData.ExpressOrderInfo orderInfo = this.orderInfo;
    // orderInfo != null ? orderInfo.iItemType : null
    String orderInfoIItemType = null;
    // orderInfo != null ? orderInfo.iSenderHouse : null
    String orderInfoISenderHouse = null;
    // orderInfo != null ? orderInfo.iRemarks : null
    String orderInfoIRemarks = null;
    // orderInfo != null ? orderInfo.iSignStatus : 0 == 1
    boolean orderInfoISignStatus1 = false;
    // expressOrderInfoPagerAdapter
    ExpressOrderInfoPagerAdapter expressOrderInfoPagerAdapter = adapter;
    // orderInfo != null ? orderInfo.iOrderformCode : null
    String orderInfoIOrderformCode = null;
    // orderInfo != null ? orderInfo.iMethodDesc : null
    String orderInfoIMethodDesc = null;
    // orderInfo != null ? orderInfo.iSenderAddr : null
    String orderInfoISenderAddr = null;
    // orderInfo != null
    boolean orderInfoJavaLangObjectNull = false;
    // orderInfo != null ? orderInfo.iSignStatus : 0
    int orderInfoISignStatus = 0;
    // orderInfo != null ? orderInfo.iSenderAddr : null + orderInfo != null ? orderInfo.iSenderHouse : null
    String expressOrderInfoISenderAddrOrderInfoISenderHouse = null;
    // orderInfo != null ? orderInfo.iSignStatus : 0 == 1 ? View.GONE : View.VISIBLE
    int orderInfoISignStatus1Boolean0ViewGONEViewVISIBLE = 0;
    // orderInfoRemarks.isEmpty() ? View.GONE : View.VISIBLE
    int orderInfoRemarksBooleanIsEmptyVisibilityGONEVisibilityVISIBLE = 0;
    // orderInfoISignStatus1 ? true : orderInfoISignStatus2Boolean0
    boolean orderInfoISignStatus1OrderInfoISignStatus2 = false;
    // orderInfo != null ? orderInfo.iSignStatus : 0 == 2
    boolean orderInfoISignStatus2Boolean0 = false;
    // True when remarks are null or empty, per TextUtils.isEmpty.
    boolean orderInfoRemarksBoolean0 = false;
    // The text for pickTimeHint, chosen between two string resources.
    String stringExpressOrderPickTimeHint = null;

    // Runs on an order change or a full invalidation; a null order leaves the strings null, the
    // status 0 and the remarks counted as empty.
    if ((dirtyFlags & 0x6L) != 0) {
        // orderInfo
        orderInfoJavaLangObjectNull = (orderInfo) != (null);
        if (orderInfoJavaLangObjectNull) {
          // orderInfo.iItemType
          orderInfoIItemType = orderInfo.iItemType;
          // orderInfo.iSenderHouse
          orderInfoISenderHouse = orderInfo.iSenderHouse;
          // orderInfo.iRemarks
          orderInfoIRemarks = orderInfo.iRemarks;
          // orderInfo.iOrderformCode
          orderInfoIOrderformCode = orderInfo.iOrderformCode;
          // orderInfo.iMethodDesc
          orderInfoIMethodDesc = orderInfo.iMethodDesc;
          // orderInfo.iSignStatus
          orderInfoISignStatus = orderInfo.iSignStatus;
          // orderInfo.iSenderAddr
          orderInfoISenderAddr = orderInfo.iSenderAddr;
        }


        // orderInfoRemarks.isEmpty()
        orderInfoRemarksBoolean0 = TextUtils.isEmpty(orderInfoIRemarks);
        // orderInfoISignStatus == 1
        orderInfoISignStatus1 = (orderInfoISignStatus) == (1);


        // Address and house are joined with no separator; a null part is written as the text null.
        expressOrderInfoISenderAddrOrderInfoISenderHouse = (orderInfoISenderAddr) + (orderInfoISenderHouse);
        if ((dirtyFlags & 0x6L) != 0) {
          // Bits 0x80 to 0x400 exist only in this local copy and record which branch each test
          // took.
          if (orderInfoRemarksBoolean0) {
            dirtyFlags |= 0x100L;
          } else {
            dirtyFlags |= 0x80L;
          }
        }
        // Status 1 sets 0x10 and 0x40, any other status sets 0x8 and 0x20; 0x20 is what lets the
        // status-2 test below run.
        if ((dirtyFlags & 0x6L) != 0) {
          if (orderInfoISignStatus1) {
            dirtyFlags |= 0x10L;
            dirtyFlags |= 0x40L;
          } else {
            dirtyFlags |= 0x8L;
            dirtyFlags |= 0x20L;
          }
        }


        // orderInfo != null ? orderInfo.iSignStatus : 0 == 1 ? View.GONE : View.VISIBLE
        orderInfoISignStatus1Boolean0ViewGONEViewVISIBLE = ((orderInfoISignStatus1) ? (View.GONE) : (View.VISIBLE));
        // orderInfoRemarks.isEmpty() ? View.GONE : View.VISIBLE
        orderInfoRemarksBooleanIsEmptyVisibilityGONEVisibilityVISIBLE = ((orderInfoRemarksBoolean0) ? (View.GONE) : (View.VISIBLE));
    }
    // Skipped when status is 1, since the combined test below is then already true; the stored
    // mask never carries 0x20, because setters set only 0x1 and 0x2 and invalidateAll assigns 0x4.
    if ((dirtyFlags & 0x20L) != 0) {
      // orderInfo != null ? orderInfo.iSignStatus : 0 == 2
      orderInfoISignStatus2Boolean0 = (orderInfoISignStatus) == (2);
    }
    // Example: status 2 makes orderInfoISignStatus1 false and sets 0x20, the comparison gives
    // true, and the hint uses expressOrderPickTimeHint; status 0 or a null order falls through to
    // expressOrderRealPickTimeHint.
    if ((dirtyFlags & 0x6L) != 0) {
      // orderInfoISignStatus1 ? true : orderInfoISignStatus2Boolean0
      orderInfoISignStatus1OrderInfoISignStatus2 = ((orderInfoISignStatus1) ? (true) : (orderInfoISignStatus2Boolean0));

      if ((dirtyFlags & 0x6L) != 0) {
        if (orderInfoISignStatus1OrderInfoISignStatus2) {
          dirtyFlags |= 0x400L;
        } else {
          dirtyFlags |= 0x200L;
        }
      }


      // iSignStatus == 1 || iSignStatus == 2 ? R.string.expressOrderPickTimeHint : R.string.expressOrderRealPickTimeHint
      stringExpressOrderPickTimeHint = ((orderInfoISignStatus1OrderInfoISignStatus2) ? (pickTimeHint.getResources().getString(R.string.expressOrderPickTimeHint)) : (pickTimeHint.getResources().getString(R.string.expressOrderRealPickTimeHint)));
    }
    // The click listener is attached only on a full invalidation; mCallback never changes.
    if ((dirtyFlags & 0x4L) != 0) {

      this.senderCard.setOnClickListener(mCallback);
    }
    if ((dirtyFlags & 0x6L) != 0) {

      // Status 1 hides senderCard, the address hint, the order code and unsignedGroup together;
      // other statuses show them.
      this.senderCard.setVisibility(orderInfoISignStatus1Boolean0ViewGONEViewVISIBLE);
      this.senderAddressHint.setVisibility(orderInfoISignStatus1Boolean0ViewGONEViewVISIBLE);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.orderCode, orderInfoIOrderformCode);
      this.orderCode.setVisibility(orderInfoISignStatus1Boolean0ViewGONEViewVISIBLE);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.itemType, orderInfoIItemType);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.pickTimeHint, stringExpressOrderPickTimeHint);
      // The weight view's text comes from ExpressOrderViews.setReserveTime and postage from
      // setPostage, both handed the whole order, which may be null.
      ExpressOrderViews.setReserveTime(this.weight, orderInfo);
      ExpressOrderViews.setPostage(this.postage, orderInfo);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.remarks, orderInfoIRemarks);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.senderAddress, expressOrderInfoISenderAddrOrderInfoISenderHouse);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.methodDesc, orderInfoIMethodDesc);
      this.unsignedGroup.setVisibility(orderInfoISignStatus1Boolean0ViewGONEViewVISIBLE);
      // Null or empty remarks hide the whole remark group, e.g. "" gives GONE and "Fragile" gives
      // VISIBLE.
      this.remarkGroup.setVisibility(orderInfoRemarksBooleanIsEmptyVisibilityGONEVisibilityVISIBLE);
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // True while any dirty bit still waits for executeBindings.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Assigns 0x4 instead of ORing, dropping pending setter bits; the full pass reruns every block
   * those bits would have triggered.
   */
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Ids 3 and 4 mirror the ids the setters report; a wrong value type throws ClassCastException
    // at the cast, and an unknown id returns false.
    if (3 == variableId) {
      setOrderInfo((ContentData.ExpressOrderInfo) variable);
    } else if (4 == variableId) {
      setAdapter((ExpressOrderInfoPagerAdapter) variable);
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered (the constructor passes 0 to super), so this never
    // requests a rebind.
    return false;
  }
}
