package com.privaria.community;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.cloud.CloudConfig;
import com.privaria.community.event.PostHolder;
import com.privaria.community.event.PraiseRequest;
import com.privaria.community.event.PraiseState;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.database.VpaiCommunityBannerAdDataHelpler;
import com.privaria.database.VpaiCommunityNewPartDataHelpler;
import com.privaria.database.VpaiCommunityRecommendPartDataHelpler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONObject;

import standin.community.CommunityServer;

/** The community server stand-in, a community login and waiting for the client's answers. */
public final class CommunityTestSupport {

    /**
     * Only static helpers; never instantiated.
     */
    private CommunityTestSupport() {
    }

    /**
     * Clears what lives once per process and holds an earlier test's application: the feed
     * caches' helpers and the event bus the feeds (never unregistered) sit on.
     */
    static void reset() throws Exception {
        clear(VpaiCommunityRecommendPartDataHelpler.class, "mInstance");
        clear(VpaiCommunityNewPartDataHelpler.class, "mInstance");
        clear(VpaiCommunityBannerAdDataHelpler.class, "mInstance");
        // With the field null, EventBus.getDefault() builds a new bus, dropping subscribers from
        // earlier tests. Events objects must therefore be created after reset.
        clear(EventBus.class, "defaultInstance");
    }

    /**
     * Static fields only: a null receiver fails on an instance field.
     */
    private static void clear(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    static CommunityServer startServer() throws Exception {
        // Fixed port: each test stops the server in tearDown so the next can start it again.
        return CommunityServer.start(CommunityServer.PORT);
    }

    /** Logs the app in as a WeChat user (openid and unionid set) with this forum login. */
    static long login(CommunityServer server, Activity activity, String uid, String name) {
        // The server's id for this user, created with an empty avatar.
        long id = server.addUser(uid, name, "");
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.openid = "open-" + uid;
        user.unionid = uid;
        user.nickname = name;
        user.save();
        LoginReq req = new LoginReq();
        req.unionid = uid;
        req.author = name;
        req.authorimg = "";
        req.plateId = 0;
        // The server's long id is narrowed to int here; ids past Integer.MAX_VALUE would wrap.
        CommunityUserStore.getInstance(activity).saveLogin(req, (int) id);
        return id;
    }

    /** The server's first post of this forum list, as the app reads it. */
    static Post firstPost(CommunityServer server, int best) throws Exception {
        // Forum 1, at most 10 posts, with the best flag as given. getJSONObject(0) throws when the
        // list is empty.
        JSONObject req = new JSONObject().put("forumid", 1).put("best", best).put("count", 10);
        return Post.fromJson(server.call("postlist", req).getJSONArray("list").getJSONObject(0));
    }

    /** Runs the main looper until the condition holds (the client answers from worker threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Unlike CloudViewTest.await, this idles before each check. It fails only after a final
        // check past the 10 s deadline.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Lays a RecyclerView out so its rows exist, and gives the row at this adapter position. */
    static View row(RecyclerView rv, int position) {
        // A 20000 px tall exact measure lays out every row a test uses. A row left unlaid has no
        // holder, and null comes back.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The community events the screens post, in order. */
    public static final class Events {
        /**
         * Events in arrival order.
         */
        final List<Object> got = new ArrayList<>();

        Events() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void on(PraiseState e) {
            got.add(e);
        }

        @Subscribe
        public void on(PraiseRequest e) {
            got.add(e);
        }

        @Subscribe
        public void on(PostHolder e) {
            got.add(e);
        }

        <T> T last(Class<T> type) {
            // Scans from the end so the most recent event of the type wins; returns null when none
            // came.
            for (int i = got.size() - 1; i >= 0; i--) {
                if (type.isInstance(got.get(i))) {
                    return type.cast(got.get(i));
                }
            }
            return null;
        }
    }
}
