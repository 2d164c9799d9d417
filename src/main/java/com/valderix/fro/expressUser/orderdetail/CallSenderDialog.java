/*
 * Shows a full-width dialog anchored to the bottom of the screen with one button labelled with the
 * given phone number. Tapping the button opens the phone dialer with that number filled in. The
 * number is fixed at construction and used for both the label and the dial URI.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

import java.util.Locale;

public class CallSenderDialog extends AlertDialog {
    /**
     * Set once by the constructor and read in onCreate and in the click handler; it is not checked
     * for null or format before use.
     */
    private String phoneNumber ;
    public CallSenderDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, String phoneNumber) {
        super(context, cancelable, cancelListener);
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window!=null){
            // Uses the app-wide screen width so the dialog spans the whole screen, and bottom
            // gravity pins it to the lower edge; both are skipped if the dialog has no window.
            window.setLayout(ExpressApplication.getInstance().screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        setContentView(R.layout.express_phone_bottom_dialog);
        Button callSender= findViewById(R.id.bottomDialogCallSenderBtn);
        ViewHelper.getInstance().setScaledMargins(callSender,60,40,60,40);
        callSender.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // The resource string is the format pattern and the phone number is its single argument,
        // so the label shows whatever the translation places around the number.
        callSender.setText(String.format(Locale.CHINA,getContext().getString(R.string.expressOrderCall),phoneNumber));
        callSender.setOnClickListener((View v)->{
            // ACTION_DIAL only opens the dialer with the number ready, so the user still has to
            // place the call; the dialog is not dismissed here and stays open behind the dialer.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phoneNumber);
            intent.setData(data);
            getContext().startActivity(intent);
        });
    }
}
