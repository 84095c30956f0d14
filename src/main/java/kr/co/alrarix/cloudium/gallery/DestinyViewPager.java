package kr.co.alrarix.cloudium.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * ViewPager that keeps the position of the page shown in mCurrentPos. It listens through
 * addOnPageChangeListener, so a listener set with setOnPageChangeListener does not replace it.
 */
public class DestinyViewPager extends ViewPager {
	public int mCurrentPos;

	public DestinyViewPager(Context context) {
		super(context);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrentPos = position;
			}
		});
	}

	public void setPage(int position) {
		mCurrentPos = position;
	}
}
