/*
 * Shows a bottom-anchored dialog with up to three choices, each an icon with a caption. When a
 * choice is tapped, the dialog closes itself and reports that choice to a PictureModeListener. The
 * constructor only stores the context and whether the middle choice is shown. The layout is
 * inflated and wired in onCreate, which runs when the dialog is first shown, so the views exist
 * only from then on. One shared click listener maps each icon's view id to a listener method, and
 * reads the listener field at click time, so setListener works before or after showing.
 */
package com.valderix.fro.applyCourier;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class PictureModeDialog extends AlertDialog {

    private Context context;
    private boolean showCircleOption;
    private int screenWidth;
    private String logTag = PictureModeDialog.class.getSimpleName();
    private PictureModeListener listener;
    /**
     * Dismisses before calling back, so the callback can open another screen or dialog without
     * this one still on top. A null listener just closes the dialog. Views with any other id fall
     * through the switch and do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pictureMode_camera_icon:
                    dismiss();
                    if (listener != null) {
                        listener.onCameraClick();
                    }
                    break;
                case R.id.pictureMode_center_icon:
                    dismiss();
                    if (listener != null) {
                        listener.onCircleClick();
                    }
                    break;
                case R.id.pictureMode_album_icon :
                    dismiss();
                    if (listener != null) {
                        listener.onAlbumClick();
                    }
                    break;
            }
        }
    };

    public void setListener(PictureModeListener listener) {
        this.listener = listener;
    }

    /**
     * showCircleOption is fixed here and read once in initViews to decide whether the middle entry
     * is visible and wired.
     */
    public PictureModeDialog(Context context, boolean showCircleOption) {
        super(context);
        this.context = context;
        this.showCircleOption = showCircleOption;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews because every size call there is given this width.
        screenWidth = ExpressApplication.getInstance().screenWidth;
        setContentView(R.layout.set_get_picture_mode);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        //显示动画
        window.setWindowAnimations(R.style.pop_bom_animation);
        initViews();
    }

    private void initViews() {
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        View mainLayout = findViewById(R.id.pictureMode_main_layout);
        ViewHelper.getInstance().setScaledSize(mainLayout, screenWidth, ScreenDimens.designWidth, 200);
        // The icon and descriTv variables are reused for all three entries, and each is re-bound
        // by findViewById before use.
        ImageView icon = (ImageView)findViewById(R.id.pictureMode_camera_icon);
        icon.setBackgroundResource(R.drawable.button_app_wx_selector);
        ViewHelper.getInstance().setScaledSize(icon, screenWidth, 101, 101);
        icon.setOnClickListener(clickListener);
        TextView descriTv = (TextView)findViewById(R.id.pictureMode_camera_descriTv);
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        descriTv.setText(context.getString(R.string.weChat));
        View centerSelBtn = findViewById(R.id.pictureMode_center_selBtn);
        // When the middle entry is GONE it takes no space and its icon never gets the click
        // listener, so onCircleClick can fire only when showCircleOption was true.
        if (showCircleOption) {
            centerSelBtn.setVisibility(View.VISIBLE);
            icon = (ImageView)findViewById(R.id.pictureMode_center_icon);
            icon.setBackgroundResource(R.drawable.button_app_wx_circle_selector);
            ViewHelper.getInstance().setScaledSize(icon, screenWidth, 101, 101);
            icon.setOnClickListener(clickListener);
            descriTv = (TextView)findViewById(R.id.pictureMode_center_descriTv);
            descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            descriTv.setText(context.getString(R.string.weChat_circel));
        } else {
            centerSelBtn.setVisibility(View.GONE);
        }

        icon = (ImageView)findViewById(R.id.pictureMode_album_icon);
        icon.setBackgroundResource(R.drawable.button_phone_message_selector);
        ViewHelper.getInstance().setScaledSize(icon, screenWidth, 101, 101);
        icon.setOnClickListener(clickListener);
        descriTv = (TextView)findViewById(R.id.pictureMode_album_descriTv);
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        descriTv.setText(context.getString(R.string.courier_apply_message));
    }

    /**
     * Exactly one of these is called per tap, after the dialog has already been dismissed.
     */
    public interface PictureModeListener {
        void onCameraClick();

        void onCircleClick();

        void onAlbumClick();
    }
}
