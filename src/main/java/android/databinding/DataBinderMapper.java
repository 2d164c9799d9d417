/*
 * Maps the layout resource ids of four data-bound layouts to their generated binding classes,
 * after checking the root view's tag. getLayoutId does the reverse lookup, from tag to layout id.
 * convertBrIdToString turns a variable id into its name by indexing sKeys. A layout that is not
 * listed gives null or 0, so the caller can tell that no binding exists for it.
 */
package android.databinding;

import android.view.View;

import com.valderix.fro.R;
import com.valderix.fro.expressdetail.ExpressAcceptedOrderItemBinding;
import com.valderix.fro.expressdetail.ExpressOrderDetailBinding;
import com.valderix.fro.expressdetail.ExpressReceiverInfoBinding;
import com.valderix.fro.expressdetail.ExpressSenderInfoBinding;

/**
 * What the data-binding compiler generates per app: maps the app's bound layouts (root tag
 * "layout/<name>_0") to their binding classes, and the variable ids the bindings use to names.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 19;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Resolves the id to its name once, so the tag check and the error text use the same name;
        // any other id yields null.
        String name = layoutId == R.layout.express_fragment_order_detail ? "express_fragment_order_detail"
                : layoutId == R.layout.express_sender_info ? "express_sender_info"
                : layoutId == R.layout.express_receiver_info ? "express_receiver_info"
                : layoutId == R.layout.express_item_accepted_order ? "express_item_accepted_order" : null;
        if (name == null) {
            return null;
        }
        final Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // The tag must be exactly "layout/<name>_0", e.g. "layout/express_sender_info_0" for
        // express_sender_info; any other non-null tag throws.
        if (!("layout/" + name + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + name + " is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.express_fragment_order_detail) {
            return new ExpressOrderDetailBinding(bindingComponent, view);
        } else if (layoutId == R.layout.express_sender_info) {
            return new ExpressSenderInfoBinding(bindingComponent, view);
        } else if (layoutId == R.layout.express_receiver_info) {
            return new ExpressReceiverInfoBinding(bindingComponent, view);
        }
        // Only express_item_accepted_order reaches here, because any unlisted id already returned
        // null at the name check.
        return new ExpressAcceptedOrderItemBinding(bindingComponent, view);
    }

    /**
     * No multi-root layout is mapped, so this always returns null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * A null or unrecognised tag gives 0.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/express_fragment_order_detail_0":
                return R.layout.express_fragment_order_detail;
            case "layout/express_sender_info_0":
                return R.layout.express_sender_info;
            case "layout/express_receiver_info_0":
                return R.layout.express_receiver_info;
            case "layout/express_item_accepted_order_0":
                return R.layout.express_item_accepted_order;
        }
        return 0;
    }

    /** The variable ids the bindings pass to notifyPropertyChanged. */
    private static final String[] sKeys = {"_all", "selectable", "acceptedOrder", "orderInfo", "adapter", "listener"};

    String convertBrIdToString(int id) {
        // The id is the array index, so id 2 gives "acceptedOrder"; ids outside 0..5 give null
        // instead of throwing.
        return id < 0 || id >= sKeys.length ? null : sKeys[id];
    }
}
