package com.privaria.community.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The banner pager at the head of the recommended-posts list (RecommendView turns it and feeds it
 * pages).
 */
public class BannerViewPager extends ViewPager {

    public BannerViewPager(Context context) {
        super(context);
    }

    /**
     * This constructor is used when the pager is inflated from a layout.
     */
    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
