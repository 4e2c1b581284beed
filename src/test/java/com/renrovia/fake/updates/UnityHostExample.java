/*
 * Runs the updater against a real APK named by the "apk" system property, with "sha256",
 * "certificate" and "version" as the expected values. It prints the results and does not assert.
 * Robolectric cannot read signatures, so apksig verifies the APK and its signers become the
 * archive's signing info. An optional "installed" APK supplies the installed package's signers.
 */
package com.renrovia.fake.updates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.android.apksig.ApkVerifier;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the Unity game's part, as README.md says; the default test run skips it. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    // Robolectric reads no APK signatures: apksig reads them as this SDK's parser would.
    private static SigningInfo signers(String apk) throws Exception {
        final ApkVerifier.Result result = new ApkVerifier.Builder(new File(apk))
            .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify();
        final List<Signature> signers = new ArrayList<>();
        for (X509Certificate certificate : result.getSignerCertificates()) signers.add(new Signature(certificate.getEncoded()));
        // A failed verification yields null, so the caller registers no archive info.
        return result.isVerified() ? new SigningInfo(3, signers, null, null) : null;
    }

    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        System.out.println("installedVersionCode: " + NoFakeUpdater.installedVersionCode());

        // Where the game's download lands.
        final File apk = new File(activity.getFilesDir(), "NoFakeUpdates/apk/update.apk");
        apk.getParentFile().mkdirs();
        // Files.copy throws if an update is already there.
        Files.copy(Paths.get(System.getProperty("apk")), apk.toPath());

        final PackageManager packages = activity.getPackageManager();
        final PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), 0);
        final SigningInfo update = signers(apk.getPath());
        // A device's parser gives no archive info for an APK without a valid signature.
        if (archive != null && update != null) {
            archive.signingInfo = update;
            // Registered under the canonical path, as the unit test does.
            shadowOf(packages).setPackageArchiveInfo(apk.getCanonicalPath(), archive);
        }
        final String installed = System.getProperty("installed");
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
            installed == null ? update : signers(installed);
        try {
            System.out.println("install: " + NoFakeUpdater.install(apk.getPath(), System.getProperty("sha256"),
                System.getProperty("certificate"), Integer.parseInt(System.getProperty("version")), apk.length()));
        } catch (SecurityException refused) {
            // The message is the name of the check that refused the update.
            System.out.println("install refused: " + refused.getMessage());
        }
    }
}
