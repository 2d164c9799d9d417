/*
 * Shows a full-width dialog that pages through images, given either as URI strings or as drawable
 * resource ids, with a title and a close button. onCreate reads the screen width, inflates the
 * layout and calls initViews. initViews styles the title and button, has loadPages build one
 * TouchImageView per image and hand them to a MyPagerAdapter, then jumps to the starting page. The
 * constructor used sets useResourceIds, which decides which source list loadPages reads. The close
 * button and the callback given to each TouchImageView both go through dismiss, which also
 * releases the close button's background.
 */
package com.valderix.fro.widgetPage;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.widget.TouchImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoBrowserDialog extends AlertDialog{

	private String logTag = PhotoBrowserDialog.class.getSimpleName();
	private int screenWidth;
	
	private ViewPager viewPager;
	private Context context;
	private String title;	
	private ArrayList<String> imageUris;
	private List<Integer> resourceIds;
	/**
	 * True only for the resource-id constructor; loadPages branches on it.
	 */
	private boolean useResourceIds;
	//图片索引从0开始
	private int currentPosition;
	/**
	 * Filled by loadPages and never cleared here, so the adapter receives whatever this list holds
	 * at that point.
	 */
	private ArrayList<View> pageViews;
	
	public PhotoBrowserDialog(Context context, String title, ArrayList<String> imageUris, int currentPosition) {
		super(context);
		this.context = context;
		this.imageUris = imageUris;	
		this.title = title;
		this.currentPosition = currentPosition;
		
		useResourceIds = false;
		
		// A null list becomes empty, so loadPages builds no pages and the adapter count is 0.
		if(imageUris == null)
			this.imageUris = new ArrayList<String>();		
		
		pageViews = new ArrayList<>();
	}
	
	
	public PhotoBrowserDialog(Context context, String title, List<Integer> resourceIds, int currentPosition) {
		super(context);
		this.context = context;
		this.resourceIds = resourceIds;
		useResourceIds = true;
		
		this.title = title;
		this.currentPosition = currentPosition;
		
		if(resourceIds == null)
			this.resourceIds = new ArrayList<Integer>();		
		
		pageViews = new ArrayList<>();
	}
	
	private void loadPages(){
		if(useResourceIds){
		    for(int i = 0; i< resourceIds.size(); i++){
		    	TouchImageView pageView = new TouchImageView(ExpressApplication.getInstance().getAppContext());
		    	pageView.setTabInterface(() -> closeDialog());
		    	pageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
		    	
		    	pageView.setImageResource(resourceIds.get(i).intValue());		    
		    	pageView.setClickable(false);
		    	pageViews.add(pageView);
		    }
		}else{
			for(int i = 0; i< imageUris.size(); i++){
				TouchImageView pageView = new TouchImageView(ExpressApplication.getInstance().getAppContext());
				pageView.setTabInterface(() -> closeDialog());
		    	pageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
		    	
		    	// URIs that are null or have five or fewer characters after trimming get the
		    	// default picture instead, e.g. " a.jpg " trims to "a.jpg" (5 characters) and
		    	// shows the default.
		    	String imvUri = imageUris.get(i);
		    	Logger.debug(logTag, "imvUri===" + imvUri);
		    	
		    	// 地址无效时显示默认图片
		    	(imvUri != null && imvUri.trim().length() > 5
		    			? GlideUtil.loadUrlImage(context, imvUri)
		    			: GlideUtil.loadDefaultImage(context).load(Integer.valueOf(R.drawable.common_default_pic)))
		    			.into(pageView);
		    	
		    	pageView.setClickable(false);
		    	pageViews.add(pageView);		    	
			}
		}
		
		MyPagerAdapter pagerAdapter = new MyPagerAdapter();
		// isClearBefore true makes the new adapter hold exactly these page views.
		pagerAdapter.setPages(pageViews, true);
		
		viewPager.setAdapter(pagerAdapter);
	}

	private void closeDialog(){
		this.dismiss();
	}
	
	public void initViews(){
		viewPager = (ViewPager) findViewById(R.id.photo_browser_viewPager);
		
		TextView titleTv = (TextView) findViewById(R.id.photo_browser_titleTv);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);
		ViewHelper.getInstance().setScaledMargins(titleTv, -1, 65, -1, -1);
		titleTv.setText(title);
		
		Button cancelBtn = (Button) findViewById(R.id.photo_browser_closeBtn);
		ViewHelper.getInstance().setBackgroundRes(cancelBtn, R.drawable.ic_delete);
		ViewHelper.getInstance().setScaledSize(cancelBtn, screenWidth, 80, 80);
		ViewHelper.getInstance().setScaledMargins(cancelBtn, -1, -1, -1, 65);
		cancelBtn.setOnClickListener(view -> closeDialog());
		
		loadPages();
		
		// Jumps only with at least two pages and an in-range index; e.g. index 3 with 3 pages
		// leaves the pager on page 0. Resetting to -1 stops a later initViews call from jumping
		// again.
		if(pageViews!=null && pageViews.size()>1 && currentPosition!=-1 &&currentPosition<pageViews.size()) {
			viewPager.setCurrentItem(currentPosition);
			currentPosition = -1;
		}
	}
		
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Releases the background that initViews set on the close button.
		ViewHelper.getInstance().recycleBackground(findViewById(R.id.photo_browser_closeBtn));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before initViews, which scales the close button against screenWidth.
		screenWidth = ExpressApplication.getInstance().screenWidth;
		
		setContentView(R.layout.common_photo_browser);
		initViews();

		Window window = this.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.pop_bom_animation);
		// Width comes from the application's stored screen width and height fills the screen, so
		// the window spans the full screen.
		window.setLayout(screenWidth, WindowManager.LayoutParams.MATCH_PARENT);
	}
	
}
