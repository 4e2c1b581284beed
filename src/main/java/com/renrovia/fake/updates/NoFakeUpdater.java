/*
 * Checks a downloaded update APK for the running app, then hands it to the system installer from
 * the current Unity activity. install accepts a file only at one of two fixed canonical paths, and
 * only if it matches the expected size and SHA-256 hash, the package name, and a version code
 * above the installed one. It also needs a single signer that equals the installed signer and
 * whose certificate digest equals CERTIFICATE. Without install permission it opens the
 * unknown-sources settings screen; otherwise it opens the APK through a content URI. launch starts
 * each intent on the UI thread and blocks until that is done.
 */
package com.renrovia.fake.updates;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

public final class NoFakeUpdater {
    private static final String PACKAGE = "com.renrovia.fake";
    private static final String CERTIFICATE = "b84138df6324b1ead0af9c44675969730e6a079456ff823aa51fa5d2b4a61ecb";
    /**
     * 200 MiB, which is 209,715,200 bytes, is the upper bound on expectedBytes.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    private static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff turns a negative byte such as -1 into 255, so every byte gives two
        // lowercase digits; {0x0a, -1} becomes "0aff".
        for (byte item : value) output.append(String.format("%02x", item & 0xff));
        return output.toString();
    }

    private static long code(PackageInfo info) {
        // Uses the long version code on API 28 and later; older releases have only the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public static int installedVersionCode() throws Exception {
        final Activity activity = UnityPlayer.currentActivity;
        if (!PACKAGE.equals(activity.getPackageName())) throw new SecurityException("INSTALLED_IDENTITY");
        // The cast keeps only the low 32 bits of the long version code.
        return (int) code(activity.getPackageManager().getPackageInfo(PACKAGE, 0));
    }

    private static void launch(Activity activity, Intent intent) throws Exception {
        // The latch and the one-slot array carry completion and any RuntimeException from the
        // UI-thread lambda back to the calling thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final RuntimeException[] error = new RuntimeException[1];
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(intent);
            } catch (RuntimeException caught) {
                error[0] = caught;
            } finally {
                latch.countDown();
            }
        });
        // Waits until startActivity has been attempted, so a failure is rethrown here on the
        // caller's thread.
        latch.await();
        if (error[0] != null) throw error[0];
    }

    public static String install(
        String canonicalPath,
        String expectedHash,
        String expectedCertificate,
        int expectedVersion,
        long expectedBytes) throws Exception {
        final Activity activity = UnityPlayer.currentActivity;
        // Canonicalizing makes different spellings of the same path compare equal to the fixed
        // paths below.
        final File file = new File(canonicalPath).getCanonicalFile();
        final String internalPath = new File(activity.getFilesDir(), "NoFakeUpdates/apk/update.apk").getCanonicalPath();
        final File external = activity.getExternalFilesDir(null);
        final String externalPath = external == null ? "" : new File(external, "NoFakeUpdates/apk/update.apk").getCanonicalPath();
        if (!file.getPath().equals(internalPath) && !file.getPath().equals(externalPath)) throw new SecurityException("APK_PATH");
        // File.length() gives 0 for a missing file, and expectedBytes must be positive, so a
        // missing file fails this check.
        if (file.length() != expectedBytes || expectedBytes <= 0L || expectedBytes > MAX_APK_BYTES ||
            !CERTIFICATE.equals(expectedCertificate))
            throw new SecurityException("APK_SIZE_CERTIFICATE");
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // Hashing in 64 KiB chunks keeps memory flat for files of up to 200 MiB.
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        // hex() emits lowercase and equals is case-sensitive, so expectedHash must be lowercase
        // hex.
        if (!hex(digest.digest()).equals(expectedHash)) throw new SecurityException("APK_HASH");

        final PackageManager packages = activity.getPackageManager();
        // This flag decides whether signingInfo or signatures is filled, matching the reads below.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        final PackageInfo archive = packages.getPackageArchiveInfo(file.getPath(), flags);
        final PackageInfo installed = packages.getPackageInfo(PACKAGE, flags);
        // The version must rise strictly: with installed 41, an archive and expectedVersion of 42
        // pass, and 41 fails.
        if (archive == null ||
            !PACKAGE.equals(archive.packageName) ||
            !PACKAGE.equals(activity.getPackageName()) ||
            code(archive) != expectedVersion ||
            expectedVersion <= code(installed))
            throw new SecurityException("APK_IDENTITY_VERSION");

        final Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
            archive.signingInfo.getApkContentsSigners() : archive.signatures;
        final Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
            installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Each side must have exactly one signer, so APKs with several signers are rejected.
        if (archiveSignatures == null || installedSignatures == null || archiveSignatures.length != 1 ||
            installedSignatures.length != 1 || !archiveSignatures[0].equals(installedSignatures[0]) ||
            !hex(MessageDigest.getInstance("SHA-256").digest(archiveSignatures[0].toByteArray())).equals(CERTIFICATE))
            throw new SecurityException("APK_SIGNATURE");

        // No installer is launched while the app lacks permission to request package installs.
        if (!packages.canRequestPackageInstalls()) {
            launch(activity, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + PACKAGE)));
            return "permission";
        }

        // getUriForFile throws IllegalArgumentException unless this authority names a registered
        // FileProvider that covers the file's path.
        final Uri content = FileProvider.getUriForFile(activity, PACKAGE + ".updates", file);
        launch(activity, new Intent(Intent.ACTION_VIEW)
            .setDataAndType(content, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        return "installer";
    }
}
