/*
 * Drives a user's centre screen in Robolectric against a local community server. The test logs in,
 * uses server calls to seed a looked-at user with two posts and one fan, and opens
 * UserCenterActivity with that user in the intent. It then clicks through a like, a follow, the
 * fans list and the follows list, waiting with await for each network answer before asserting.
 * setUp resets the support state and starts a fresh server for every test, and tearDown stops it.
 */
package com.privaria.community;

import static com.privaria.community.CommunityTestSupport.await;
import static com.privaria.community.CommunityTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.community.adapter.UserFanAdapter;
import com.privaria.community.adapter.UserFollowAdapter;
import com.privaria.community.event.PraiseRequest;
import com.qantik.astro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.community.CommunityServer;

/** A user's centre (UserCenterActivity) against the community server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {

    /**
     * A new server is started in each setUp and stopped in tearDown, so users, posts and follows
     * made by one test are gone in the next.
     */
    private CommunityServer server;

    @Before
    public void setUp() throws Exception {
        CommunityTestSupport.reset();
        server = CommunityTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Casts whatever is found under root to TextView. A missing id or a view of another type fails
     * the test with an exception, not an assertion message.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Posts, fans and follows of a user; following them and a fan; a like on their post. */
    @Test
    public void postsFansFollowsAndFollowing() throws Exception {
        // This plain Activity serves only as a context for the login and for building the intent.
        // The centre itself is built from that intent below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final long me = CommunityTestSupport.login(server, host, "wx-me", "Me");
        long bob = server.addUser("wx-bob", "Bob", "");
        long carol = server.addUser("wx-carol", "Carol", "");
        server.addPost(bob, "first", 2, "https://127.0.0.1/1.jpg", false);
        // The second post's id is kept because the like request sent from its row must carry it,
        // as checked against PraiseRequest.timestamp.
        long second = server.addPost(bob, "second", 2, "https://127.0.0.1/2.jpg", false);
        // Carol follows Bob directly on the server with type 1, so Bob already has one fan when
        // the screen opens; the first await waits for "1 fans".
        server.call("userfollow", new JSONObject().put("userid", carol).put("useruid", "wx-carol")
                .put("lookeduserid", bob).put("type", 1));
        CommunityTestSupport.Events events = new CommunityTestSupport.Events();

        // Only lookedUserId is set; the activity reads the whole object from the "lookeduser"
        // extra.
        UserCenterInfo looked = new UserCenterInfo();
        looked.lookedUserId = bob;
        Intent intent = new Intent(host, UserCenterActivity.class).putExtra("lookeduser", looked);
        UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.user_center_rv);
        // header + two posts + footer
        await(() -> rv.getAdapter().getItemCount() == 4 && text(activity.findViewById(R.id.user_center_rv), R.id.user_center_head_fans).equals("1 fans"));
        // The title is read from the decor view because it lies outside the RecyclerView.
        assertEquals("Bob", text(activity.getWindow().getDecorView(), R.id.user_center_title));
        assertEquals("2 posts", text(rv, R.id.user_center_head_posts));
        // Row 0 is the header, so row 1 is the first post, and it is "second", the post added
        // last.
        assertEquals("second", text(row(rv, 1), R.id.community_user_center_item_tv_intro));

        row(rv, 1).findViewById(R.id.iv_community_user_center_item_like).performClick();
        // The like is checked twice: a PraiseRequest must reach events with the post id, and the
        // row's count must read 1.
        await(() -> events.last(PraiseRequest.class) != null);
        assertEquals(second, events.last(PraiseRequest.class).timestamp);
        assertEquals("1", text(row(rv, 1), R.id.tv_community_user_center_item_like));

        // The button starts as follow because the logged-in user does not follow Bob yet. The
        // click raises fans from 1 to 2 and flips the label to unfollow.
        TextView follow = (TextView) rv.findViewById(R.id.user_center_head_follow);
        assertEquals(activity.getString(R.string.user_center_follow), follow.getText().toString());
        follow.performClick();
        await(() -> text(rv, R.id.user_center_head_fans).equals("2 fans"));
        assertEquals(activity.getString(R.string.user_center_unfollow), follow.getText().toString());

        // the fans: Carol (followable) and me (no button on one's own row)
        rv.findViewById(R.id.user_center_head_fans).performClick();
        // Clicking the fans count swaps the adapter to UserFanAdapter while the header stays, so
        // four items means header, two fans and footer.
        await(() -> rv.getAdapter() instanceof UserFanAdapter && rv.getAdapter().getItemCount() == 4);
        assertEquals("Me", text(row(rv, 1), R.id.community_user_fan_item_username));
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.community_user_fan_item_follow).getVisibility());
        assertEquals("Carol", text(row(rv, 2), R.id.community_user_fan_item_username));
        // Following Carol from her fan row flips that row's label. The server then counts two
        // follows for the logged-in user: Bob and Carol.
        row(rv, 2).findViewById(R.id.community_user_fan_item_follow).performClick();
        await(() -> activity.getString(R.string.user_center_unfollow)
                .equals(text(row(rv, 2), R.id.community_user_fan_item_follow)));
        // Asked straight from the server, with lookeduserid and userid both set to the logged-in
        // user.
        JSONObject mine = server.call("usercenter", new JSONObject().put("lookeduserid", me).put("userid", me));
        assertEquals(2, mine.getInt("follownum"));

        // Bob follows nobody
        rv.findViewById(R.id.user_center_head_follows).performClick();
        await(() -> rv.getAdapter() instanceof UserFollowAdapter);
        // With no follows, the footer shows loading_no_more and the adapter holds only header and
        // footer, hence 2.
        await(() -> text(rv, R.id.photo_detail_foot_tv).equals(activity.getString(R.string.loading_no_more)));
        assertEquals(2, rv.getAdapter().getItemCount());
        // Across the whole test only one entry reached events.got: the like's request.
        assertTrue(events.got.size() == 1);
    }
}
