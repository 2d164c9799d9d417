/*
 * Runs a red-envelope bonus dialog: the open button first requests the bonus for bonusId, and on
 * success fills in the amount and week range and plays an opening animation. The received flag
 * ties the two taps together: false sends the request, true makes the same button dismiss. Replies
 * arrive through the WebUtil.ResultListener methods, and both of them hide the progress bar and
 * re-enable the button. The views these paths touch are found only in onCreate, so they rely on it
 * having run first.
 */
package com.valderix.fro.expressUser.homePage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

public class RedBagDialog extends AlertDialog implements View.OnClickListener, WebUtil.ResultListener {
    private TextView timeView, moneyView, envelopeTitleView;
    private Button openButton;
    private View envelopeView, openSealView, infoView, sealView;
    private Context context;
    private WebUtil webUtil;
    private ProgressBar progressBar;
    /**
     * Sent as the bonusId request parameter, turned into a string.
     */
    private int bonusId;
    /**
     * A listener of this class's own type, separate from Dialog's listener; only the dismiss
     * override below calls it.
     */
    private OnDismissListener dismissListener;
    /**
     * slideDistance is in unscaled units and set only in onCreate; screenWidth is read once in the
     * constructor and passed to each setScaledSize call.
     */
    private int slideDistance, screenWidth;
    /**
     * True after a successful reply; decides whether the open button requests the bonus or closes
     * the dialog.
     */
    private boolean received;

    public RedBagDialog(Context context, int bonusId) {
        super(context);
        // WebUtil is given a callback that opens the invalid-token dialog.
        webUtil = new WebUtil(() -> showInvalidTokenDialog());
        this.context = context;
        this.screenWidth = ExpressApplication.getInstance().screenWidth;
        this.bonusId = bonusId;
    }

    /**
     * Plays the opening in two stages: the closed seal flips 180 degrees around its X axis over
     * 500 ms, and when that ends three 500 ms slides start together. The envelope moves down by
     * scaleWidth(slideDistance) while the info panel rises from that offset to its place and the
     * open seal drops from the opposite offset, so all three move the same distance.
     */
    private void startOpenAnimation() {
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(infoView,
                "translationY",
                ScreenDimens.scaleWidth(slideDistance), 0).setDuration(500);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(envelopeView,
                "translationY",
                0, ScreenDimens.scaleWidth(slideDistance)).setDuration(500);
        anim3.addListener(new Animator.AnimatorListener() {
            // anim3 is started first in the chain, so its start callback reveals the info panel
            // and open seal and hides the closed seal as the slides begin.
            @Override
            public void onAnimationStart(Animator animation) {
                infoView.setVisibility(View.VISIBLE);
                openSealView.setVisibility(View.VISIBLE);
                sealView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the envelope stops, the title and button switch to their received texts;
                // received is already true, so the button now dismisses.
                envelopeTitleView.setText(context.getString(R.string.redbag_haveGet_title));
                openButton.setText(R.string.ok);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(openSealView,
                "translationY",
                -ScreenDimens.scaleWidth(slideDistance), 0).setDuration(500);


        ObjectAnimator anim1 = ObjectAnimator.ofFloat(sealView,
                "rotationX", 0, 180.0f).setDuration(500);
        anim1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                anim3.start();
                anim4.start();
                anim2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim1.start();
    }

    /**
     * Shows progress and disables the button so another tap cannot send a second request while
     * this one is pending; onError and onSuccess undo both.
     */
    private void requestBonus() {
        progressBar.setVisibility(View.VISIBLE);
        openButton.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("bonusId", String.valueOf(bonusId));
        webUtil.sendRequest("receivebonus", params, null, true, true, this);
    }

    private void showInvalidTokenDialog() {
        // Only a right button text is given, so onRightClick is the only handler that does
        // anything.
        final CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false,
                getContext().getString(R.string.reminder),
                getContext().getString(R.string.invalid_token_error),
                null, getContext().getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                // Logs out only when a session exists, then opens the login screen in
                // ModalActivityContainer by naming its class in the contentFragment extra.
                if (SessionUtil.getInstance().isLoggedIn()) {
                    SessionUtil.getInstance().logout(false);
                }
                Intent intent = new Intent(getContext(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                getContext().startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public RedBagDialog setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public void onError(String requestName, int errorNumber, int suberror, String errorMsg) {
        progressBar.setVisibility(View.GONE);
        // Resets received so the next tap retries the request instead of dismissing.
        received = false;
        openButton.setEnabled(true);
        // Two error numbers close the dialog with their own toast, redbag_haveReceived or
        // redbag_haveExpired; any other goes to ErrorHandler and the dialog stays open for a
        // retry.
        if (errorNumber == -20009) {
            ViewHelper.getInstance().showToast(context.getString(R.string.redbag_haveReceived));
            dismiss();
        } else if (errorNumber == -10002) {
            ViewHelper.getInstance().showToast(context.getString(R.string.redbag_haveExpired));
            dismiss();
        } else {
            ErrorHandler.showError(errorNumber, errorMsg);
        }
    }

    @Override
    public void onSuccess(String requestName, String result) {
        // received is set before the requestName check, so any successful reply switches the
        // button to dismiss.
        received=true;
        progressBar.setVisibility(View.GONE);
        openButton.setEnabled(true);
        if (requestName.equalsIgnoreCase("receivebonus")) {
            Gson gson = new Gson();
            ResultData.receiveBonusResult receiveBonusResult = gson.fromJson(result, ResultData.receiveBonusResult.class);
            // Formats iMoney with Locale.CHINA so the number format does not follow the device
            // locale.
            moneyView.setText(String.format(Locale.CHINA,getContext().getString(R.string.moneyFormat), receiveBonusResult.iMoney));
            // Fills the week range from the reply's start and end values through a two-argument
            // string resource.
            timeView.setText(context.getString(R.string.redbag_date_split, receiveBonusResult.iWeekStart, receiveBonusResult.iWeekEnd));
            startOpenAnimation();
        }
    }

    @Override
    public void dismiss() {
        // The custom listener runs after the dialog is dismissed, including the dismissals from
        // onError and from the button.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.courier_redBag_openBtn) {
            // The same button serves both steps: before a successful reply it requests, afterwards
            // it closes.
            if (received) {
                dismiss();
            } else {
                requestBonus();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.courier_redbag_withanim);
        // Set before the layout calls below because the envelope and open seal margins depend on
        // it: they get 200 and 332 where the closed seal gets 132.
        slideDistance = 200;
        View rootView = findViewById(R.id.courier_redBag_rootView);
        ViewHelper.getInstance().setScaledSize(rootView, screenWidth, -1, 1060);

        openSealView = findViewById(R.id.courier_redBag_envelope_seal_open);
        ViewHelper.getInstance().setScaledSize(openSealView, screenWidth, 604, 136);
        ViewHelper.getInstance().setBackgroundImage(openSealView, R.drawable.courier_envelope_seal_open);
        ViewHelper.getInstance().setScaledMargins(openSealView, -1, slideDistance + 132, -1, -1);

        sealView = findViewById(R.id.courier_redBag_envelope_seal);
        ViewHelper.getInstance().setScaledSize(sealView, screenWidth, 604, 136);
        ViewHelper.getInstance().setScaledMargins(sealView, -1, 132, -1, -1);
        ViewHelper.getInstance().setBackgroundImage(sealView, R.drawable.courier_envelope_seal);
        infoView = findViewById(R.id.courier_redBag_info);
        ViewHelper.getInstance().setScaledSize(infoView, screenWidth, 550, 500);
        TextView titleView = findViewById(R.id.courier_redBag_titleTv);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        moneyView = findViewById(R.id.courier_redBag_moneyTv);
        moneyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp60);
        ViewHelper.getInstance().setScaledMargins(moneyView, -1, 30, -1, 30);

        timeView = findViewById(R.id.courier_redBag_timeTv);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        TextView warnView = findViewById(R.id.courier_redBag_warnTv);
        ViewHelper.getInstance().setScaledMargins(warnView, -1, 15, -1, 30);
        warnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        envelopeView = findViewById(R.id.courier_redBag_envelope);
        ViewHelper.getInstance().setScaledSize(envelopeView, screenWidth, 604, 660);
        ViewHelper.getInstance().setScaledMargins(envelopeView, -1, slideDistance, -1, -1);
        envelopeView.setBackgroundResource(R.drawable.courier_envelope);

        envelopeTitleView = findViewById(R.id.courier_redBag_envelope_titleTv);
        envelopeTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledSize(envelopeTitleView, screenWidth, 500, -1);

        openButton = findViewById(R.id.courier_redBag_openBtn);
        ViewHelper.getInstance().setScaledMargins(openButton, -1, 50, -1, -1);
        ViewHelper.getInstance().setScaledSize(openButton, screenWidth, 180, 180);

        openButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp60);
        openButton.setOnClickListener(this);
        openButton.setBackgroundResource(R.drawable.drawer_redbag_circle_btnbg);

        progressBar = findViewById(R.id.courier_redBag_progressbar);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 80, 80);

        // The info panel and open seal start hidden; the animation reveals them after a successful
        // request.
        infoView.setVisibility(View.GONE);
        openSealView.setVisibility(View.GONE);
        envelopeTitleView.setText(context.getString(R.string.redbag_notGet_title));
        openButton.setText(context.getString(R.string.redbag_notGet_goOpen));
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        // Back presses and outside taps may close the dialog at any stage, including while a
        // request is pending.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    @FunctionalInterface
    public interface OnDismissListener {
        void onDismiss();
    }
}
