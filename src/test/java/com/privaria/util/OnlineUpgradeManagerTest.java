/*
 * Drives the app's own update from AboutActivity against a local UpdateServer that serves the
 * built app package. The manual check offers a new version, OK downloads it to VPAI.apk in the
 * external cache, and the install prompt's OK must compare the archive's signatures with the
 * installed package's. An archive that reports a different signature is deleted and starts
 * nothing; one with the installed signatures starts an install intent for the APK. The helper uses
 * the about field, which the test sets before calling the helper twice.
 */
package com.privaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.privaria.AboutActivity;
import com.qantik.astro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.update.UpdateServer;

import static com.privaria.cloud.CloudViewTest.await;

@RunWith(RobolectricTestRunner.class)
public class OnlineUpgradeManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AboutActivity about;

    /** About's check: the offered APK is downloaded, and the install prompt's OK checks its signature. */
    private File downloadThroughTheManualCheck() throws Exception {
        // The check view starts the query; the helper then waits for the dialog titled with the
        // new-version text.
        about.findViewById(R.id.upgrade_check_view).performClick();
        String offer = about.getString(R.string.tip_newversion_title);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && offer.equals(shadowOf(d).getTitle().toString());
        });
        // OK on the offer starts the download, which ends in a second dialog titled with the
        // upgrade string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String install = about.getString(R.string.upgrade);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && install.equals(shadowOf(d).getTitle().toString());
        });
        // Any progress dialog shown along the way must have reached 100.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                assertEquals(100, ((ProgressDialog) d).getProgress());
            }
        }
        File apk = new File(about.getExternalCacheDir(), "VPAI.apk");
        assertTrue(apk.exists());
        return apk;
    }

    @Test
    public void appUpdateDownloadsAndInstallsOnlyAnApkOfTheSameKey() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The built app package from target/aapt is served under the name vpai-1.0.apk.
        Files.copy(Paths.get("target/aapt/app.ap_"), folder.getRoot().toPath().resolve("vpai-1.0.apk"));
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // an older version is installed, signed with the app's key
        PackageInfo installed = pm.getInternalMutablePackageInfo(pkg);
        // The installed package gets version code 0 and a fixed signature, which the later
        // archives are compared against.
        installed.versionCode = 0;
        installed.signatures = new Signature[] {new Signature("0a0b0c")};
        UpdateServer server = UpdateServer.start(UpdateServer.PORT, folder.getRoot());
        try {
            about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            OnlineUpgradeManager.create(about);

            File apk = downloadThroughTheManualCheck();
            PackageInfo foreign = new PackageInfo();
            foreign.packageName = pkg;
            foreign.signatures = new Signature[] {new Signature("0d0e0f")};
            // The shadow package manager reports this foreign signature for the downloaded file.
            pm.setPackageArchiveInfo(apk.getPath(), foreign);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A mismatched archive is deleted and no install is started.
            assertFalse(apk.exists());
            assertNull(shadowOf(about).getNextStartedActivity());

            apk = downloadThroughTheManualCheck();
            PackageInfo ours = new PackageInfo();
            ours.packageName = pkg;
            // Reusing the installed package's signature array makes this archive match.
            ours.signatures = installed.signatures;
            pm.setPackageArchiveInfo(apk.getPath(), ours);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(about).getNextStartedActivity();
            // The install intent carries the APK MIME type and points at the downloaded file.
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertEquals(apk.getPath(), intent.getData().getPath());
        } finally {
            // Stopped in finally so a failed assertion still frees the server's port.
            server.stop();
        }
    }
}
