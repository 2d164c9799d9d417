/*
 * Displays a promotional poster image in a non-cancelable dialog; the poster can link to a web
 * address or an in-app notice page. In normal use loadPoster runs first: Glide fetches the image,
 * and only when it arrives is the dialog shown. Showing runs onCreate and initViews, which create
 * posterView, and the image is then put into it. The loaded flag tells the overridden show()
 * whether it still needs to load the image itself, for callers that show the dialog directly.
 */
package com.valderix.fro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valderix.fro.notiPage.NotiPageMain;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;

public class PosterDialog extends AlertDialog {
    private String imageUrl;

    private ImageView posterView;

    /**
     * linkType 1 makes the poster clickable, and actionType then picks the target: 1 opens linkUrl
     * through an ACTION_VIEW intent, and 2 opens a notice page for targetId.
     */
    private int linkType, actionType;
    private String linkUrl;
    private int targetId;

    /**
     * This flag is set only by the Glide callback; while it is false, show() starts its own image
     * load.
     */
    private boolean loaded = false;

    public PosterDialog(Context context, String imageUrl, int linkType, String linkUrl, int actionType, int targetId) {
        super(context);
        this.imageUrl = imageUrl;
        this.linkType = linkType;
        this.linkUrl = linkUrl;
        this.actionType = actionType;
        this.targetId = targetId;
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        int screenWidth = ExpressApplication.getInstance().screenWidth;

        posterView = (ImageView) findViewById(R.id.posterDialog_main_showImv);
        ViewHelper.getInstance().setScaledSize(posterView, screenWidth, 550, 735);

        View closeLine = findViewById(R.id.posterDialog_main_closeLine);
        ViewHelper.getInstance().setScaledSize(closeLine, screenWidth, 3, 50);

        Button closeBtn = (Button) findViewById(R.id.posterDialog_main_closeBtn);
        ViewHelper.getInstance().setScaledSize(closeBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setBackgroundRes(closeBtn, R.drawable.ic_close_white);
        // The close button and a handled poster click are the only ways out, because onCreate
        // makes the dialog non-cancelable.
        closeBtn.setOnClickListener(v -> PosterDialog.this.dismiss());

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.posterShow_Dialog_Progressbar);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 100, 100);

        if (linkType == 1) {
            posterView.setOnClickListener(v -> {
                if (actionType == 1) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                } else if (actionType == 2) {
                    // replaceFragment is called on the activity registered in ExpressApplication,
                    // not on this dialog's context.
                    NotiPageMain fragment = NotiPageMain.newInstance(targetId, linkUrl);
                    ExpressApplication.getInstance().getCurrentActivity().replaceFragment(fragment, true, false, false);
                } else {
                    // Unknown action types leave the dialog open.
                    return;
                }
                PosterDialog.this.dismiss();
            });
        } else {
            // The poster is disabled so that taps on a poster without a link do nothing.
            posterView.setEnabled(false);
        }
    }

    public void loadPoster() {
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.common_default_pic);

        // the dialog is shown only once the poster image has been loaded
        Glide.with(getContext())
                .load(imageUrl)
                .apply(requestOptions)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        Logger.info("Poster", "Load finished");
                        loaded = true;
                        // show() comes before setImageDrawable because posterView is only assigned
                        // in initViews, which runs from onCreate during the first show().
                        PosterDialog.this.show();
                        posterView.setImageDrawable(resource);
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            window.setWindowAnimations(android.R.style.Animation_Dialog);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The content must be set before initViews looks up its views.
        setContentView(R.layout.update_poster_dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initViews();
    }

    @Override
    public void show() {
        Logger.info("Poster", "Start Show");
        super.show();
        // posterView exists here because super.show() has already run onCreate. A dialog shown
        // without a finished loadPoster loads the image now through GlideUtil.
        if (!loaded) {
            GlideUtil.loadUrlImage(getContext(), imageUrl).into(posterView);
        }
    }
}
