package com.qantik.astro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privaria.TestVPaiApplication;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VideoPlayer;
import com.privaria.VrPlayer.VideoView;
import com.privaria.VrPlayer.WebSocketMediaPlayer;

import org.junit.Test;
import standin.appserver.AppServer;
import standin.camera.CameraStandIn;
import standin.community.CommunityServer;
import standin.oss.ObjectStore;
import standin.oss.SignServer;
import standin.social.WeChatApiServer;
import standin.social.WeiboApiServer;
import standin.update.UpdateServer;
import standin.youtube.YouTubeServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

/**
 * Starts the app the way Android launches it, under Robolectric as its host: `mvn -B -q test
 * -Dtest=Launcher` (README). It does the host's part only: starts the stand-ins on loopback,
 * launches MainActivity, keeps the running task list at the activity on top, starts the activities and services
 * the app asks for, lets the main looper run for -Dlaunch.seconds, prints the texts on screen (dialogs included)
 * and the live preview's frame counts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VPaiApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        startStandIns();
        TestVPaiApplication.addDeviceDecoder();
        // The phone is charged and on the camera's Wi-Fi.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The app's own running task, as a device lists it, its top activity the one on top of the stack.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        Deque<Activity> stack = new ArrayDeque<>();
        stack.push(Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 20);
        while (System.currentTimeMillis() < end) {
            task.topActivity = stack.peek().getComponentName();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(stack.peek()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(cls, next).setup().get());
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            while (stack.size() > 1 && stack.peek().isFinishing()) {
                stack.pop();
            }
            Thread.sleep(50);
        }
        Activity top = stack.peek();
        View root = top.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("On screen: " + top.getClass().getName());
        printTexts(root);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        // The camera's live preview: the player its surface made and the frames queued to it (VideoPlayer's counts).
        VideoView preview = top.findViewById(R.id.camera_view);
        if (preview != null && preview.getPlayer().getPlayer() instanceof WebSocketMediaPlayer) {
            VideoPlayer video = ReflectionHelpers.getField(preview.getPlayer().getPlayer(), "mVideoPlayer");
            System.out.println("Preview player: WebSocketMediaPlayer, frames queued " + ReflectionHelpers.getField(video, "mAddFrameNumbers")
                    + ", shown " + video.getDisplayFrameNumber());
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The camera on 127.0.0.2 and the servers on 127.0.0.1, at the ports stubs/loopback.properties names. */
    private static void startStandIns() throws Exception {
        File dir = new File("target/standin");
        new CameraStandIn(InetAddress.getByName("127.0.0.2"), new File(dir, "camera")).start();
        UpdateServer.start(18602, new File(dir, "update"));
        CommunityServer.start(18601);
        ObjectStore.start(18603);
        SignServer.start(18604);
        YouTubeServer.start(18605);
        WeiboApiServer.start(18606);
        WeChatApiServer.start(18607);
        AppServer.start(18008);
    }

    private static void printTexts(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || xy[0] >= 1080 || xy[0] + view.getWidth() <= 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
