/*
 * Binds an order's receiver details onto a receiver-info layout and passes a tap on addressAction
 * to the pager adapter. The constructor maps the inflated views into fields and queues a full
 * rebind. setOrderInfo, setAdapter and setVariable store a value, raise a bit in a shared dirty
 * mask and request a rebind. executeBindings later takes and clears that mask under the object
 * lock, then rewrites texts and visibilities only when the order changed or everything was
 * invalidated. The adapter is used only when addressAction is tapped, so replacing it redraws no
 * view.
 */
package com.valderix.fro.expressdetail;

import android.databinding.ViewDataBinding;
import android.databinding.DataBindingComponent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.expressUser.bindings.ExpressOrderViews;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderInfoPagerAdapter;

public class ExpressReceiverInfoBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Views located by resource id rather than by binding tag; each id maps to a slot in the array
   * mapBindings returns, so slots 8 to 13 here must agree with the casts in the constructor.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.contentStart, 8);
    sViewsWithIds.put(R.id.contentEnd, 9);
    sViewsWithIds.put(R.id.expressVPReceiverEndIv, 10);
    sViewsWithIds.put(R.id.expressVPReceiverNameHintTv, 11);
    sViewsWithIds.put(R.id.expressVPReceiverArriveTimeHintTv, 12);
    sViewsWithIds.put(R.id.expressVPReceiverSignTimeHintTv, 13);
  }
  // views
  public final Guideline contentEnd;
  public final Guideline contentStart;
  public final TextView arriveTimeHint;
  public final TextView receiverDistrict;
  public final TextView addressAction;
  public final ImageView endIcon;
  public final TextView receiverAddress;
  public final TextView receiverAddressHint;
  public final TextView orderCode;
  public final TextView receiverNameHint;
  public final TextView receiverName;
  public final ConstraintLayout rootLayout;
  public final TextView signTime;
  public final TextView signTimeHint;
  // variables
  private ExpressOrderInfoPagerAdapter adapter;
  private ContentData.ExpressOrderInfo orderInfo;
  // dirty flags
  private long mDirtyFlags = -1L;
  // listeners
  private final android.view.View.OnClickListener mCallback;

  /**
   * Three dirty bits are used: 0x1 for the adapter, 0x2 for the order and 0x4 for a full
   * invalidation; the -1 start value is overwritten by the invalidateAll call at the end of this
   * constructor.
   */
  public ExpressReceiverInfoBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, 0);
    // Fourteen slots: 0 to 7 hold the views that receive data, 8 to 13 the views named in
    // sViewsWithIds.
    final Object[] bindings = mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds);
    this.contentEnd = (Guideline) bindings[9];
    this.contentStart = (Guideline) bindings[8];
    this.arriveTimeHint = (TextView) bindings[12];
    this.receiverDistrict = (TextView) bindings[3];
    this.receiverDistrict.setTag(null);
    this.addressAction = (TextView) bindings[7];
    this.addressAction.setTag(null);
    this.endIcon = (ImageView) bindings[10];
    this.receiverAddress = (TextView) bindings[1];
    this.receiverAddress.setTag(null);
    this.receiverAddressHint = (TextView) bindings[5];
    this.receiverAddressHint.setTag(null);
    this.orderCode = (TextView) bindings[6];
    this.orderCode.setTag(null);
    this.receiverNameHint = (TextView) bindings[11];
    this.receiverName = (TextView) bindings[2];
    this.receiverName.setTag(null);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.signTime = (TextView) bindings[4];
    this.signTime.setTag(null);
    this.signTimeHint = (TextView) bindings[13];
    setRootTag(root);
    // listeners
    mCallback = new android.databinding.generated.callback.OnClickListener(this, 1);
    // Queues the first executeBindings pass with only 0x4 set, which is also the pass that
    // attaches mCallback.
    invalidateAll();
  }

  /**
   * Fired by mCallback on a tap of addressAction; both fields are copied to locals first so a
   * setter running meanwhile cannot swap them between the null checks and the call.
   */
  @Override
  public final void _internalCallbackOnClick(int id, View view) {
    {
      // localize variables for thread safety
      // expressOrderInfoPagerAdapter
      ExpressOrderInfoPagerAdapter expressOrderInfoPagerAdapter = adapter;
      boolean adapterJavaLangObjectNull = false;
      // orderInfo
      ContentData.ExpressOrderInfo orderInfo = this.orderInfo;
      boolean orderInfoJavaLangObjectNull = false;


      // Both flags are true when the value is non-null, so a tap before both adapter and order are
      // set does nothing.
      adapterJavaLangObjectNull = (expressOrderInfoPagerAdapter) != (null);
      orderInfoJavaLangObjectNull = (orderInfo) != (null);
      if (adapterJavaLangObjectNull) {
        if (orderInfoJavaLangObjectNull) {

          // Passes the order code straight through, e.g. an order with code "A123" leads to
          // copyOrderCode("A123").
          expressOrderInfoPagerAdapter.copyOrderCode(orderInfo.iOrderformCode);
        }
      }
    }
  }
  /**
   * Stores the order, marks bit 0x2, reports property id 3 (the id setVariable accepts) and
   * schedules a rebind; only the flag update is inside the lock.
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
   * Bit 0x1 alone passes none of the masks in executeBindings, so a new adapter changes no view
   * and is only read at the next tap.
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
    // The mask is copied and zeroed in one locked step, so bits a setter raises during this pass
    // stay for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // localize variables for thread safety
    // orderInfo
    ContentData.ExpressOrderInfo orderInfo = this.orderInfo;
    // expressOrderInfoPagerAdapter
    ExpressOrderInfoPagerAdapter expressOrderInfoPagerAdapter = adapter;
    // orderInfo != null ? orderInfo.iOrderformCode : null
    String orderInfoIOrderformCode = null;
    // orderInfo != null ? orderInfo.iReceiverAddr : null
    String orderInfoIReceiverAddr = null;
    // orderInfo != null ? orderInfo.iReceiverName : null
    String orderInfoIReceiverName = null;
    // orderInfo != null ? orderInfo.iReceiverAddr : null + orderInfo != null ? orderInfo.iReceiverHouse : null
    String orderInfoIReceiverAddrOrderInfoIReceiverHouse = null;
    // orderInfo != null
    boolean orderInfoJavaLangObjectNull = false;
    // orderInfo != null ? orderInfo.iSignStatus : 0
    int orderInfoISignStatus = 0;
    // orderInfo != null ? orderInfo.iSignStatus : 0 == 1 ? View.GONE : View.VISIBLE
    int expressOrderInfoISignStatus1OrderInfoISignStatus1Int8Int0 = 0;
    // orderInfo != null ? orderInfo.iSignStatus : 0 == 1
    boolean orderInfoISignStatus1 = false;
    // orderInfo != null ? orderInfo.iReceiverHouse : null
    String orderInfoIReceiverHouse = null;

    // Mask 0x6 means the order changed or everything was invalidated; a null order leaves every
    // text null and the status 0, so the status-driven views stay visible.
    if ((dirtyFlags & 0x6L) != 0) {
        // orderInfo
        orderInfoJavaLangObjectNull = (orderInfo) != (null);
        if (orderInfoJavaLangObjectNull) {
          // orderInfo.iOrderformCode
          orderInfoIOrderformCode = orderInfo.iOrderformCode;
          // orderInfo.iReceiverName
          orderInfoIReceiverName = orderInfo.iReceiverName;
          // orderInfo.iReceiverAddr
          orderInfoIReceiverAddr = orderInfo.iReceiverAddr;
          // orderInfo.iSignStatus
          orderInfoISignStatus = orderInfo.iSignStatus;
          // orderInfo.iReceiverHouse
          orderInfoIReceiverHouse = orderInfo.iReceiverHouse;
        }
        // orderInfoISignStatus == 1
        orderInfoISignStatus1 = (orderInfoISignStatus) == (1);


        // Address and house are joined with no separator, e.g. "12 Oak Rd" and "Flat 3" give "12
        // Oak RdFlat 3"; a null part is written as the text null.
        orderInfoIReceiverAddrOrderInfoIReceiverHouse = (orderInfoIReceiverAddr) + (orderInfoIReceiverHouse);
        if ((dirtyFlags & 0x6L) != 0) {
          if (orderInfoISignStatus1) {
            dirtyFlags |= 0x10L;
          } else {
            dirtyFlags |= 0x8L;
          }
        }


        // orderInfo != null ? orderInfo.iSignStatus : 0 == 1 ? View.GONE : View.VISIBLE
        expressOrderInfoISignStatus1OrderInfoISignStatus1Int8Int0 = ((orderInfoISignStatus1) ? (View.GONE) : (View.VISIBLE));
    }
    // Only a full invalidation attaches the click listener; once is enough because mCallback never
    // changes.
    if ((dirtyFlags & 0x4L) != 0) {

      this.addressAction.setOnClickListener(mCallback);
    }
    if ((dirtyFlags & 0x6L) != 0) {

      // receiverDistrict's text comes from ExpressOrderViews.setArriveTime, which is handed the
      // whole order, possibly null.
      ExpressOrderViews.setArriveTime(this.receiverDistrict, orderInfo);
      // Status 1 hides addressAction, the address hint and the order code together; any other
      // status, including 0 for a null order, shows them.
      this.addressAction.setVisibility(expressOrderInfoISignStatus1OrderInfoISignStatus1Int8Int0);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.receiverAddress, orderInfoIReceiverAddrOrderInfoIReceiverHouse);
      this.receiverAddressHint.setVisibility(expressOrderInfoISignStatus1OrderInfoISignStatus1Int8Int0);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.orderCode, orderInfoIOrderformCode);
      this.orderCode.setVisibility(expressOrderInfoISignStatus1OrderInfoISignStatus1Int8Int0);
      android.databinding.adapters.TextViewBindingAdapter.setText(this.receiverName, orderInfoIReceiverName);
      ExpressOrderViews.setSignTime(this.signTime, orderInfo);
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
   * Assigns instead of ORing, so pending setter bits fold into the 0x4 full pass, which refreshes
   * everything they would have.
   */
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Ids 3 and 4 match the ids the setters report; a value of the wrong type fails the cast with
    // ClassCastException, and an unknown id returns false.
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
    // No observable fields are tracked (the constructor passes 0 to super), so no field change
    // ever triggers a rebind.
    return false;
  }
}
