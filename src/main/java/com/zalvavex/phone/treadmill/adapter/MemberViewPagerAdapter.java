/*
 * Feeds a ViewPager with views the caller has already built. Each page's key object is the view
 * itself, which is added to the container when the pager needs the page and removed when the pager
 * drops it.
 */
package com.zalvavex.phone.treadmill.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages over views that the caller has built, one page each.
 */
public class MemberViewPagerAdapter extends PagerAdapter {

	private ArrayList<View> mListViews;

	public MemberViewPagerAdapter(ArrayList<View> listViews) {
		mListViews = listViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Because the key object is the view, a page matches only its own view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		// A view can have only one parent, so each view in the list must be detached when the
		// pager asks for it.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
