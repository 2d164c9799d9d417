/*
 * A bottom-anchored dialog lets the user pick between two picture sources, camera or album, each
 * shown as an icon with a caption. onCreate reads the screen width from the application, sets the
 * layout, the window gravity and the animation, then calls initViews to scale the views and attach
 * the shared touch and click listeners. The touch listener swaps each icon between its pressed and
 * normal drawable. The click listener dismisses the dialog and then passes the choice to the
 * registered PictureModeListener, if there is one.
 */
package com.valderix.fro.setPage;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class PictureModeDialog extends AlertDialog {

    private String TAG = PictureModeDialog.class.getSimpleName();

    /**
     * Filled in onCreate before initViews runs; every setScaledSize call here uses it as the real
     * width that design sizes are scaled against.
     */
    private int screenWidth;
    /**
     * Optional; a click with no listener set only dismisses the dialog.
     */
    private PictureModeListener listener;

    public PictureModeDialog(Context context) {
        super(context);
    }

    private void initViews() {

        // Tapping outside the dialog or pressing back closes it without calling either listener
        // method.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        View mainLayout = findViewById(R.id.pictureMode_main_layout);
        int layoutHeight = 200;
        // Scales the root layout from a design height of 200 against screenWidth.
        ViewHelper.getInstance().setScaledSize(mainLayout, screenWidth, ScreenDimens.designWidth,
                layoutHeight);
        int padding = ScreenDimens.scaleWidth(80);
        mainLayout.setPadding(padding, 0 , padding, 0);

        // Camera mode
        ImageView cameraIcon = (ImageView) findViewById(R.id.pictureMode_camera_icon);
        ViewHelper.getInstance().setBackgroundRes(cameraIcon, R.drawable.ic_camera);
        // Icons are 101 by 101 design units, scaled to the actual screen width.
        ViewHelper.getInstance().setScaledSize(cameraIcon, screenWidth, 101, 101);
        cameraIcon.setOnTouchListener(touchListener);
        cameraIcon.setOnClickListener(clickListener);
        TextView cameraTv = (TextView) findViewById(R.id.pictureMode_camera_descriTv);
        // COMPLEX_UNIT_PX because ScreenDimens.dp23 is used as a ready pixel size rather than a dp
        // value.
        cameraTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        // Album mode
        ImageView albumIcon = (ImageView) findViewById(R.id.pictureMode_album_icon);
        ViewHelper.getInstance().setBackgroundRes(albumIcon, R.drawable.ic_album);
        ViewHelper.getInstance().setScaledSize(albumIcon, screenWidth, 101, 101);
        albumIcon.setOnTouchListener(touchListener);
        albumIcon.setOnClickListener(clickListener);
        TextView albumTv = (TextView) findViewById(R.id.pictureMode_album_descriTv);
        albumTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
    }


    // Top level touch listener
    private View.OnTouchListener touchListener = (v, event) -> {
        // One listener serves both icons, so the view id picks which drawable pair to swap.
        switch (v.getId()) {
            case R.id.pictureMode_camera_icon:
                // DOWN and MOVE show the pressed drawable; UP, CANCEL and any other action restore
                // the normal one, so the icon never stays pressed after the finger lifts.
                if(event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE) {
                    ViewHelper.getInstance().setBackgroundRes(v, R.drawable.ic_camera_pre);
                } else {
                    ViewHelper.getInstance().setBackgroundRes(v, R.drawable.ic_camera);
                }
                break;
            case R.id.pictureMode_album_icon:
                if(event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE) {
                    ViewHelper.getInstance().setBackgroundRes(v, R.drawable.ic_album_pre);
                } else {
                    ViewHelper.getInstance().setBackgroundRes(v, R.drawable.ic_album);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own handling still fires the
        // click listener below.
        return false;
    };


    // Top level click listener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pictureMode_camera_icon:
                    // The dialog is dismissed before the callback, so a listener that opens the
                    // camera or gallery starts with the dialog already closing.
                    dismiss();
                    if(listener != null) {
                        listener.onCameraSelected();
                    }
                    break;
                case R.id.pictureMode_album_icon:
                    dismiss();
                    if(listener != null) {
                        listener.onAlbumSelected();
                    }
                    break;
            }
        }
    };


    public void setListener(PictureModeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before initViews, because every scaled size depends on it.
        screenWidth = ExpressApplication.getInstance().screenWidth;
        // The content view has to be set before initViews, because its findViewById lookups only
        // find views once the layout is inflated.
        setContentView(R.layout.set_get_picture_mode);
        Window window = getWindow();
        // Anchors the dialog to the bottom of the screen; the pop_bom_animation style supplies its
        // enter and exit animation.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.pop_bom_animation);
        initViews();
    }

    /**
     * Callbacks fire after dismiss, at most one per click.
     */
    public interface PictureModeListener {
        void onCameraSelected();
        void onAlbumSelected();
    }
}
