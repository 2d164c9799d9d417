/*
 * Shows a fixed-width reminder dialog about a cancelled delivery, with a note that carries an
 * inline dot icon and one OK button that closes it. Showing it starts a background service request
 * that marks the reminder as shown for the delivery id given at construction. Any close that goes
 * through dismiss reports the value 1 to the optional listener before the window goes away.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.util.ViewHelper;

public class CancelRemindDialog extends android.support.v7.app.AlertDialog {
    private final String logTag = this.getClass().getSimpleName();
    private int deliveryId;
    private ResultCallback<Integer> dismissListener;

    CancelRemindDialog(Context context, int deliveryId) {
        super(context, R.style.MyAlertDialogTheme);
        this.deliveryId = deliveryId;
    }

    /**
     * Returns this dialog so the listener can be chained onto construction before show; with no
     * listener set, dismiss reports nothing.
     */
    CancelRemindDialog setDismissListener(ResultCallback<Integer> listener) {
        this.dismissListener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        // The listener runs before super.dismiss, so it sees the dialog still attached; the OK
        // button click also takes this path.
        if (dismissListener != null) {
            dismissListener.onResult(1);
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Width is scaled from a 560-unit design width through ScreenDimens, and the height
            // follows the content.
            window.setLayout(ScreenDimens.scaleWidth(560), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setContentView(R.layout.express_order_cancel_remind_dialog);

        TextView orderCancelRemindTitle = findViewById(R.id.expressOrderCancelRemindTitleTv);
        TextView orderCancelRemindNote = findViewById(R.id.expressOrderCancelRemindNoteTv);
        Button orderCancelRemindOkBtn = findViewById(R.id.expressOrderCancelRemindOkBtn);
        orderCancelRemindTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.scaleWidth(34));
        orderCancelRemindNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        orderCancelRemindOkBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(orderCancelRemindTitle, 40, 80, 40, 0);
        ViewHelper.getInstance().setScaledMargins(orderCancelRemindNote, 40, 40, 40, 40);

        orderCancelRemindOkBtn.setOnClickListener(x -> dismiss());

        // Set Note text
        Drawable dotIcon = DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_menu_three_dot);
        dotIcon.setBounds(0, 0, ScreenDimens.scaleWidth(40), ScreenDimens.scaleWidth(40));
        ImageSpan imagespan = new ImageSpan(dotIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
        SpannableString spannableString = new SpannableString(getContext().getString(R.string.expressOrderCancelRemindNote));
        // The span covers index 5 up to 6 of the note string, so the 40-unit scaled dot drawable
        // is drawn over the sixth character. The string resource needs a placeholder character at
        // that position, and a string shorter than six characters makes setSpan throw.
        spannableString.setSpan(imagespan, 5, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        orderCancelRemindNote.setText(spannableString);

        // Touches outside the window do not close the reminder.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
        // The request is started after super.show, through the application context. The service
        // receives the api name, the delivery id as a string, the remind flag and a request for a
        // token.
        Intent intent = new Intent(ExpressApplication.getInstance().getAppContext(), BackgroundWebIntentService.class);
        intent.putExtra("deliveryId", "" + deliveryId);
        intent.putExtra("remindCancel", "1");
        intent.putExtra("api", "setremindcancelshowed");
        intent.putExtra("tokenReq", true);
        ExpressApplication.getInstance().getAppContext().startService(intent);
    }
}
