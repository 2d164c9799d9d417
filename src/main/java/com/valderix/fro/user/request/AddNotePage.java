/*
 * A form screen, hosted as a fragment, that collects a delivery note and, when asked, a signer
 * name and phone. Callers build its arguments with createArguments, and onCreateView reads the
 * same keys back to prefill the inputs. The boolean argument decides whether the signer rows are
 * shown and whether they are checked. The back button asks the host to pop this fragment. The
 * finish button validates the input, then returns all three values as the activity's result and
 * finishes that activity.
 */
package com.valderix.fro.user.request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;

public class AddNotePage extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private ContentHost callback;
    /**
     * Bound in onCreateView, then read by onClick and by the background touch listener, so both
     * depend on the view having been created.
     */
    private EditText noteEdit , signNameEdit , signPhoneEdit;
    /**
     * Stays false when no arguments are given, which hides the signer rows and skips their
     * validation.
     */
    private boolean noteSignBy;

    /**
     * The keys written here must match the ones read back in onCreateView; renaming one on either
     * side silently leaves that field empty or false.
     */
    public static Bundle createArguments(String note , String signName  , String signPhone , boolean isNoteSignBy){
        Bundle bundle = new Bundle();
        bundle.putString("note" , note);
        bundle.putString("signName" , signName);
        bundle.putString("signPhone" , signPhone);
        bundle.putBoolean("isNoteSignBy" , isNoteSignBy);
        return bundle;
    }


//-------------------------------------------- 畫面生命週期 --------------------------------------------------


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must implement ContentHost, or this cast throws ClassCastException; a
        // callback that is already set is kept.
        super.onCreate(savedInstanceState);
        if(this.callback == null)
            this.callback = (ContentHost) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int padding;

        rootView = inflater.inflate(R.layout.user_addnote_main, container, false);



//toolbar
        View toolbar = rootView.findViewById(R.id.userAddNote_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar , screenWidth , -1 , ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

//左Btn
        ImageButton naviLeftBtn = rootView.findViewById(R.id.userAddNote_naviLeftBtn);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn , screenWidth , 64 , 64);
        ViewHelper.getInstance().setMargins(naviLeftBtn , ScreenDimens.scaledMargin , -1 , ScreenDimens.scaledMargin , -1);
        naviLeftBtn.setOnClickListener(this);

//中間title
        TextView naviMidTv = ((TextView) rootView.findViewById(R.id.userAddNote_naviMidTv));
        naviMidTv.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp40);

        TextView signNameDescriTv = rootView.findViewById(R.id.userAddNote_signName_descriTv);
        ViewHelper.getInstance().setScaledSize(signNameDescriTv , screenWidth , 600 , -1);
        ViewHelper.getInstance().setScaledMargins(signNameDescriTv , -1 , 50 , -1 , 10);
        signNameDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp30);

        signNameEdit = rootView.findViewById(R.id.userAddNote_signName_EditTv);
        ViewHelper.getInstance().setScaledSize(signNameEdit , screenWidth , 600 , -1);
        signNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp30);
        // The padding is computed once here and reused for the phone and note inputs, so those
        // later lines rely on this assignment running first.
        padding = ScreenDimens.scaleWidth(20); signNameEdit.setPadding(padding ,padding ,padding ,padding);
        // Signer name and phone are capped at 50 characters, while the note allows 100.
        ViewHelper.getInstance().setMaxLength(signNameEdit , 50);

        TextView signPhoneDescriTv = rootView.findViewById(R.id.userAddNote_signPhone_descriTv);
        ViewHelper.getInstance().setScaledSize(signPhoneDescriTv , screenWidth , 600 , -1);
        ViewHelper.getInstance().setScaledMargins(signPhoneDescriTv , -1 , 20 , -1 , 10);
        signPhoneDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp30);

        signPhoneEdit = rootView.findViewById(R.id.userAddNote_signPhone_EditTv);
        ViewHelper.getInstance().setScaledSize(signPhoneEdit , screenWidth , 600 , -1);
        signPhoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp30);
        signPhoneEdit.setPadding(padding ,padding ,padding ,padding);
        ViewHelper.getInstance().setMaxLength(signPhoneEdit , 50);


        View titleView = rootView.findViewById(R.id.userAddNote_titleView);
        ViewHelper.getInstance().setScaledSize(titleView , screenWidth , 600 , -1);
        ViewHelper.getInstance().setScaledMargins(titleView , -1 , 50 , -1 ,20);

        //icon
        ImageView titleIcon = rootView.findViewById(R.id.userAddNote_titleIcon);
        ViewHelper.getInstance().setScaledSize(titleIcon , screenWidth , 24 , 24);
        ViewHelper.getInstance().setBackgroundRes(titleIcon , R.drawable.ic_pen);

        //title
        TextView titleTv = rootView.findViewById(R.id.userAddNote_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp30);
        titleTv.setMinWidth(ScreenDimens.scaleWidth(100));

//edit
        noteEdit = rootView.findViewById(R.id.userAddNote_enterEditTv);
        ViewHelper.getInstance().setScaledSize(noteEdit , screenWidth , 600 , -1);
        noteEdit.setMinHeight(ScreenDimens.scaleWidth(300));
        noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp30);
        noteEdit.setPadding(padding ,padding ,padding ,padding);
        ViewHelper.getInstance().setMaxLength(noteEdit , 100);

//完成
        Button finishBtn = rootView.findViewById(R.id.userAddNote_finishBtn);
        ViewHelper.getInstance().setScaledSize(finishBtn , screenWidth , 600 , 90);
        ViewHelper.getInstance().setScaledMargins(finishBtn , -1 , 100 , -1 , 20);
        finishBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX , ScreenDimens.dp30);
        finishBtn.setOnClickListener(this);

//遮罩
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtil.setSoftInputVisible(getContext() , false , noteEdit);
                // Returning false leaves the touch unconsumed, so normal handling still runs after
                // the keyboard is hidden.
                return false;
            }
        });

        // Without arguments the inputs keep their layout defaults and noteSignBy keeps its false
        // default.
        if(getArguments() != null) {
            this.noteEdit.setText(getArguments().getString("note"));
            this.noteSignBy = getArguments().getBoolean("isNoteSignBy");
            this.signNameEdit.setText(getArguments().getString("signName"));
            this.signPhoneEdit.setText(getArguments().getString("signPhone"));
        }

        //隱藏簽收人資訊
        if(noteSignBy){
            signNameDescriTv.setVisibility(View.VISIBLE);
            signPhoneDescriTv.setVisibility(View.VISIBLE);
            signNameEdit.setVisibility(View.VISIBLE);
            signPhoneEdit.setVisibility(View.VISIBLE);
        }else{
            signNameDescriTv.setVisibility(View.GONE);
            signPhoneDescriTv.setVisibility(View.GONE);
            signNameEdit.setVisibility(View.GONE);
            signPhoneEdit.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


//-------------------------------------------- 外部按鈕監聽 --------------------------------------------------

    @Override
    public void onClick(View v) {
        // Only the two registered buttons are handled; clicks from any other id fall through
        // unhandled.
        switch (v.getId()){
            case R.id.userAddNote_naviLeftBtn:
                callback.popFragment();
                break;
            case R.id.userAddNote_finishBtn:
                String note , signName  , signNamePhone;
                // Input is trimmed first, so text made only of whitespace counts as empty in the
                // checks below.
                note = this.noteEdit.getText().toString().trim();
                signName = this.signNameEdit.getText().toString().trim();
                signNamePhone = this.signPhoneEdit.getText().toString().trim();

                // When the signer rows are hidden these checks are skipped, yet the signer values
                // still go into the result, holding whatever the arguments prefilled.
                if(noteSignBy){
                    if(TextUtils.isEmpty(signName)) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_sign_name));
                        return;
                    }
                    // The phone must have at least 8 characters after trimming: for example,
                    // "1234567" (7) is rejected with a toast, while "12345678" passes. The first
                    // failing check returns early, so only one toast shows per tap.
                    if(TextUtils.isEmpty(signNamePhone) || signNamePhone.length() < 8) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_sign_phone));
                        return;
                    }
                }

                // The extras reuse the same keys as the arguments, so the caller can read "note",
                // "signName" and "signPhone" back from the returned Intent.
                Intent data = new Intent();
                data.putExtra("note" , note );
                data.putExtra("signName" , signName );
                data.putExtra("signPhone" , signNamePhone );
                // The result is set on the host activity, which then finishes, whereas the back
                // button only pops this fragment.
                getActivity().setResult(Activity.RESULT_OK ,data );
                getActivity().finish();
                break;
        }
    }

}
