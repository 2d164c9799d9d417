/*
 * Shows a centered dialog listing cancel reasons through ReasonAdapter. Tapping a row selects it,
 * shows its description and opens a free-text field only when the reason text matches the "other"
 * string resource. OK needs a selected row, and text in the field when that row is "other"; it
 * then dismisses the dialog and passes the selected reason id and the text to the listener. The
 * adapter holds the selected row, and the OK handler reads it from there.
 */
package com.valderix.fro.user.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;

import java.util.ArrayList;

public class CancelReasonDialog extends AlertDialog{
    private String tag = CancelReasonDialog.class.getSimpleName();
    private int dialogWidth;
    private String title;
    /**
     * Passed to the adapter as it is; if it is null, the adapter reports zero rows.
     */
    private ArrayList<ContentData.CancelReason> reasons;

    //Views
    private ReasonAdapter reasonAdapter;
    private EditText otherEdit;
    private TextView descriptionTv;

    private CancelReasonDialog.OnReasonSelectedListener listener;

    public interface OnReasonSelectedListener{
        void onReasonSelected(int reasonId, String others);
    }

    public CancelReasonDialog(Context context, String title, ArrayList<ContentData.CancelReason> reasons) {
        super(context);
        this.title = title;
        this.reasons = reasons;
    }

    /**
     * Looks views up with findViewById, so it only runs after setContentView in onCreate. It sizes
     * every part from dialogWidth, then attaches the adapter and the click handlers.
     */
    private void initViews(){
        //設置可以取消
        setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        //Views
        View mainLayout = findViewById(R.id.cancelOder_reasonDialog_layout);
        mainLayout.setBackgroundResource(R.drawable.bg_round_rect_white_fill);

        View menuMarView = findViewById(R.id.cancelOder_reasonDialog_bomMarView);
        ViewHelper.getInstance().setScaledSize(menuMarView,dialogWidth,660,50);

        TextView titleTv = (TextView) findViewById(R.id.cancelOder_reasonDialog_titleTv);
        ViewHelper.getInstance().setScaledSize(titleTv,dialogWidth,550,-1);
        ViewHelper.getInstance().setScaledMargins(titleTv,-1,50,-1,50);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);

        ListView listView = (ListView)findViewById(R.id.cancelOder_reasonDialog_listView);
        ViewHelper.getInstance().setScaledSize(listView,dialogWidth,550,-1);
        listView.setMinimumHeight(ScreenDimens.scaleWidth(500));

        otherEdit = (EditText) findViewById(R.id.cancelOder_reasonDialog_otherEdit);
        ViewHelper.getInstance().setScaledSize(otherEdit,dialogWidth,550,-1);
        otherEdit.setMinHeight(ScreenDimens.scaleWidth(80));
        otherEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        otherEdit.setBackgroundResource(R.drawable.common_edit_bg);
        ViewHelper.getInstance().setScaledMargins(otherEdit,-1,10,-1,10);

        View lineView = mainLayout.findViewById(R.id.cancelOder_reasonDialog_bomLine);
        ViewHelper.getInstance().setScaledSize(lineView,dialogWidth,550,1);
        ViewHelper.getInstance().setTiledBackground(lineView,R.drawable.user_pay_dot_line,true,false);

        descriptionTv = (TextView)findViewById(R.id.cancelOder_reasonDialog_fineDescriTv);
        ViewHelper.getInstance().setScaledSize(descriptionTv,dialogWidth,550,-1);
        descriptionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        descriptionTv.setMinHeight(ScreenDimens.scaleWidth(60));

        Button okBtn = (Button) findViewById(R.id.cancelOder_reasonDialog_okBtn);
        ViewHelper.getInstance().setScaledSize(okBtn,dialogWidth,550,95);
        okBtn.setBackgroundResource(R.drawable.common_green_btn);
        ViewHelper.getInstance().setMargins(okBtn,-1,25,-1,-1);
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        okBtn.setOnClickListener(okClickListener);

        TextView bomNoteTv = (TextView)findViewById(R.id.cancelOder_reasonDialog_bomNoteTv);
        ViewHelper.getInstance().setScaledSize(bomNoteTv,dialogWidth,550,-1);
        bomNoteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
        bomNoteTv.setMinimumHeight(ScreenDimens.scaleWidth(60));

        //Data
        titleTv.setText(title);
        reasonAdapter = new ReasonAdapter(getContext(),reasons);
        listView.setAdapter(reasonAdapter);

        // The adapter stores the selection and redraws the rows, and the description line changes
        // to the trimmed text of the chosen reason.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ContentData.CancelReason reason = (ContentData.CancelReason)reasonAdapter.getItem(position);
            otherEdit.clearComposingText();
            reasonAdapter.setSelectedIndex(position);
            descriptionTv.setText(reason.iDescription.trim());
            // The reason text is compared, ignoring case, with the localized "other" string, so
            // the field appears only when the text matches that resource exactly.
            if(reason.iReason.equalsIgnoreCase(getContext().getString(R.string.userRequest_package_type_other))){
                otherEdit.setVisibility(View.VISIBLE);
                otherEdit.clearComposingText();
                otherEdit.requestFocus();
                // Focuses the field and opens the keyboard, so the user can type the reason
                // straight away.
                CommonUtil.setSoftInputVisible(getContext(), true,otherEdit);
            }else{
                // Any other reason hides the field and the keyboard; text already typed stays in
                // the field.
                otherEdit.setVisibility(View.GONE);
                otherEdit.clearFocus();
                CommonUtil.setSoftInputVisible(getContext(), false,otherEdit);
            }
        });
        // Tapping the dialog background hides the keyboard.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.setSoftInputVisible(getContext(), false,otherEdit);
            }
        });

    }

    public void setListener(CancelReasonDialog.OnReasonSelectedListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set to the full screen width and wraps its content in height.
        dialogWidth = ExpressApplication.getInstance().screenWidth;
        setContentView(R.layout.user_cancel_reason_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this AlertDialog bring up the soft
        // keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setWindowAnimations(R.style.pop_bom_animation);

        initViews();
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.cancelOder_reasonDialog_okBtn:
                    // -1 means no row has been picked. The check must come before
                    // getSelectedReason, which would look up the list at index -1.
                    if(reasonAdapter.getSelectedPosition() < 0){
                        ViewHelper.getInstance().showToast(getContext().getString(R.string.invalid_cancel_reason));
                        return;
                    }
                    // Earlier typed text stays in the hidden field. It is passed as others only
                    // when the "other" reason is chosen.
                    String others = reasonAdapter.getSelectedReason().equalsIgnoreCase(getContext().getString(R.string.userRequest_package_type_other))
                            ? otherEdit.getText().toString().trim() : "";
                    // For example, picking "other" and typing only spaces trims to "", so a toast
                    // appears and the dialog stays open.
                    if(reasonAdapter.getSelectedReason().equalsIgnoreCase(getContext().getString(R.string.userRequest_package_type_other))
                            && others.isEmpty()){
                        ViewHelper.getInstance().showToast(getContext().getString(R.string.userRequest_cancle_other_null));
                        return;
                    }
                    CancelReasonDialog.this.dismiss();
                    if(listener != null){
                        // others is "" for any reason other than "other", and holds the trimmed
                        // typed text for "other".
                        listener.onReasonSelected(reasonAdapter.getSelectedId(),others);
                    }
                    break;
            }
        }
    };
}
