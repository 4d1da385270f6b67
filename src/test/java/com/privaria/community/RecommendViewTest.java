package com.privaria.community;

import static com.privaria.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.community.views.RecommendView;
import com.qantik.astro.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.community.CommunityServer;

/** The recommended feed (RecommendView) against the community server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecommendViewTest {

    private CommunityServer server;
    /**
     * A plain host activity, built fresh for each test, that the feed view is shown in.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        CommunityTestSupport.reset();
        server = CommunityTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ListView list(RecommendView view) {
        return (ListView) view.findViewById(R.id.lv_community_recommend);
    }

    private static ListAdapter posts(RecommendView view) {
        return ((HeaderViewListAdapter) list(view).getAdapter()).getWrappedAdapter();
    }

    private static String content(RecommendView view, int i) {
        return ((Post) posts(view).getItem(i)).content;
    }

    /**
     * Each call builds a new view, the way an app start would, so the last block can show what a
     * second start reads.
     */
    private RecommendView show() throws Exception {
        RecommendView view = new RecommendView(activity);
        activity.setContentView(view);
        return view;
    }

    /** Best posts by rank, newest first, ten a page; banners that turn every 4 s; the cache. */
    @Test
    public void bestPostsBannersPagingRefreshAndCache() throws Exception {
        long me = CommunityTestSupport.login(server, activity, "wx-1", "Ann");
        for (int i = 0; i < 12; i++) {
            server.addPost(me, "best" + i, 2, "https://127.0.0.1/" + i + ".jpg", true);
        }
        // The one plain post must never show, because the feed lists only best posts.
        server.addPost(me, "plain", 2, "https://127.0.0.1/plain.jpg", false);
        server.addBanner("https://127.0.0.1/b1.jpg", "");
        server.addBanner("https://127.0.0.1/b2.jpg", "");

        final RecommendView view = show();
        // ten posts show three to two rows: 7 rows
        await(() -> posts(view).getCount() == 7);
        assertEquals("best11", content(view, 0));
        // getItem counts posts while getCount counts rows, so index 9 is the tenth post: best11
        // down to best2.
        assertEquals("best2", content(view, 9));
        ViewGroup dots = (ViewGroup) view.findViewById(R.id.layout_layout_community_recommend_item_banner);
        // One dot per banner.
        await(() -> dots.getChildCount() == 2);

        ViewPager banner = (ViewPager) view.findViewById(R.id.vp_layout_community_recommend_item_banner);
        int page = banner.getCurrentItem();
        // Four seconds on the main looper turn the banner one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(page + 1, banner.getCurrentItem());

        // scrolled to the bottom: the page after the last rank
        ListView list = list(view);
        // A first visible item of 0 with the visible count equal to the total marks the list as at
        // the bottom.
        view.onScroll(list, 0, list.getCount(), list.getCount());
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // a second stop at the bottom within the delay asks for the same page only once
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // This idles past the delay, so the held page request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Twelve posts now fill 8 rows, and best0, the twelfth post, sits at index 11.
        await(() -> posts(view).getCount() == 8);
        assertEquals("best0", content(view, 11));

        // pull to refresh: what is newer than the first rank comes in front
        server.addPost(me, "fresh", 2, "https://127.0.0.1/fresh.jpg", true);
        view.onRefresh();
        // Thirteen posts fill 9 rows, with the fresh post in front.
        await(() -> posts(view).getCount() == 9);
        assertEquals("fresh", content(view, 0));
        assertEquals("best11", content(view, 1));

        // the next start shows the stored posts and banners before (here: without) the server
        server.stop();
        final RecommendView again = show();
        // The stored feed is the first page of ten: neither the paged nor the refreshed posts show
        // in it.
        assertEquals(7, posts(again).getCount());
        assertEquals("best11", content(again, 0));
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.layout_layout_community_recommend_item_banner)).getChildCount());
        // The server is restarted so tearDown has one to stop.
        server = CommunityTestSupport.startServer();
    }
}
