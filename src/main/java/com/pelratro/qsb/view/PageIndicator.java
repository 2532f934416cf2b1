/*
 * Contract for a page indicator bound to a ViewPager. It receives page events itself while
 * forwarding them to a caller-supplied listener.
 */
package com.pelratro.qsb.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();

}
