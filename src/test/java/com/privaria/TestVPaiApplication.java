package com.privaria;

import android.os.Environment;

import com.pelvevan.vpailib.database.FilterData;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.weibo.WBManager;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The application of every test (robolectric.properties). A device runs VPaiApplication.onCreate
 * once per process; Robolectric runs it once per test in one process, so the singletons that
 * onCreate makes once are cleared first.
 */
public class TestVPaiApplication extends VPaiApplication {

    @Override
    public void onCreate() {
        // Each field is found by name, so a renamed field fails every test with an AssertionError.
        clear(CloudConfig.class, "sInst");
        clear(Config.class, "instance");
        clear(FilterData.class, "mInstance");
        clear(WBManager.class, "mInstance");
        clear(usbHostTransport(), "instance");
        // Config's directories are fixed when the class loads, under the external storage of the
        // test that loaded it; a device keeps one storage, each test gets a new one, so what the
        // earlier tests left in those directories is removed (a stale photo would be "already
        // downloaded").
        File pinned = new File(Config.appDataDir).getParentFile();
        // The first test to load Config pinned it under its own storage, which holds nothing
        // stale.
        if (!pinned.equals(Environment.getExternalStorageDirectory())) {
            deleteContents(pinned);
        }
        addDeviceDecoder();
        super.onCreate();
    }

    /**
     * A device's H.264 decoder takes a whole keyframe (SPS, PPS and IDR) in one input buffer;
     * Robolectric's default codec has 512-byte buffers. Tests that watch the decoder add their own.
     */
    public static void addDeviceDecoder() {
        // 1 << 20 is 1 MiB for both input and output, and the codec copies each input unchanged to
        // its output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in)));
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a plain file, so the recursion stops at files.
        for (File f : files == null ? new File[0] : files) {
            deleteContents(f);
            // The contents go first because File.delete fails on a directory that is not empty.
            f.delete();
        }
    }

    /** The USB relay's host side (package-private): it keeps the context it was started with. */
    private static Class<?> usbHostTransport() {
        try {
            return Class.forName("com.velbevia.UsbHostTransport");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            // A null target works only for static fields.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
