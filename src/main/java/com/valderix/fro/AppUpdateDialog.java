/*
 * Builds and immediately shows a non-cancelable prompt telling the user that a newer app version
 * can be downloaded. The dialog then reacts to its two buttons. Construction does all the work:
 * the constructor stores the message and the forced flag, and initViews inflates the layout, shows
 * the dialog, scales each view against the application's screen width and attaches the content.
 * onClick reads forceUpdate to choose between two outcomes. Either the dialog stays open (or the
 * current activity is finished), or the dialog is dismissed and PrefStore records an
 * elapsed-realtime moment that postpones the next prompt.
 */
package com.valderix.fro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class AppUpdateDialog extends AlertDialog implements View.OnClickListener {
    private String tag = AppUpdateDialog.class.getSimpleName();
    private Context context;
    private int screenWidth;
    /**
     * A value of 1 makes the update mandatory; any other value lets the user dismiss the prompt.
     */
    private int forceUpdate;
    private String updateMessage;

    public AppUpdateDialog(Context context, String message, int forceUpdate) {
        super(context);
        this.context = context;
        this.screenWidth = ((ExpressApplication) ExpressApplication.getInstance()).screenWidth;
        this.forceUpdate = forceUpdate;
        this.updateMessage = message;

        initViews();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        View updateDialogView = getLayoutInflater().inflate(R.layout.update_app_dialog, null);
        // Touch-outside and back are both disabled, so only the two buttons act on the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // The dialog is shown during construction, so callers get a dialog that is already on
        // screen; the inflated view is added to the shown window further down.
        this.show();

        // A single scaled value gives the top and bottom sections the same minimum height.
        int scaleHeight = ScreenDimens.scaleWidth(405);

        View topLayout = updateDialogView.findViewById(R.id.updateApp_dialog_topLayout);
        ViewHelper.getInstance().setScaledSize(topLayout, screenWidth, 600, -1);
        topLayout.setBackgroundResource(R.drawable.update_green_bg);
        topLayout.setMinimumHeight(scaleHeight);

        ImageView appImv = (ImageView) updateDialogView.findViewById(R.id.updateApp_dialog_topImv);
        ViewHelper.getInstance().setBackgroundImage(appImv, R.drawable.update_app_icon);
        ViewHelper.getInstance().setScaledSize(appImv, screenWidth, 550, 371);

        View bomLayout = updateDialogView.findViewById(R.id.updateApp_dialog_bomLayout);
        ViewHelper.getInstance().setScaledSize(bomLayout, screenWidth, 600, -1);
        bomLayout.setBackgroundResource(R.drawable.update_white_bg);
        bomLayout.setMinimumHeight(scaleHeight);

        TextView titleTv = (TextView) updateDialogView.findViewById(R.id.updateApp_dialog_titleTv);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 550, -1);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        TextView decriTv = (TextView) updateDialogView.findViewById(R.id.updateApp_dialog_descriTv);
        decriTv.setMaxWidth(ScreenDimens.scaleWidth(550));
        decriTv.setMinWidth(ScreenDimens.scaleWidth(450));
        decriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        decriTv.setMinHeight(ScreenDimens.scaleWidth(100));
        ViewHelper.getInstance().setScaledMargins(decriTv, -1, 15, -1, 25);

        Button goBtn = (Button) updateDialogView.findViewById(R.id.updateApp_dialog_goBtn);
        ViewHelper.getInstance().setScaledSize(goBtn, screenWidth, 450, 80);
        goBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        goBtn.setBackgroundResource(R.drawable.common_orange_biground_btn);
        goBtn.setOnClickListener(this);

        View closeLine = updateDialogView.findViewById(R.id.updateApp_dialog_closeLine);
        ViewHelper.getInstance().setScaledSize(closeLine, screenWidth, 3, 50);

        Button closeBtn = (Button) updateDialogView.findViewById(R.id.updateApp_dialog_closeBtn);
        ViewHelper.getInstance().setScaledSize(closeBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setBackgroundRes(closeBtn, R.drawable.ic_close_white);
        closeBtn.setOnClickListener(this);

        // The message text is applied only after all sizes are set; a null message leaves the text
        // view empty.
        decriTv.setText(updateMessage);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The inflated view is added to the dialog window rather than replacing its content, with
        // the full screen width and a wrapped height.
        this.addContentView(updateDialogView, params);

        Window dialogWindow = this.getWindow();
        dialogWindow.setWindowAnimations(android.R.style.Animation_Dialog);
        // The window is given the same full-width size as the content's layout params.
        dialogWindow.setLayout(screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.updateApp_dialog_closeBtn:
                // In forced mode, closing the prompt finishes the current activity instead; the
                // dialog is not dismissed and no postponement is stored.
                if (forceUpdate == 1) {
                    ExpressApplication.getInstance().getCurrentActivity().finish();
                    return;
                }
                this.dismiss();
                // postpone the next update prompt by two days
                PrefStore.saveRealTime(SystemClock.elapsedRealtime() + (1000 * 60 * 60 * 24 * 2));
                break;
            case R.id.updateApp_dialog_goBtn:
                // The download address comes from ScreenDimens.apkUrl and is handed to whatever
                // activity handles ACTION_VIEW for it.
                Uri uri = Uri.parse(ScreenDimens.apkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);

                // A forced prompt stays open after sending the user to the download, so it is
                // still in place when the user comes back.
                if (forceUpdate == 1) {
                    return;
                }

                this.dismiss();
                // postpone the next update prompt by one day
                PrefStore.saveRealTime(SystemClock.elapsedRealtime() + (1000 * 60 * 60 * 24));
                break;
        }
    }
}
