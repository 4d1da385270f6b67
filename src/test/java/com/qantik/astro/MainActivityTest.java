package com.qantik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.privaria.SplashActivity;
import com.privaria.VPaiMainView;
import com.privaria.community.event.IndexHolder;
import com.privaria.gallery.GalleryContainer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithSplashThenShowsTabBar() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity main = controller.get();

        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splashActivity.isFinishing());

        View tabs = main.findViewById(R.id.main_navi_bar);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        VPaiMainView mainView = (VPaiMainView) main.findViewById(R.id.main_navi_bar).getParent();
        assertEquals(VPaiMainView.PAGE_CAMERA, indexOf(mainView));

        // The community page's add button asks for the gallery page.
        EventBus.getDefault().post(new IndexHolder(VPaiMainView.PAGE_GALLERY));
        assertEquals(VPaiMainView.PAGE_GALLERY, indexOf(mainView));

        // The gallery page's title switches between the phone's files and the cloud's.
        GalleryContainer gallery = (GalleryContainer) mainView.getCurrentPage();
        View title = main.getActionBar().getCustomView();
        title.findViewById(R.id.main_gallery_cloud).performClick();
        assertEquals(View.VISIBLE, gallery.mOssGallery.getVisibility());
        assertEquals(View.GONE, gallery.mLocalGallery.getVisibility());
        title.findViewById(R.id.main_gallery_local).performClick();
        assertEquals(View.VISIBLE, gallery.mLocalGallery.getVisibility());
        controller.pause().stop().destroy();
    }

    private static int indexOf(VPaiMainView view) {
        for (int i = 0; i < view.getPages().length; i++) {
            if (view.getPages()[i] == view.getCurrentPage()) {
                return i;
            }
        }
        return -1;
    }
}
