/*
 * Builds the app's main screen: the four pages sit in a pager, and a row of tab views selects
 * among them. Pages and tabs share one index order, and showPage is the single path that switches
 * between them. It deactivates the old page, moves the pager, updates the tab marks and the action
 * bar's custom title, then activates the new page. The gallery page's title holds two buttons that
 * switch the gallery between phone and cloud files. Index events from the event bus can also open
 * the gallery.
 */
package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.privaria.camera.CameraControlView;
import com.privaria.cloud.CloudView;
import com.privaria.community.event.IndexHolder;
import com.privaria.community.views.CommunityView;
import com.privaria.gallery.GalleryContainer;
import com.privaria.widget.IPagerView;
import com.privaria.widget.TabPageView;
import com.privaria.widget.VPaiViewPager;
import com.qantik.astro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: the four pages (camera, community, gallery, me) in a pager that doesn't swipe,
 * over a navigation bar of tabs. Page indexes are the tab indexes; IndexHolder(n) on the event bus
 * shows page n.
 */
public class VPaiMainView extends LinearLayout implements View.OnClickListener {
    public static final int PAGE_CAMERA = 0;
    public static final int PAGE_COMMUNITY = 1;
    public static final int PAGE_GALLERY = 2;
    public static final int PAGE_ME = 3;

    private final Activity mActivity;
    private final IPagerView[] mPages;
    private final TabPageView[] mTabs;
    private final View mNaviBar;
    private final View mCommunityTitleView;
    private final View mGalleryTitleView;
    private final GalleryContainer mGalleryContainer;
    private final VPaiViewPager mPager;
    private final CameraControlView mCameraView;
    /**
     * Starts at -1 so the first showPage passes the equality check and has no previous page to
     * deactivate.
     */
    private int mCurrent = -1;

    public VPaiMainView(Activity activity) {
        super(activity);
        mActivity = activity;
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.vpai_main_view, this);
        mNaviBar = findViewById(R.id.main_navi_bar);
        mPager = (VPaiViewPager) findViewById(R.id.main_pager);
        // Must stay in the same order as mPages, since one index addresses both arrays.
        mTabs = new TabPageView[] {
                (TabPageView) findViewById(R.id.main_tab_camera),
                (TabPageView) findViewById(R.id.main_tab_community),
                (TabPageView) findViewById(R.id.main_tab_gallery),
                (TabPageView) findViewById(R.id.main_tab_me) };
        for (TabPageView tab : mTabs) {
            tab.setOnClickListener(this);
        }

        mCameraView = new CameraControlView(activity);
        CommunityView communityView = new CommunityView(activity);
        mGalleryContainer = new GalleryContainer(activity);
        CloudView cloudView = new CloudView(activity);
        mPages = new IPagerView[] { mCameraView, communityView, mGalleryContainer, cloudView };

        // Gets this view so the camera page can reach back, e.g. for the navigation bar or the
        // gallery tab's position.
        mCameraView.init(this, activity);
        mCommunityTitleView = inflater.inflate(R.layout.community_title_view, null);
        communityView.setTitleView(mCommunityTitleView);
        // The gallery page's title switches between the phone's files and the cloud's.
        mGalleryTitleView = inflater.inflate(R.layout.gallery_title_view, null);
        mGalleryTitleView.findViewById(R.id.main_gallery_local).setOnClickListener(this);
        mGalleryTitleView.findViewById(R.id.main_gallery_cloud).setOnClickListener(this);
        mGalleryContainer.setParentView(this);
        mGalleryContainer.initData();
        cloudView.init(activity);

        // A limit of 3 keeps all four pages attached, so switching never destroys and rebuilds a
        // page.
        mPager.setOffscreenPageLimit(mPages.length - 1);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is its own key object in the adapter.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mPages[position]);
                return mPages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Unregistered in onDestroy. Without that, the bus would keep this view alive.
        EventBus.getDefault().register(this);
        showPage(PAGE_CAMERA);
    }

    public void showPage(int index) {
        // Repeated or out-of-range indexes do nothing, so a page is never activated twice in a
        // row.
        if (index == mCurrent || index < 0 || index >= mPages.length) {
            return;
        }
        if (mCurrent >= 0) {
            mPages[mCurrent].onDeactivate();
            mTabs[mCurrent].setTabSelect(false);
        }
        mCurrent = index;
        // false jumps straight to the page with no scroll animation.
        mPager.setCurrentItem(index, false);
        mTabs[index].setTabSelect(true);
        ActionBar bar = mActivity.getActionBar();
        if (bar != null) {
            // Only the community and gallery pages have a custom title. Other pages turn the
            // custom view off.
            View title = index == PAGE_COMMUNITY ? mCommunityTitleView : index == PAGE_GALLERY ? mGalleryTitleView : null;
            bar.setDisplayShowCustomEnabled(title != null);
            if (title != null) {
                bar.setCustomView(title, new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            }
        }
        mPages[index].onActivate();
        // The options menu is rebuilt for the page now shown.
        mActivity.invalidateOptionsMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIndexEvent(IndexHolder holder) {
        // Events for other indexes are ignored here.
        if (holder.index == PAGE_GALLERY) {
            showPage(PAGE_GALLERY);
        }
    }

    @Override
    public void onClick(View v) {
        // The gallery title buttons aren't tabs, so the tab loop below finds no match for them.
        if (v.getId() == R.id.main_gallery_local) {
            mGalleryContainer.showLocalGallery();
            mActivity.invalidateOptionsMenu();
        } else if (v.getId() == R.id.main_gallery_cloud) {
            mGalleryContainer.showOssGallery();
            mActivity.invalidateOptionsMenu();
        }
        for (int i = 0; i < mTabs.length; i++) {
            if (mTabs[i] == v) {
                showPage(i);
            }
        }
    }

    public IPagerView getCurrentPage() {
        // Valid after construction, since the constructor shows the camera page.
        return mPages[mCurrent];
    }

    public IPagerView[] getPages() {
        return mPages;
    }

    public CameraControlView getCameraView() {
        return mCameraView;
    }

    public void setNaviBarVisibility(int visibility) {
        mNaviBar.setVisibility(visibility);
    }

    /** Where the gallery tab is on screen: the target of the camera's "picture flies to the gallery". */
    public void getGalleryLocationOnScreen(int[] xy) {
        mTabs[PAGE_GALLERY].getLocationOnScreen(xy);
    }

    public void onDestroy() {
        // Unregistered before the pages are told the activity is going.
        EventBus.getDefault().unregister(this);
        for (IPagerView page : mPages) {
            page.onActivityDestroy();
        }
    }
}
