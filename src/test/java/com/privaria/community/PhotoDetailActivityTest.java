/*
 * Tests a post's comment screen (PhotoDetailActivity) against CommunityServer. Each test logs in
 * from a plain host activity, seeds a post and comments through server calls, and reads the post
 * back with firstPost so the intent carries the post as the app parses it. It then builds the
 * screen and waits on the RecyclerView's item count. row() lays the list out before taking a
 * holder, so asking for a far row can also bring in the next page; the Events subscriber records
 * the PraiseState events the screen posts.
 */
package com.privaria.community;

import static com.privaria.community.CommunityTestSupport.await;
import static com.privaria.community.CommunityTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.vpaicloud.community.respond.CommentRsp;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.community.event.PraiseState;
import com.qantik.astro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.community.CommunityServer;

/** A post's comments (PhotoDetailActivity, DetailAdapter) against the community server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailActivityTest {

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
     * Counts the post's comments on the server, up to 100.
     */
    private int serverComments(long postId) throws Exception {
        return server.call("commentlist", new JSONObject().put("postid", postId).put("count", 100))
                .getJSONArray("list").length();
    }

    /** Comments paged back by time, one added and one deleted, with PraiseState for the feeds. */
    @Test
    public void listAddAndDeleteComments() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        long me = CommunityTestSupport.login(server, host, "wx-me", "Me");
        long bob = server.addUser("wx-bob", "Bob", "");
        long postId = server.addPost(bob, "view", 2, "https://127.0.0.1/v.jpg", false);
        // Eleven comments c0 to c10, one more than the ten the first page shows.
        for (int i = 0; i < 11; i++) {
            server.call("commentadd", new JSONObject().put("replyuid", "wx-bob").put("replyname", "Bob")
                    .put("postid", postId).put("content", "c" + i));
        }
        Post post = CommunityTestSupport.firstPost(server, 0);
        // Events registers in its constructor, so it is created before the screen to catch every
        // PraiseState.
        CommunityTestSupport.Events events = new CommunityTestSupport.Events();

        Intent intent = new Intent(host, PhotoDetailActivity.class).putExtra("post", post);
        PhotoDetailActivity activity = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.photo_detail_rv);
        // header + ten newest + footer; laid out at the end, the older one is asked for
        await(() -> rv.getAdapter().getItemCount() == 12);
        // Row 1 is the first comment, and the newest, c10, comes first.
        assertEquals("c10", text(row(rv, 1), R.id.photo_detail_comment_content));
        // Laying out to row 11 brings the footer into view, which asks for the older comment; c0
        // then sits at row 11 and the footer moves to 12.
        row(rv, 11);
        await(() -> rv.getAdapter().getItemCount() == 13);
        assertEquals("c0", text(row(rv, 11), R.id.photo_detail_comment_content));

        ((EditText) activity.findViewById(R.id.photo_detail_et)).setText("mine");
        // The sent comment appears at row 1, newest first, and the server count goes from 11 to
        // 12.
        activity.findViewById(R.id.photo_detail_send).performClick();
        await(() -> "mine".equals(text(row(rv, 1), R.id.photo_detail_comment_content)));
        assertEquals(12, serverComments(post.postid));
        assertTrue(events.last(PraiseState.class).praised);
        // The PraiseState field named timestamp carries the post id here.
        assertEquals(post.postid, events.last(PraiseState.class).timestamp);
        assertEquals("12", text(row(rv, 0), R.id.photo_detail_head_comment_count));

        // a long press on one's own comment deletes it once confirmed
        row(rv, 1).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming deletes the comment; PraiseState then reports praised false, and c10 is back
        // at row 1.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !events.last(PraiseState.class).praised);
        assertEquals(11, serverComments(post.postid));
        assertEquals("c10", text(row(rv, 1), R.id.photo_detail_comment_content));
    }

    /**
     * Another's comment: its avatar opens that user's centre, a long press reports the comment
     * against its author; the post is reported from the report dialog.
     */
    @Test
    public void reportsCommentAndPost() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityTestSupport.login(server, host, "wx-me", "Me");
        long bob = server.addUser("wx-bob", "Bob", "");
        server.addPost(bob, "view", 2, "https://127.0.0.1/v.jpg", false);
        Post post = CommunityTestSupport.firstPost(server, 0);
        // Bob's comment, sent without a replyname.
        server.call("commentadd", new JSONObject().put("replyuid", "wx-bob").put("postid", post.postid)
                .put("content", "hello"));
        Intent intent = new Intent(host, PhotoDetailActivity.class).putExtra("post", post);
        PhotoDetailActivity activity = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.photo_detail_rv);
        // 3 = header, the one comment, footer.
        await(() -> rv.getAdapter().getItemCount() == 3);

        // The avatar of another's comment opens UserCenterActivity for its author.
        row(rv, 1).findViewById(R.id.photo_detail_comment_circleimg).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(bob, ((UserCenterInfo) user.getSerializableExtra("lookeduser")).lookedUserId);

        // On another's comment a long press opens ReportActivity rather than a delete dialog; the
        // intent carries the comment as "commentrsp".
        row(rv, 1).performLongClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        ReportActivity reportActivity = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        // The second option arrives at the server as type 2, against the comment and its author.
        reportActivity.findViewById(R.id.community_report_rb2).performClick();
        reportActivity.findViewById(R.id.community_report_tv_ok).performClick();
        CommentRsp comment = (CommentRsp) report.getSerializableExtra("commentrsp");
        await(() -> server.reports().size() == 1);
        JSONObject sent = server.reports().get(0);
        assertEquals(bob, sent.getLong("reporteduserid"));
        assertEquals(comment.commentid, sent.getLong("commentid"));
        assertEquals(2, sent.getInt("type"));

        // The post itself is reported through a Dialog, not a new activity; its fourth option
        // arrives as type 4.
        activity.findViewById(R.id.photo_detail_report).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.community_report_dialog_rb4).performClick();
        dialog.findViewById(R.id.community_report_dialog_tv_ok).performClick();
        // the dialog closes on the server's answer, which comes after the server keeps the report
        await(() -> !dialog.isShowing());
        // This is the second report, so it is read at index 1.
        assertEquals(2, server.reports().size());
        sent = server.reports().get(1);
        assertEquals(post.postid, sent.getLong("postid"));
        assertEquals(bob, sent.getLong("reporteduserid"));
        assertEquals(4, sent.getInt("type"));
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
