/*
 * Turns a negative status code from an API call into feedback for the user. showError maps most
 * codes to a localized string resource and shows it as a toast. Codes -333, -666 and -888 go to
 * showErrorDialog instead. That method parses the response body as JSON and shows its Chinese
 * message in an alert on an Activity taken from activityProvider, or from the application's
 * current activity when no provider is set. Only -333 acts on confirmation: it ends the session
 * and opens the login fragment in a modal container. Code -3 and every unlisted code produce no
 * feedback at all.
 */
package com.valderix.fro.apiUtil;

import android.app.Activity;
import android.content.Intent;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

public class ErrorHandler {
    /**
     * Static hook that picks the Activity hosting the error dialog, shared by all callers; when
     * null, showErrorDialog falls back to ExpressApplication's current activity.
     */
    public static ActivityProvider activityProvider;

    /**
     * The switch only chooses a message, and a single toast is shown after it when a message was
     * set. Dialog codes leave message null, so they never toast as well. For example, statusCode
     * -4001 sets message to invalid_veriCode_expired, which is then toasted, and responseString is
     * ignored.
     */
    public static void showError(int statusCode, String responseString) {
        String message = null;
        switch (statusCode) {
            // Codes -1, -2, -999, -100, -8 and -201 all give the same invalid_internet text.
            case -1:
                message = ExpressApplication.getInstance().getString(R.string.invalid_internet);
                break;
            case -2:
                message = ExpressApplication.getInstance().getString(R.string.invalid_internet);
                break;
            case -999:
                message = ExpressApplication.getInstance().getString(R.string.invalid_internet);
                break;
            case -100:
                message = ExpressApplication.getInstance().getString(R.string.invalid_internet);
                break;
            // -3 sets no message, so the method ends without showing anything.
            case -3:
                break;
            case -202:
                message = ExpressApplication.getInstance().getString(R.string.invalid_login_yet);
                break;
            case -8:
                message = ExpressApplication.getInstance().getString(R.string.invalid_internet);
                break;
            case -7:
                message = ExpressApplication.getInstance().getString(R.string.invalid_content_notFound);
                break;
            case -201:
                message = ExpressApplication.getInstance().getString(R.string.invalid_internet);
                break;
            case -3001:
                message = ExpressApplication.getInstance().getString(R.string.invalid_login_nameOrPwd);
                break;
            case -1001:
                message = ExpressApplication.getInstance().getString(R.string.invalid_veri_phone);
                break;
            case -2001:
                message = ExpressApplication.getInstance().getString(R.string.invalid_phoneNumber_alreadyExist);
                break;
            case -4001:
                message = ExpressApplication.getInstance().getString(R.string.invalid_veriCode_expired);
                break;
            case -4002:
                message = ExpressApplication.getInstance().getString(R.string.invalid_about_veriCode);
                break;
            case -4003:
                message = ExpressApplication.getInstance().getString(R.string.invalid_intent_timeTooLong);
                break;
            case -1002:
                message = ExpressApplication.getInstance().getString(R.string.phone_not_register);
                break;
            case -5001:
                message = ExpressApplication.getInstance().getString(R.string.invalid_identity_num);
                break;
            case -7001:
                message = ExpressApplication.getInstance().getString(R.string.Invalid_withdrawals_password);
                break;
            case -6001:
                message = ExpressApplication.getInstance().getString(R.string.Invalid_Apply_repeate);
                break;
            case -6002:
                message = ExpressApplication.getInstance().getString(R.string.Invalid_Applyed_finish);
                break;
            case -10001:
                message = ExpressApplication.getInstance().getString(R.string.invalid_couponCode_error);
                break;
            case -10002:
                message = ExpressApplication.getInstance().getString(R.string.invalid_couponCode_expired);
                break;
            case -10003:
                message = ExpressApplication.getInstance().getString(R.string.invalid_couponCode_used);
                break;
            case -9001:
                message = ExpressApplication.getInstance().getString(R.string.invalid_payWay_postageerror);
                break;
            case -1005:
                message = ExpressApplication.getInstance().getString(R.string.invalid_payWay_canNotCourier);
                break;
            case -20003:
                message = ExpressApplication.getInstance().getString(R.string.invalid_withdrawals_money);
                break;
            case -9002:
                message = ExpressApplication.getInstance().getString(R.string.invalid_request_recall);
                break;
            case -12:
                message = ExpressApplication.getInstance().getString(R.string.invalid_request_city);
                break;
            case -1006:
                message = ExpressApplication.getInstance().getString(R.string.invalid_accept_order);
                break;
            case -10007:
                message = ExpressApplication.getInstance().getString(R.string.invalid_couponCode_overNum);
                break;

            case -10005:
                message = ExpressApplication.getInstance().getString(R.string.invalid_pickup_code);
                break;
            case -10006:
                message = ExpressApplication.getInstance().getString(R.string.invalid_pickup_location);
                break;
            case -10009:
                message = ExpressApplication.getInstance().getString(R.string.invalid_sign_location);
                break;
            case -10008:
                message = ExpressApplication.getInstance().getString(R.string.invalid_sign_code);
                break;
            case -20001:
                message = ExpressApplication.getInstance().getString(R.string.userOrder_find_cancel);
                break;
            case -20002:
                message = ExpressApplication.getInstance().getString(R.string.userOrder_find_hadSign);
                break;
            case -20004:
                message = ExpressApplication.getInstance().getString(R.string.invalid_userOrder_hadCancel);
                break;
            case -1007:
                message = ExpressApplication.getInstance().getString(R.string.findPhone_number_difference);
                break;
            case -20005:
                message = ExpressApplication.getInstance().getString(R.string.invalid_withdrawals_account);
                break;
            case -20006:
                message = ExpressApplication.getInstance().getString(R.string.invalid_withdrawals_veriName);
                break;
            case -20007:
                message = ExpressApplication.getInstance().getString(R.string.invalid_withdrawals_weChatCode);
                break;
            case -20008:
                message = ExpressApplication.getInstance().getAppContext().getString(R.string.expressAppealErrorOrderAlreadyAppealed);
                break;
            case -2005:
                message = ExpressApplication.getInstance().getAppContext().getString(R.string.invalid_code_hasChanged);
                break;
            case -2006:
                message = ExpressApplication.getInstance().getAppContext().getString(R.string.invalid_code_hasRepeat);
                break;
            // The dialog codes pass responseString on, because their text comes from the server
            // body rather than from a string resource.
            case -333:
                //Loggout
                showErrorDialog(statusCode, responseString);
                break;
            // -666 and -888 show the same dialog, but the confirm listener runs no action for
            // them.
            case -666:
                showErrorDialog(statusCode, responseString);
                break;
            case -888:
                showErrorDialog(statusCode, responseString);
                break;
            // An unlisted code leaves message null, so the user sees nothing.
            default:
                String msgError = "UnKonwErrorCode" + statusCode;
                break;
        }
        if (message != null) {
            ViewHelper.getInstance().showToast(message);
        }
    }

    /**
     * responseString must be JSON that Gson can map onto ResultData.errorJsonResult; its iMsg_zh
     * field becomes the alert text.
     */
    private static void showErrorDialog(int statusCode, String responseString) {
        Logger.log("adapter", "aJsonString======" + responseString);
        Gson gson = new Gson();
        ResultData.errorJsonResult dataItem = gson.fromJson(responseString, ResultData.errorJsonResult.class);
        final String alertMessage = dataItem.iMsg_zh;
        Activity activity = null;
        //弹出dialog，点击确定重登陆

        if (ErrorHandler.activityProvider != null) {
            activity = ErrorHandler.activityProvider.getActivity();
        } else {
            activity = ExpressApplication.getInstance().getCurrentActivity();
        }
        // Copied into final locals so the anonymous listener below can capture them.
        final int code = statusCode;
        final Activity dialogActivity = activity;
        // Only the right button gets a label (certain), and its click is the only one the listener
        // handles; the title is the reminder string.
        CommonAlertDialog commonAlertDialog = new CommonAlertDialog(activity, false, activity.getString(R.string.reminder), alertMessage, null, activity.getString(R.string.certain));
        commonAlertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                // Re-login happens only for -333; other dialog codes just close on confirm.
                if (code == -333) {
                    //Loggout
                    SessionUtil.getInstance().logout(false);

                    // ModalActivityContainer is told which fragment to host through the
                    // "contentFragment" extra, here the LoginMain class name.
                    Intent intent = new Intent(dialogActivity, ModalActivityContainer.class);
                    intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                    dialogActivity.startActivity(intent);
                    // Finishing the dialog's activity after launching login keeps Back from
                    // returning to it.
                    dialogActivity.finish();
                    // When the dialog ran on the root container, nothing more is closed. Otherwise
                    // the application's current activity is finished as well.
                    if (dialogActivity instanceof RootContainerActivity) return;
                    ExpressApplication.getInstance().getCurrentActivity().finish();
                }
            }
        });
        commonAlertDialog.show();
    }

    /**
     * Implement this and assign it to activityProvider so that showErrorDialog uses a specific
     * Activity.
     */
    public interface ActivityProvider {
        public Activity getActivity();
    }

}
