// Stand-in for the support library's android.support.multidex.MultiDexApplication (the real one fails to
// install secondary dex files under Robolectric's JVM): a plain Application, as on a multidex-capable VM.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
