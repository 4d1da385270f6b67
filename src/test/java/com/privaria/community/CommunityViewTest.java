/*
 * Tests liking on the community page (CommunityView), which shows a newest list and a recommended
 * grid built from the same server posts. setUp resets process-wide singletons, starts
 * CommunityServer, logs in "Me" and adds "Bob" as the posts' author. show() builds the page and
 * polls until the newest adapter holds two posts and the recommended one reports one. Each test
 * taps a like view in one feed, waits with await until the other feed's Post objects change, then
 * checks the server's likes list.
 */
package com.privaria.community;

import static com.privaria.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.community.views.CommunityView;
import com.qantik.astro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.community.CommunityServer;

/** Likes across the two feeds of the community page (CommunityView). */
@RunWith(RobolectricTestRunner.class)
public class CommunityViewTest {

    private CommunityServer server;
    private Activity activity;
    private long me;
    private long bob;

    @Before
    public void setUp() throws Exception {
        // Must come before anything registers on EventBus or touches the feed caches, or a
        // previous test's instances would still be in use.
        CommunityTestSupport.reset();
        server = CommunityTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server's id for the logged-in account, compared below with the userid in likes.
        me = CommunityTestSupport.login(server, activity, "wx-me", "Me");
        bob = server.addUser("wx-bob", "Bob", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /**
     * The ListView wraps its adapter in HeaderViewListAdapter because of its headers; unwrapping
     * gives the post adapter, so index 0 is the first post.
     */
    private ListAdapter posts(int id) {
        return ((HeaderViewListAdapter) list(id).getAdapter()).getWrappedAdapter();
    }

    private Post newest(int i) {
        return (Post) posts(R.id.lv_community_new).getItem(i);
    }

    private Post recommended(int i) {
        return (Post) posts(R.id.lv_community_recommend).getItem(i);
    }

    private void likeInNewest(int i) {
        // getView with no recycled view builds a fresh row bound to post i, and clicking its like
        // view acts like a tap in the list.
        posts(R.id.lv_community_new).getView(i, null, list(R.id.lv_community_new))
                .findViewById(R.id.iv_community_new_like).performClick();
    }

    private void likeInRecommended() {
        // row 0 of the grid: posts 0 (left) and 1 (right)
        ListView grid = list(R.id.lv_community_recommend);
        // Here the wrapping adapter is used, which counts list headers first, so position 1 is
        // grid row 0 and its left like is post 0.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.layout_community_recommend_item_left_like).performClick();
    }

    private JSONArray serverLikes(long postId) throws Exception {
        // Reads up to ten posts of forum 1 and returns the matching post's likes, or null if the
        // server no longer lists it.
        JSONArray list = server.call("postlist", new JSONObject().put("forumid", 1).put("count", 10)).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("postid") == postId) {
                return list.getJSONObject(i).getJSONArray("likes");
            }
        }
        return null;
    }

    private CommunityView show() throws Exception {
        CommunityView page = new CommunityView(activity);
        activity.setContentView(page);
        await(() -> posts(R.id.lv_community_new).getCount() == 2 && posts(R.id.lv_community_recommend).getCount() == 1);
        return page;
    }

    /** A like in one feed shows in the other; an unlike there shows back in the first. */
    @Test
    public void likeKeptInStepAcrossFeeds() throws Exception {
        // The post added last is the newer one, so id is post 0 in both feeds.
        server.addPost(bob, "older", 2, "https://127.0.0.1/a.jpg", true);
        long id = server.addPost(bob, "newer", 2, "https://127.0.0.1/b.jpg", true);
        show();

        likeInNewest(0);
        // The recommended feed's own copy of the post follows a like made in the newest feed.
        await(() -> recommended(0).up == 1);
        assertEquals(me, serverLikes(id).getJSONObject(0).getLong("userid"));
        // The new like is appended as the last entry of that copy's likes.
        assertEquals(me, recommended(0).likes[recommended(0).likes.length - 1].userid);

        // The same post is tapped again from the grid, which now unlikes it.
        likeInRecommended();
        await(() -> newest(0).up == 0);
        assertEquals(0, serverLikes(id).length());
        assertEquals(0, recommended(0).up);
    }

    /** Liked is the user's id in likes: a post the server lists as liked is unliked by a tap. */
    @Test
    public void likeStateComesFromLikes() throws Exception {
        server.addPost(bob, "older", 2, "https://127.0.0.1/a.jpg", true);
        long id = server.addPost(bob, "newer", 2, "https://127.0.0.1/b.jpg", true);
        // Likes the post on the server (type 1) before the page loads, so the first load already
        // shows it liked.
        server.call("postlike", new JSONObject().put("userid", me).put("useruid", "wx-me").put("postid", id).put("type", 1));
        show();
        assertEquals(1, newest(0).up);

        likeInNewest(0);
        await(() -> newest(0).up == 0);
        assertEquals(0, serverLikes(id).length());
    }

    /** A like on a post deleted meanwhile (505) takes it out of both feeds. */
    @Test
    public void deletedPostLeavesBothFeeds() throws Exception {
        server.addPost(bob, "older", 2, "https://127.0.0.1/a.jpg", true);
        long id = server.addPost(bob, "newer", 2, "https://127.0.0.1/b.jpg", true);
        show();
        // Deleted after the feeds loaded, so both still hold it when the like is sent.
        server.deletePost(id);

        likeInRecommended();
        // Only the older post is left, in both feeds.
        await(() -> posts(R.id.lv_community_new).getCount() == 1);
        assertEquals("older", newest(0).content);
        assertEquals("older", recommended(0).content);
    }
}
