/*
 * Bottom-anchored dialog in which the user picks an item type from a grid, can type a custom type,
 * and enters a declared worth before submitting. The type names come from one comma-separated
 * string resource. A grid click stores the label in selectedType; for the label matching the
 * 'other' string it also sets selectedIndex to that position and shows the free-text field with
 * the keyboard. The submit handler takes the typed text when selectedIndex is not -1, otherwise
 * selectedType, checks it and the worth, then passes both to OnSubmitListener and dismisses. The
 * grid adapter highlights whichever cell equals selectedType.
 */
package com.valderix.fro.user.request.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;

public class RequestTypeDialog extends AlertDialog{
    private Context context;
    private OnSubmitListener submitListener;
    private int screenWidth;

    private int itemMinHeight;
    private String typeNames[];
    private TypeListAdapter typeAdapter;
    private EditText otherEdit;
    private EditText worthEdit;
    private String selectedType;        // 保存选择的物品类型
    /**
     * Position of the 'other' cell while it is selected, otherwise -1; submit uses it to decide
     * whether the typed text replaces selectedType.
     */
    private int selectedIndex = -1;

    /**
     * Mirrors the last setOtherInputVisible call and is read through isOtherInputVisible.
     */
    private boolean otherInputVisible = false;

    public RequestTypeDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void initViews(){
        // Must be set before the adapter builds its first cell, because ItemHolder scales it into
        // each cell's minimum height.
        itemMinHeight = 60;
        int height;

        // A press on the root that no child consumes drops focus from the text fields and hides
        // the keyboard; returning true consumes every event that reaches the root itself.
        findViewById(R.id.requestType_rootView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setOtherInputVisible(false);
                }
                return true;
            }
        });

        // 1. 进行物品类型选择部分的布局——选择
        TextView typeTV = (TextView)findViewById(R.id.requestType_titleTv);
        ViewHelper.getInstance().setScaledSize(typeTV, screenWidth, 660, 120);
        typeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        GridView gridView = (GridView)findViewById(R.id.requestType_showGridView);
        // Room for three rows of cells plus spacing: 3 * 60 + 5 * 9 = 225 units, passed to
        // setScaledSize alongside a 660-unit width.
        height = 3 * itemMinHeight + 5 * 9;
        ViewHelper.getInstance().setScaledSize(gridView, screenWidth, 660, height);
        gridView.setVerticalSpacing(ScreenDimens.scaleWidth(15));
        // Split on plain commas with no trimming, so any spaces around a comma stay in the names
        // and in the comparisons below.
        typeNames = context.getString(R.string.userRequest_package_typeList).split(",");
        typeAdapter = new TypeListAdapter();
        gridView.setAdapter(typeAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // otherEdit is looked up further down this method; clicks only arrive after
                // initViews returns, so it is set by then.
                selectedType = (String)typeAdapter.getItem(position);
                // Compared case-insensitively with the 'other' string resource, the same rule
                // getView uses for the highlight.
                if(selectedType.equalsIgnoreCase(context.getString(R.string.userRequest_package_type_other))){    // 说明是其他这一项，要显示填写输入框
                    otherEdit.setVisibility(View.VISIBLE);
                    otherEdit.requestFocus();
                    otherEdit.requestFocusFromTouch();
                    setOtherInputVisible(true);
                    selectedIndex = position;
                }else{
                    selectedIndex = -1;
                    setOtherInputVisible(false);
                    otherEdit.setVisibility(View.GONE);
                    otherEdit.clearFocus();
                }
                // Redraws the grid so only the newly chosen cell keeps the green highlight.
                typeAdapter.notifyDataSetChanged();
            }
        });
        otherEdit = (EditText)findViewById(R.id.requestType_otherEdit);
        ViewHelper.getInstance().setScaledSize(otherEdit, screenWidth, 550, -1);
        otherEdit.setMinHeight(ScreenDimens.scaleWidth(80));
        otherEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        otherEdit.setBackgroundResource(R.drawable.common_edit_bg);
        ViewHelper.getInstance().setScaledMargins(otherEdit, -1, 10, -1, -1);

        // 2. 价值填写部分布局
        TextView tv = (TextView)findViewById(R.id.requestType_volume);
        ViewHelper.getInstance().setScaledSize(tv, screenWidth, 660, 90);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        View cutLineView = findViewById(R.id.requestType_cutLine);
        ViewHelper.getInstance().setScaledSize(cutLineView, screenWidth, 720, ScreenDimens.intScale);

        tv = (TextView) findViewById(R.id.requestType_worth);
        ViewHelper.getInstance().setScaledSize(tv, screenWidth, 660, 90);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        tv = (TextView)findViewById(R.id.requestType_worth_worn);
        ViewHelper.getInstance().setScaledSize(tv, screenWidth, 660, 40);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);

        worthEdit = (EditText)findViewById(R.id.requestType_worth_edit);
        ViewHelper.getInstance().setScaledSize(worthEdit, screenWidth, 550, -1);
        worthEdit.setMinHeight(ScreenDimens.scaleWidth(80));
        worthEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        worthEdit.setBackgroundResource(R.drawable.common_edit_bg);
        ViewHelper.getInstance().setScaledMargins(worthEdit, -1, 10, -1, -1);

        // 3. 提交部分
        Button btn = (Button)findViewById(R.id.requestType_submitBtn);
        ViewHelper.getInstance().setScaledSize(btn, screenWidth, 550, 90);
        ViewHelper.getInstance().setScaledMargins(btn, -1, 50, -1, -1);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        btn.setBackgroundResource(R.drawable.common_green_btn);
        btn.setOnClickListener(submitClickListener);

        Space space = (Space)findViewById(R.id.requestType_bomSpace);
        ViewHelper.getInstance().setScaledSize(space, screenWidth, 550, 50);
    }

    public void setOnSubmitListener(OnSubmitListener listener){
        submitListener = listener;
    }

    /**
     * true focuses the custom-type field; false clears focus from both text fields. Either way
     * hasFocus goes to CommonUtil.setSoftInputVisible with otherEdit as the target, and
     * otherInputVisible records the choice.
     */
    public void setOtherInputVisible(boolean visible){
        boolean hasFocus = false;
        if(visible){
            hasFocus = true;
            otherInputVisible = true;
            otherEdit.requestFocus();
        }else{
            otherInputVisible = false;
            otherEdit.clearFocus();
            worthEdit.clearFocus();
        }
        CommonUtil.setSoftInputVisible(getContext(), hasFocus, otherEdit);
    }

    public boolean isOtherInputVisible(){
        return otherInputVisible;
    }

    /**
     * Accepts whatever Float.parseFloat accepts, including exponent forms such as 1e3 (1000) and
     * surrounding whitespace.
     */
    private boolean isNumber(String s){
        try{
            Float.parseFloat(s);
            return true;
        }catch(NumberFormatException e){
            return false;
        }
    }

    private View.OnClickListener submitClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.requestType_submitBtn:
                    // With 'other' selected the typed text replaces the label even when empty, so
                    // an empty custom field fails the check below just as no selection does;
                    // selectedType stays null until a cell is clicked.
                    String selectedTypeTmp = selectedType;
                    if(selectedIndex!=-1){
                        selectedTypeTmp = otherEdit.getText().toString().trim();
                    }
                    if(selectedTypeTmp==null || selectedTypeTmp.isEmpty()){
                        ViewHelper.getInstance().showToast(getContext().getString(R.string.userRequest_package_noType));
                        return;
                    }else {
                        String worthTmp = worthEdit.getText().toString().trim();
                        // The worth must parse as a float and be at most 2000: '2000' passes,
                        // '2000.5' gets the too-large toast and 'abc' the hint toast. Each failure
                        // leaves the dialog open.
                        if(worthTmp.isEmpty() || !isNumber(worthTmp)){
                            ViewHelper.getInstance().showToast(getContext().getString(R.string.userRequest_worth_hint));
                        }else if(Float.parseFloat(worthTmp)>2000){
                            ViewHelper.getInstance().showToast(getContext().getString(R.string.userRequest_worth_too_large));
                        }else{
                            if(submitListener!=null){
                                // The worth is passed on as the trimmed text, not the parsed
                                // number.
                                submitListener.onSubmit(selectedTypeTmp, worthTmp);
                            }
                            // Hides the keyboard before dismissing; selectedType, selectedIndex
                            // and the typed texts are not reset here.
                            setOtherInputVisible(false);
                            dismiss();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView so the window and initViews can be scaled against it.
        screenWidth = ExpressApplication.getInstance().screenWidth;

        setContentView(R.layout.user_request_type_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // let the soft keyboard show for the dialog's inputs
        window.setWindowAnimations(R.style.pop_bom_animation);

        initViews();
    }

    class TypeListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // Zero items until initViews has split the type names, so getItem and getView are not
            // asked for any position before then.
            return typeNames==null?0:typeNames.length;
        }

        @Override
        public Object getItem(int position) {
            return typeNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;

            // Cells are plain TextViews built once and then recycled; the holder in the tag sets
            // their size and text style only at creation, while every call re-sets the text and
            // highlight because a recycled cell may still carry another position's look.
            if(convertView==null){
                convertView = new TextView(getContext());
                holder = new ItemHolder(convertView);
                convertView.setTag(holder);
            }else
                holder = (ItemHolder)convertView.getTag();

            String currText = typeNames[position];
            holder.textView.setText(currText);
            // Uses the click handler's case-insensitive comparison; choosing 'other' highlights
            // the 'other' cell, because selectedType then holds its label.
            if(selectedType!=null && selectedType.equalsIgnoreCase(currText)){
                holder.textView.setTextColor(context.getResources().getColor(R.color.white));
                holder.textView.setBackgroundResource(R.drawable.bg_round_rect_green_fill);
            }else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.colorTextDark));
                holder.textView.setBackgroundResource(0);
            }

            return convertView;
        }

        /*
        Inner class: holder of each item
         */
        class ItemHolder{
            private TextView textView;

            public ItemHolder(View convertView){
                textView = (TextView)convertView;
                // AbsListView.LayoutParams because the cell's parent is the GridView; the width is
                // 150 scaled units, and the height wraps with itemMinHeight scaled as its minimum.
                textView.setLayoutParams(new AbsListView.LayoutParams(ScreenDimens.scaleWidth(150), AbsListView.LayoutParams.WRAP_CONTENT));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
                textView.setMinHeight(ScreenDimens.scaleWidth(itemMinHeight));
            }
        }
    }


    public interface OnSubmitListener{
        /**
         * @param type: 选择的类型
         * @param worth： 价值
         */
        void onSubmit(String type, String worth);
    }
}
