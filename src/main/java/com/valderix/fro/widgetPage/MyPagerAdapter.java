/*
 * Supplies a ViewPager with a fixed list of prebuilt page views: it adds the view for a position
 * to the container when the pager asks for it, and removes it when the pager discards it.
 */
package com.valderix.fro.widgetPage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
 
	private List<View> pageViews = new ArrayList<View>();
 
	public MyPagerAdapter() {
		super();
	}
 
	/**
	 * Does nothing on null. With isClearBefore false, the new views are appended after the
	 * existing ones.
	 */
	public void setPages(List<View> views,boolean isClearBefore){
		if(views == null)
			return;
		
		if(isClearBefore) {
			pageViews.clear();
		}
		pageViews.addAll(views);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
 
	@Override
	public int getCount() {
		return pageViews == null?0:pageViews.size();
	}
 
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pageViews.get(position);
		container.addView(view);
		return view;
	}
 
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches by identity, since instantiateItem returns the page view itself as the key
		// object.
		return view == ((View) object);
	} 
	 
}
