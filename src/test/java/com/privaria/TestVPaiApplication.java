package com.privaria;

import com.pelvevan.vpailib.database.FilterData;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.weibo.WBManager;

import java.lang.reflect.Field;

/**
 * The application of every test (robolectric.properties). A device runs VPaiApplication.onCreate
 * once per process; Robolectric runs it once per test in one process, so the singletons that
 * onCreate makes once are cleared first.
 */
public class TestVPaiApplication extends VPaiApplication {

    @Override
    public void onCreate() {
        clear(CloudConfig.class, "sInst");
        clear(Config.class, "instance");
        clear(FilterData.class, "mInstance");
        clear(WBManager.class, "mInstance");
        clear(usbHostTransport(), "instance");
        super.onCreate();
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
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
