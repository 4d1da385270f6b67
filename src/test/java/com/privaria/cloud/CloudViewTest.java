/*
 * Tests CloudView, the me page, inside a small Host activity that forwards activity results to it,
 * against an AppServer started for each test and other servers started by the tests that need
 * them. setUp clears static login singletons and the Facebook session, and sets SignIn.next so
 * sign-ins succeed unless a test says otherwise. Tests click the page's buttons, feed back the
 * screens or results the sign-ins start, and wait with await, which runs the main looper until a
 * condition holds or ten seconds pass. lineResultGoesOnlyToTheMePage alone uses MainActivity,
 * since it checks how results are routed between pages.
 */
package com.privaria.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;
import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.pelvevan.vpailib.vpaiinterface.Utils;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.VPaiMainView;
import com.privaria.community.UserCenterActivity;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.util.line.LINEManager;
import com.privaria.util.weibo.WBManager;
import com.qantik.astro.MainActivity;
import com.qantik.astro.R;
import com.qantik.astro.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.appserver.AppServer;
import standin.community.CommunityServer;
import standin.signin.SignIn;
import standin.social.WeChatApiServer;
import standin.social.WeiboApiServer;

/** The me page (CloudView) in an activity of its own, from sign-in to logout. */
@RunWith(RobolectricTestRunner.class)
public class CloudViewTest {

    /** The activity the me page sits in; it hands the page its results, as the main screen does. */
    public static class Host extends Activity {
        /**
         * Built in onCreate; init(this) runs before setContentView, so the page is set up before
         * it is attached.
         */
        CloudView page;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            page = new CloudView(this);
            page.init(this);
            setContentView(page);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every result goes to the page whatever its request code; routing by request code is
            // only tested through MainActivity.
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    private AppServer appServer;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // once-per-process singletons of the login classes, and the Facebook session
        clearStatic(WBManager.class, "mInstance");
        clearStatic(LiveLoginManager.class, "manager");
        LINEManager.mInstance = null;
        LoginManager.getInstance().logOut();
        // Reset each time because lineResultGoesOnlyToTheMePage sets CANCEL for its first sign-in.
        SignIn.next = SignIn.Outcome.SUCCESS;
        // AppServer binds its fixed PORT; tearDown stops it so the next test can bind again.
        appServer = AppServer.start(AppServer.PORT);
    }

    @After
    public void tearDown() {
        appServer.stop();
    }

    static void clearStatic(Class<?> cls, String name) throws ReflectiveOperationException {
        // A missing field throws from setUp, so a renamed singleton fails every test instead of
        // leaking state.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver is how Field.set writes a static field.
        f.set(null, null);
    }

    private Host open() {
        // Each call builds a new Host and replaces host, so text() always reads the latest page.
        host = Robolectric.buildActivity(Host.class).setup().get();
        return host;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each pass, so a timeout fails with "timed out";
            // idle() only runs tasks already due and does not advance the clock.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private void awaitOnline() throws InterruptedException {
        // Online means the status text equals R.string.cloud_online.
        final String online = host.getString(R.string.cloud_online);
        await(() -> online.equals(text(R.id.txtview_user_status)));
    }

    /** A user an earlier LINE sign-in stored. */
    private static CloudConfig.LoginUser storedLineUser() {
        // Fills the current user's id and nickname and saves them, so the page opens already
        // signed in; loginStateSurvivesARestart checks the nickname after reloading.
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.unionid = "U0123456789abcdef0123456789abcdef";
        user.nickname = "LINE user cdef";
        user.save();
        return user;
    }

    @Test
    public void facebookSignInLogsIntoTheCommunityAsFacebook() throws Exception {
        // The server is stopped in finally so its port is freed even when an assertion fails.
        CommunityServer community = CommunityServer.start(CommunityServer.PORT);
        try {
            open();
            host.findViewById(R.id.login_fb).performClick();
            awaitOnline();
            CloudConfig.LoginUser user = CloudConfig.curUser();
            Profile profile = Profile.getCurrentProfile();
            // The Facebook profile's id becomes the user's unionid, and its name fills both the
            // user name and the Facebook live account.
            assertEquals(profile.getId(), user.unionid);
            assertEquals(profile.getName(), text(R.id.txtview_user_name));
            assertEquals(profile.getName(), text(R.id.txt_cloud_live_account_facebook));
            final Context ctx = host;
            // The community login ends asynchronously; plateId 1 is then expected for a Facebook
            // sign-in.
            await(() -> CommunityUserStore.getInstance(ctx).userId != 0);
            assertEquals(1, CommunityUserStore.getInstance(ctx).plateId);
        } finally {
            community.stop();
        }
    }

    @Test
    public void weChatSignInTradesTheCodeForTheUser() throws Exception {
        WeChatApiServer weChat = WeChatApiServer.start(WeChatApiServer.PORT);
        try {
            open();
            host.findViewById(R.id.login_wx).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The WeChat click ends by starting WXEntryActivity with the answer; building that
            // activity from the same intent delivers the sign-in result to the page.
            Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
            Robolectric.buildActivity(WXEntryActivity.class, answer).create();
            awaitOnline();
            CloudConfig.LoginUser user = CloudConfig.curUser();
            assertTrue(user.isWXLogin());
            assertEquals(user.nickname, text(R.id.txtview_user_name));
        } finally {
            weChat.stop();
        }
    }

    @Test
    public void lineResultGoesOnlyToTheMePage() throws Exception {
        // The real main screen is used here because it decides which page receives each result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((VPaiMainView) main.findViewById(R.id.main_navi_bar).getParent()).showPage(VPaiMainView.PAGE_ME);
        // LINE's request code is 1, as is the camera page's return from the Wi-Fi settings: a
        // cancelled LINE sign-in must not reach the camera page.
        SignIn.next = SignIn.Outcome.CANCEL;
        // The first pass signs in with CANCEL, the second with SUCCESS; neither may show a toast.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.login_line).performClick();
            ShadowActivity.IntentForResult line = shadowOf(main).getNextStartedActivityForResult();
            LineAuthenticationActivity screen =
                    Robolectric.buildActivity(LineAuthenticationActivity.class, line.intent).create().get();
            // The result code and data the LINE screen set for itself are handed back to the main
            // screen under the request code it was started with.
            shadowOf(main).receiveResult(line.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ShadowToast.shownToastCount());
            SignIn.next = SignIn.Outcome.SUCCESS;
        }
        final TextView name = main.findViewById(R.id.txtview_user_name);
        await(() -> name.getText().length() > 0);
        assertTrue(CloudConfig.curUser().isLINELogin());
        assertEquals(CloudConfig.curUser().nickname, name.getText().toString());
    }

    @Test
    public void cloudLoginAdoptsTheServerTime() throws Exception {
        // The server clock is shifted by 3600 before the page opens; the cloud login is still
        // expected to succeed.
        appServer.setClockOffset(3600);
        storedLineUser();
        open();
        awaitOnline();
        assertTrue(CloudConfig.curUser().isCloudLogin());
    }

    @Test
    public void reopenedPageGoesOnlineAgain() throws Exception {
        storedLineUser();
        open();
        awaitOnline();
        // A second page on a new Host must reach the online state again.
        open();
        awaitOnline();
    }

    @Test
    public void loginStateSurvivesARestart() throws Exception {
        storedLineUser();
        open();
        awaitOnline();
        // a new process: the stores are read back from the preferences
        clearStatic(CloudConfig.class, "sInst");
        CloudConfig.initialize(RuntimeEnvironment.getApplication());
        CloudConfig.LoginUser user = CloudConfig.curUser();
        assertTrue(user.isLINELogin());
        assertTrue(user.isCloudLogin());
        open();
        // The stored name is shown as soon as the page opens, before it goes online.
        assertEquals("LINE user cdef", text(R.id.txtview_user_name));
        awaitOnline();
    }

    @Test
    public void logoutResetsBothStores() throws Exception {
        storedLineUser();
        // A community login with user id 42 and plate 2 is saved by hand, so logout has community
        // state to clear.
        LoginReq req = new LoginReq();
        req.unionid = CloudConfig.curUser().unionid;
        req.plateId = 2;
        CommunityUserStore.getInstance(RuntimeEnvironment.getApplication()).saveLogin(req, 42);
        open();
        awaitOnline();
        host.findViewById(R.id.logout_button).performClick();
        // All of these are checked right after the click, so logout clears both stores and updates
        // the views synchronously.
        assertFalse(CloudConfig.curUser().isCommunityLogin());
        assertFalse(CloudConfig.curUser().isCloudLogin());
        assertEquals(0, CommunityUserStore.getInstance(host).userId);
        assertEquals(View.VISIBLE, host.findViewById(R.id.view_login_list).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.logout_button).getVisibility());
    }

    @Test
    public void youTubeAccountLogsInListsAndLogsOut() throws Exception {
        open();
        host.findViewById(R.id.view_cloud_live_login).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(YouTubeApi.REQUEST_LOGIN_YOUTUBE, chooser.requestCode);
        // The account chooser's result is delivered straight to the host with an account name
        // extra, as the chooser would return it.
        host.onActivityResult(chooser.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "live@example.com"));
        assertEquals("live@example.com", text(R.id.txt_cloud_live_account));

        host.findViewById(R.id.view_cloud_live_list).performClick();
        // The list button opens the YouTube live events page as a view intent.
        assertEquals("https://www.youtube.com/my_live_events",
                shadowOf(host).getNextStartedActivity().getDataString());

        // Clicking the login button again while signed in shows a confirm dialog; its positive
        // button signs out.
        host.findViewById(R.id.view_cloud_live_login).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(YouTubeApi.checkLogin());
        assertEquals(host.getString(R.string.livestream_no_account), text(R.id.txt_cloud_live_account));
    }

    @Test
    public void weiboAccountLogsInAndItsLogoutRevokesTheToken() throws Exception {
        WeiboApiServer weibo = WeiboApiServer.start(WeiboApiServer.PORT);
        try {
            open();
            host.findViewById(R.id.view_cloud_live_login_weibo).performClick();
            // The nickname arrives asynchronously from WeiboApiServer, so the account text is
            // awaited.
            await(() -> text(R.id.txt_cloud_live_account_weibo).startsWith("Weibo user "));
            assertTrue(WBManager.getInstance(host).checkIsAuthorizeWB());
            // the account's id, of more than 32 bits, is kept whole
            assertEquals(Long.parseLong(AccessTokenKeeper.readAccessToken(host).getUid()),
                    WBManager.getInstance(host).getWBUserInfo().id);

            // As with YouTube, a second click asks to confirm, and the positive button logs out.
            host.findViewById(R.id.view_cloud_live_login_weibo).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(host.getString(R.string.livestream_no_account), text(R.id.txt_cloud_live_account_weibo));
            // the revoke succeeded: the SDK's token store is cleared
            final Context ctx = host;
            await(() -> AccessTokenKeeper.readAccessToken(ctx).getUid().isEmpty());
        } finally {
            weibo.stop();
        }
    }

    @Test
    public void logoSwitchIsKept() throws Exception {
        open();
        // One click turns the logo off in the switch and in the static Utils.mLogoEnabled.
        host.findViewById(R.id.choose_logo_style).performClick();
        assertFalse(((Switch) host.findViewById(R.id.logo_switch)).isChecked());
        assertFalse(Utils.mLogoEnabled);
        open();
        // A new page reads the switch state back as off.
        assertFalse(((Switch) host.findViewById(R.id.logo_switch)).isChecked());
    }

    @Test
    public void myProfileOpensTheUserCenter() throws Exception {
        storedLineUser();
        open();
        host.findViewById(R.id.view_login_info).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        // The user center gets the current user's community id in a serializable "lookeduser"
        // extra.
        UserCenterInfo info = (UserCenterInfo) intent.getSerializableExtra("lookeduser");
        assertNotNull(info);
        assertEquals(CommunityUserStore.getInstance(host).userId, info.lookedUserId);
    }
}
