/*
 * Shows a small alert dialog with an icon, a title and a description, all sized from ScreenDimens
 * scaling. The texts come from the constructor and are put on screen only in onCreate, after the
 * layout is inflated and scaled.
 */
package com.valderix.fro.expressUser.homePage;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class ExpressCutDialog extends AlertDialog {
    private String title, description;

    protected ExpressCutDialog(Context context, String title, String description) {
        super(context);
        this.title = title;
        this.description = description;
    }

    /**
     * Truncates the scaled value: 480 at widthScale 1.5 gives a 720 px window width.
     */
    private int dpToPx(float dp) {
        return (int) (dp * ScreenDimens.widthScale);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = this.getWindow();
        // getWindow can return null, so the width is set only when a window exists; the height
        // stays WRAP_CONTENT so it follows the text.
        if (dialogWindow != null) {
            dialogWindow.setLayout(dpToPx(480), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setContentView(R.layout.express_percentage_dialog);

        View rootView = findViewById(R.id.expressCutDialogBg);
        ImageView ivIcon = findViewById(R.id.expressCutDialogTitleIv);
        TextView tvTitle = findViewById(R.id.expressCutDialogTitleTv);
        TextView tvDescription = findViewById(R.id.expressCutDialogDescriptionTv);

        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        int size = ExpressApplication.getInstance().screenWidth;
        ViewHelper.getInstance().setScaledSize(ivIcon, size, 96, 96);
        ViewHelper.getInstance().setScaledMargins(rootView, 0, 56, 0, 0);
        ViewHelper.getInstance().setScaledMargins(tvTitle, 0, 20, 0, 0);
        tvTitle.setPadding(dpToPx(40), 0, dpToPx(40), 0);
        tvDescription.setPadding(dpToPx(40), dpToPx(30), dpToPx(40), dpToPx(40));
        // Keeps the dialog at least 320 scaled units tall even when the description is short.
        rootView.setMinimumHeight(dpToPx(320));

        tvTitle.setText(title);
        tvDescription.setText(description);
    }
}
