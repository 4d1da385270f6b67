/*
 * Registers itself on the given pager and passes each selected page index to an ITabChange as the
 * tab number, ignoring scroll callbacks.
 */
package com.privaria.camera;

import android.support.v4.view.ViewPager;

public class TabController implements ViewPager.OnPageChangeListener{
	public interface ITabChange{
		void tabSelect(int tab);
	}
	public TabController(ViewPager pager, ITabChange ctc){
		circleTabView = ctc;
		pager.addOnPageChangeListener(this);
	}
	private ITabChange circleTabView;
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int tab) {
		circleTabView.tabSelect(tab);
	}
}
