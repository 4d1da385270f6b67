/*
 * Tests the newest feed (NewestView) against CommunityServer: paging and refresh, sharing,
 * deleting and reporting, and which screen opens from each part of a row. setUp logs in "Me" and
 * adds "Bob"; show() sets the view as content, which starts its first load, and tests await the
 * unwrapped post adapter's count. row() builds a fresh row through getView so clicks reach the
 * listeners the adapter binds; popup() reads the latest PopupWindow shown, and the intents started
 * are read from the activity's shadow.
 */
package com.privaria.community;

import static com.privaria.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelvevan.vpaicloud.community.respond.Post;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.community.event.IndexHolder;
import com.privaria.community.views.NewestView;
import com.qantik.astro.R;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.community.CommunityServer;

/** The newest feed (NewestView) against the community server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewestViewTest {

    private CommunityServer server;
    private Activity activity;
    private long me;
    private long bob;

    @Before
    public void setUp() throws Exception {
        CommunityTestSupport.reset();
        server = CommunityTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        me = CommunityTestSupport.login(server, activity, "wx-me", "Me");
        bob = server.addUser("wx-bob", "Bob", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NewestView show() {
        NewestView view = new NewestView(activity);
        activity.setContentView(view);
        return view;
    }

    private static ListView list(NewestView view) {
        return (ListView) view.findViewById(R.id.lv_community_new);
    }

    private static ListAdapter posts(NewestView view) {
        return ((HeaderViewListAdapter) list(view).getAdapter()).getWrappedAdapter();
    }

    private static Post post(NewestView view, int i) {
        return (Post) posts(view).getItem(i);
    }

    private static View row(NewestView view, int i) {
        return posts(view).getView(i, null, list(view));
    }

    /**
     * The share sheet and the row's "else" menu are both PopupWindows; this returns the one shown
     * most recently.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** All posts newest first, ten a page, older ones by createtime, new ones on IndexHolder(0). */
    @Test
    public void newestPostsPagingAndRefresh() throws Exception {
        // Twelve posts p0 to p11, added oldest first, every second one with the last flag set.
        for (int i = 0; i < 12; i++) {
            server.addPost(bob, "p" + i, 2, "https://127.0.0.1/" + i + ".jpg", i % 2 == 0);
        }
        final NewestView view = show();
        // The first page is ten posts, newest first, so p11 leads.
        await(() -> posts(view).getCount() == 10);
        assertEquals("p11", post(view, 0).content);

        ListView list = list(view);
        // Reports the last row visible (first 0, visible count equal to total); the idle state
        // change then asks for the next page.
        view.onScroll(list, 0, list.getCount(), list.getCount());
        view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Advances the main looper's clock so any task the scroll handling delayed by up to 800 ms
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The second page holds p1 and p0, appended after the first ten.
        await(() -> posts(view).getCount() == 12);
        assertEquals("p0", post(view, 11).content);

        server.addPost(me, "fresh", 2, "https://127.0.0.1/fresh.jpg", false);
        // IndexHolder(0) makes the feed load again from the newest post, so "fresh" leads and the
        // count grows to 13.
        EventBus.getDefault().post(new IndexHolder(0));
        await(() -> posts(view).getCount() == 13);
        assertEquals("fresh", post(view, 0).content);
    }

    /** The share sheet hands the post's share link to the chosen target. */
    @Test
    public void sharesPostLink() throws Exception {
        long id = server.addPost(bob, "look", 2, "https://127.0.0.1/look.jpg", false);
        final NewestView view = show();
        await(() -> posts(view).getCount() == 1);
        row(view, 0).findViewById(R.id.iv_community_new_share).performClick();
        popup().getContentView().findViewById(R.id.share_post_to_others).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the actual ACTION_SEND intent rides in it under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the link's tail is checked, so its host can change without breaking the test.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/?post=" + id));
    }

    /** One's own post is deleted after a confirmation; another's is reported. */
    @Test
    public void deletesOwnPostAndReportsAnother() throws Exception {
        long his = server.addPost(bob, "his", 2, "https://127.0.0.1/his.jpg", false);
        // Added after his, so "mine" is row 0.
        server.addPost(me, "mine", 2, "https://127.0.0.1/mine.jpg", false);
        final NewestView view = show();
        await(() -> posts(view).getCount() == 2);

        // The "else" icon opens the function menu; on one's own post it offers delete, which asks
        // for confirmation.
        row(view, 0).findViewById(R.id.iv_community_new_else).performClick();
        popup().getContentView().findViewById(R.id.community_func_popwindow_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> posts(view).getCount() == 1);
        assertEquals("his", post(view, 0).content);
        assertEquals(1, server.call("postlist", new JSONObject().put("forumid", 1).put("count", 10))
                .getJSONArray("list").length());

        // Row 0 is now Bob's post, whose menu hides delete and offers report instead.
        row(view, 0).findViewById(R.id.iv_community_new_else).performClick();
        View menu = popup().getContentView();
        assertEquals(View.GONE, menu.findViewById(R.id.community_func_popwindow_delete).getVisibility());
        menu.findViewById(R.id.community_func_popwindow_report).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        // The report intent is fed to a real ReportActivity, so the report sent is the one that
        // screen builds.
        ReportActivity reportActivity = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        // The fifth option arrives at the server as type 5.
        reportActivity.findViewById(R.id.community_report_rb5).performClick();
        reportActivity.findViewById(R.id.community_report_tv_ok).performClick();
        await(() -> server.reports().size() == 1);
        JSONObject sent = server.reports().get(0);
        assertEquals(his, sent.getLong("postid"));
        assertEquals(bob, sent.getLong("reporteduserid"));
        assertEquals(5, sent.getInt("type"));
    }

    /** A post opens by its attachment type; its comments and its author open from the row. */
    @Test
    public void opensPostCommentsAndAuthor() throws Exception {
        // Photo (type 2) is added before the video (type 1), so the video is row 0.
        server.addPost(bob, "photo", 2, "https://127.0.0.1/photo.jpg", false);
        server.addPost(bob, "video", 1, "https://127.0.0.1/video.mp4", false);
        final NewestView view = show();
        await(() -> posts(view).getCount() == 2);

        // The image of a type 1 post opens VideoSpaceActivity; a type 2 post opens
        // PhotoSpaceActivity with the post as its extra.
        row(view, 0).findViewById(R.id.community_new_iv).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSpaceActivity.class.getName(), video.getComponent().getClassName());
        // Building the started screens checks that they set up from the intent they were given.
        Robolectric.buildActivity(VideoSpaceActivity.class, video).setup();
        row(view, 1).findViewById(R.id.community_new_iv).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSpaceActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("https://127.0.0.1/photo.jpg", ((Post) photo.getSerializableExtra("post")).atts[0].url);
        Robolectric.buildActivity(PhotoSpaceActivity.class, photo).setup();

        // The comment icon opens PhotoDetailActivity for that row's post.
        row(view, 0).findViewById(R.id.iv_community_new_comment).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("video", ((Post) detail.getSerializableExtra("post")).content);
        // The avatar opens the author's user centre; lookedUserId is Bob's server id.
        row(view, 0).findViewById(R.id.community_new_circleimg).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(bob, ((UserCenterInfo) user.getSerializableExtra("lookeduser")).lookedUserId);
    }
}
