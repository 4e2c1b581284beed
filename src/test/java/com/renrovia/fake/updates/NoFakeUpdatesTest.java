/*
 * Tests the updater under Robolectric: installedVersionCode and the order in which install refuses
 * an update, plus FileProvider access to the update file. setUp writes a six-byte update into
 * files/NoFakeUpdates/apk, makes the activity Unity's current one and gives the installed package
 * GAME_SIGNER as its signer. Each test then adds archive info for that path to the shadow package
 * manager, so install reaches the check in question.
 */
package com.renrovia.fake.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoFakeUpdatesTest {
    private static final String PACKAGE = "com.renrovia.fake";
    private static final String CERTIFICATE = "b84138df6324b1ead0af9c44675969730e6a079456ff823aa51fa5d2b4a61ecb";
    private static final String HASH = "2937013f2181810606b2a799b05bda2849f3e369a20982a4138f0e0a55984ce4";
    private static final Signature GAME_SIGNER = new Signature(new byte[] {2});

    private Activity activity;
    private String path;

    private static File update(File folder) throws Exception {
        final File apk = new File(folder, "NoFakeUpdates/apk/update.apk");
        apk.getParentFile().mkdirs();
        return Files.write(apk.toPath(), "update".getBytes()).toFile();
    }

    private static SigningInfo signedBy(Signature signer) {
        // Signing scheme version 3 with this single signer; the other two lists stay null.
        return new SigningInfo(3, Collections.singletonList(signer), null, null);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        path = update(activity.getFilesDir()).getCanonicalPath();
        // The installed package's signer, which the update's signer is compared against.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(GAME_SIGNER);
    }

    private void archive(String packageName, long version, Signature signer) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        info.signingInfo = signedBy(signer);
        // Registered under the canonical path from setUp, the one every refused(check, version)
        // call passes.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    private static void refused(String check, String path, String hash, String certificate, int version, long bytes) {
        // The message must be the name of the check that refused the update.
        assertEquals(check, assertThrows(SecurityException.class,
            () -> NoFakeUpdater.install(path, hash, certificate, version, bytes)).getMessage());
    }

    private void refused(String check, int version) {
        refused(check, path, HASH, CERTIFICATE, version, 6);
    }

    @Test
    public void installedVersionCodeIsTheManifestsAndOnlyForThisPackage() throws Exception {
        // The version code that Robolectric reports for this test package.
        assertEquals(1, NoFakeUpdater.installedVersionCode());
        // The current activity now reports another package, so the updater refuses to read a
        // version for it.
        UnityPlayer.currentActivity = new Activity() { @Override public String getPackageName() { return "com.other"; } };
        assertEquals("INSTALLED_IDENTITY",
            assertThrows(SecurityException.class, NoFakeUpdater::installedVersionCode).getMessage());
    }

    @Test
    public void installRefusesAtEachCheckInOrder() throws Exception {
        // Sits directly in files, outside NoFakeUpdates/apk.
        refused("APK_PATH", new File(activity.getFilesDir(), "update.apk").getPath(), HASH, CERTIFICATE, 2, 6);
        // The ".." step resolves out of the apk folder, so the path check refuses it.
        refused("APK_PATH", path.replace("apk/update", "apk/../update"), HASH, CERTIFICATE, 2, 6);
        // The file holds 6 bytes, not 7.
        refused("APK_SIZE_CERTIFICATE", path, HASH, CERTIFICATE, 2, 7);
        // The size is right, but the certificate string differs from CERTIFICATE.
        refused("APK_SIZE_CERTIFICATE", path, HASH, HASH, 2, 6);
        // The hash comparison is case-sensitive, so the uppercase form fails.
        refused("APK_HASH", path, HASH.toUpperCase(), CERTIFICATE, 2, 6);
        // No archive info is registered yet, so the package manager has nothing to report for the
        // file.
        refused("APK_IDENTITY_VERSION", 2);
        archive("com.other", 2, GAME_SIGNER);
        refused("APK_IDENTITY_VERSION", 2);
        archive(PACKAGE, 1, GAME_SIGNER);
        // Version 1 only equals the installed version 1 and is not newer.
        refused("APK_IDENTITY_VERSION", 1);
        archive(PACKAGE, 3, GAME_SIGNER);
        // The archive says 3 but the caller expects 2.
        refused("APK_IDENTITY_VERSION", 2);
        // The pinned certificate is the release key's, which no signer here has.
        archive(PACKAGE, 2, new Signature(new byte[] {1}));
        // The archive and the installed package now have different signers.
        refused("APK_SIGNATURE", 2);
        archive(PACKAGE, 2, GAME_SIGNER);
        refused("APK_SIGNATURE", 2);
    }

    @Test
    public void fileProviderServesTheUpdateAtBothAllowedPaths() throws Exception {
        for (File folder : new File[] {activity.getFilesDir(), activity.getExternalFilesDir(null)}) {
            // Each folder must be covered by the provider's paths under this authority, or
            // getUriForFile throws.
            final Uri uri = FileProvider.getUriForFile(activity, "com.renrovia.fake.updates", update(folder));
            assertEquals("content", uri.getScheme());
            assertEquals("com.renrovia.fake.updates", uri.getAuthority());
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                assertArrayEquals("update".getBytes(), input.readAllBytes());
            }
        }
    }
}
