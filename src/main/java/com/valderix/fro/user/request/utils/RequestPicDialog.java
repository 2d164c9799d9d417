/*
 * Bottom-anchored dialog that collects up to three picture paths in a horizontal RecyclerView with
 * an add button beside it. onCreate sizes the window to the screen width and calls initViews,
 * which builds the adapter and the button; addPic and getPicPaths use that adapter, so they work
 * only after the dialog has been created. Clicking the add button only notifies the
 * OnAddPicListener; paths arrive through addPic. After each addPic, and whenever the adapter
 * reports an image change, updateAddButton hides the button at three pictures and shows it below
 * that.
 */
package com.valderix.fro.user.request.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.appeal.ExpressAppealImagesAdapter;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.util.ViewHelper;

import java.util.List;

public class RequestPicDialog extends AlertDialog {
    private int screenWidth;   // width of device screen

    private Context context;
    private RecyclerView picList;
    private Button addButton;
    private ExpressAppealImagesAdapter picAdapter;
    private OnAddPicListener onAddPicListener;

    public RequestPicDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void initViews(){
        Space spaceTop = (Space)findViewById(R.id.requestPic_topSpace);
        Space spaceBom = (Space)findViewById(R.id.requestPic_bomSpace);
        ViewHelper.getInstance().setScaledSize(spaceTop, screenWidth, 600, 50);
        ViewHelper.getInstance().setScaledSize(spaceBom, screenWidth, 600, 50);

        // 初始化 recycleView
        picList = (RecyclerView)findViewById(R.id.requestType_pic_listView);
        picAdapter = new ExpressAppealImagesAdapter(getContext(), picChangeListener);
        picList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        picList.setAdapter(picAdapter);

        // Pixel sizes derived from the width scale: 10 units of padding above and below the button
        // content, and a 50-unit square for the plus icon.
        int offset = (int)(ScreenDimens.widthScale * 10);
        int imgSize = (int)(ScreenDimens.widthScale * 50);
        addButton = (Button)findViewById(R.id.requestType_pic_addBtn);
        ViewHelper.getInstance().setScaledSize(addButton, screenWidth, 120, 120);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        addButton.setPadding(0, offset, 0, offset);
        Drawable drawable = DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_plus_big);
        // setCompoundDrawables draws the drawable at the bounds it already has, so the bounds must
        // be set first or the icon has no size.
        drawable.setBounds(0, 0, imgSize, imgSize);
        addButton.setCompoundDrawables(null, drawable, null, null);
        addButton.setOnClickListener(addClickListener);
    }

    private void updateAddButton(){
        // A null adapter counts as addable; with 0 to 2 pictures the button is shown and enabled,
        // and at 3 or more it is removed from layout (GONE) and disabled.
        boolean addable = picAdapter==null || picAdapter.getItemCount()<3;

        addButton.setVisibility(addable?View.VISIBLE:View.GONE);
        addButton.setEnabled(addable);
    }

    public List<String> getPicPaths(){
        return picAdapter.getPaths();
    }

    public void setOnAddPicListener(OnAddPicListener listener) {
        onAddPicListener = listener;
    }

    public void addPic(String picPath){
        picAdapter.addItem(picPath);
        updateAddButton();
    }

    /**
     * Reacts only to the add button's id; with no listener set, the click does nothing.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.requestType_pic_addBtn:
                    if (onAddPicListener != null)
                        onAddPicListener.onAddPic();
                    break;
            }
        }
    };

    /**
     * Keeps the add button in step with changes the adapter reports itself, not only with those
     * made through addPic.
     */
    private ExpressAppealImagesAdapter.OnImagesChangedListener picChangeListener
            = () -> updateAddButton();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView so the window and initViews can be sized against it.
        screenWidth = ExpressApplication.getInstance().screenWidth;

        setContentView(R.layout.user_request_pic_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // let the soft keyboard show for the dialog's inputs
        window.setWindowAnimations(R.style.pop_bom_animation);
        initViews();
    }

    public interface OnAddPicListener {
        void onAddPic();
    }

}
