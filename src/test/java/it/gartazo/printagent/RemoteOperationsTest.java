/*
 * Drives an update through RemoteOperations, UpdateInstallReceiver and MainActivity under
 * Robolectric. A class-wide UpdateHost serves a temporary folder over HTTPS; each test writes the
 * manifest with publish, starts an operation with begin, then calls download, the receiver or the
 * screen and reads the stage back through current(). These parts share the remote-operations
 * preferences, whose session and target keys are also written directly here, the agent-update.apk
 * file and the posted notifications.
 */
package it.gartazo.printagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import stubs.UpdateHost;

@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS talks to the stand-in; Robolectric's Conscrypt cannot load its curves.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteOperationsTest {
    /**
     * Plain text, not a package: the archive details come from hostKnowsArchive, while size and
     * hash checks use these 12 bytes.
     */
    private static final byte[] APK = "agent 1.0.22".getBytes(StandardCharsets.UTF_8);
    /**
     * The same path on another host is refused in downloadRefusesBadManifestsAndFiles, so only
     * this host is accepted.
     */
    private static final String APK_URL = "https://updates.example/downloads/agent-3.apk";
    private static Path folder;
    private static UpdateHost host;

    private final Application context = RuntimeEnvironment.getApplication();
    private final RemoteOperations operations = new RemoteOperations(context);
    /**
     * The file the update is downloaded to; tests expect it removed after a bad hash and after
     * cancel, and hostKnowsArchive keys the archive info by its path.
     */
    private final File apk = new File(context.getFilesDir(), "agent-update.apk");

    @BeforeClass
    public static void startUpdateHost() throws Exception {
        folder = Files.createTempDirectory("updates");
        Files.write(folder.resolve("agent-3.apk"), APK);
        host = new UpdateHost(System.getProperty("updates.keystore"), folder);
        // Set once for the JVM before any test, so every HttpsURLConnection trusts the key from
        // the keystore named by the updates.keystore property.
        HttpsURLConnection.setDefaultSSLSocketFactory(host.context.getSocketFactory());
    }

    @AfterClass
    public static void stopUpdateHost() {
        host.close();
    }

    /**
     * Writes the manifest served at /downloads/printagent-android-stable.json; publish(3, APK_URL,
     * 12, hash) gives {"versionCode":3,"size":12,"sha256":"…","apkUrl":"…"}, values joined
     * unescaped.
     */
    private static void publish(long versionCode, String apkUrl, long size, String sha256) throws IOException {
        Files.writeString(folder.resolve("printagent-android-stable.json"), "{\"versionCode\":" + versionCode
                + ",\"size\":" + size + ",\"sha256\":\"" + sha256 + "\",\"apkUrl\":\"" + apkUrl + "\"}");
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private boolean begin(String operationId) {
        OperationCommand command = new OperationCommand();
        command.operationId = operationId;
        command.kind = "update";
        return operations.begin(command);
    }

    /** The host's part: both packages signed alike, and the downloaded archive's contents. */
    private void hostKnowsArchive() throws Exception {
        PackageManager packageManager = context.getPackageManager();
        SigningInfo signers = new SigningInfo();
        shadowOf(signers).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        // The installed package and the archive share one SigningInfo with signature bytes 1, 2,
        // 3; the archive's version code 3 matches the manifest published in
        // updateRunsFromCommandToInstalledScreen.
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), 0);
        installed.signingInfo = signers;
        shadowOf(packageManager).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.setLongVersionCode(3);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 26;
        archive.signingInfo = signers;
        shadowOf(packageManager).setPackageArchiveInfo(apk.getPath(), archive);
    }

    private static View view(Activity screen, int index) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The content frame's only child is MainActivity's LinearLayout, whose children are status
        // (0), install (1) and cancel (2) in addView order.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static String text(Activity screen) {
        return ((TextView) view(screen, 0)).getText().toString();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void receive(String operationId, int status) {
        // Calls the receiver directly; EXTRA_INTENT carries the confirm-install intent that comes
        // with a pending-user-action status.
        new UpdateInstallReceiver().onReceive(context, new Intent()
                .putExtra("operationId", operationId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
    }

    /** The installer's part: a commit waits for the answer that the test sends through its status receiver. */
    @Implements(PackageInstaller.Session.class)
    public static class CommittedSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric, not the test, creates the shadow; commit only records the
         * receiver, so the install stays open until the test answers through it.
         */
        static IntentSender statusReceiver;

        @Override
        @Implementation
        protected void commit(IntentSender statusReceiver) {
            CommittedSession.statusReceiver = statusReceiver;
        }
    }

    @Test
    @Config(shadows = CommittedSession.class)
    public void updateRunsFromCommandToInstalledScreen() throws Exception {
        publish(3, APK_URL, APK.length, sha256(APK));
        hostKnowsArchive();
        assertTrue(begin("op-1"));
        List<String> stages = new ArrayList<>();
        // The recorded list shows the callback seeing each of the four stages in turn.
        operations.download(() -> stages.add(operations.current().stage));
        assertEquals(List.of("check", "download", "verify", "awaiting_confirmation"), stages);
        Notification ready = notifications().get(0);
        assertEquals("Aggiornamento pronto", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());

        // A session left by a process that died before committing it
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A stored session id, as a process that died before commit leaves it; install must
        // abandon it, checked by the null session info below.
        int leftover = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        context.getSharedPreferences("remote-operations", Context.MODE_PRIVATE).edit().putInt("session", leftover).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        view(screen.get(), 1).performClick();
        assertEquals("install", operations.current().stage);
        assertNull(installer.getSessionInfo(leftover));
        // Plays Android's answer to the commit; idling the main looper delivers it to the receiver
        // before the screen refreshes.
        CommittedSession.statusReceiver.sendIntent(context, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // onResume calls refresh, so the text becomes stage, colon and message of the stored
        // report.
        screen.pause().resume();
        assertEquals("completed: Aggiornamento installato", text(screen.get()));
        assertTrue(operations.current().success);
    }

    @Test
    public void beginRunsOneOperationAtATimeAndEachIdOnce() {
        assertTrue(begin("op-1"));
        assertFalse(begin("op-2"));
        // Completing op-1 frees the slot; op-1 is then refused as already seen, while op-2,
        // refused only for coming second, is accepted and starts at accepted.
        operations.stage("completed", "Fatto", true, true);
        assertFalse(begin("op-1"));
        assertTrue(begin("op-2"));
        assertEquals("op-2", operations.current().operationId);
        assertEquals("accepted", operations.current().stage);
    }

    private String refusal() {
        // download must throw IOException; the empty callback ignores stages and the message is
        // returned for comparison.
        return assertThrows(IOException.class, () -> operations.download(() -> {
        })).getMessage();
    }

    @Test
    public void downloadRefusesBadManifestsAndFiles() throws Exception {
        assertTrue(begin("op-1"));
        // 64 zeros match no digest of APK, so the downloaded file fails verification and is
        // deleted.
        publish(3, APK_URL, APK.length, "0".repeat(64));
        assertEquals("Integrità APK non valida", refusal());
        assertFalse(apk.exists());
        publish(3, "https://mirror.example/downloads/agent-3.apk", APK.length, sha256(APK));
        assertEquals("URL aggiornamento non autorizzato", refusal());
        publish(3, APK_URL, RemoteOperations.MAX_APK + 1, sha256(APK));
        assertEquals("Spazio insufficiente o dimensione APK non valida", refusal());

        // Version code 2 is not above the installed version, so download completes the operation
        // without throwing.
        publish(2, APK_URL, APK.length, sha256(APK));
        operations.download(() -> {
        });
        assertEquals("Agent già aggiornato", operations.current().message);
        assertTrue(operations.current().completed);
    }

    @Test
    public void receiverFollowsOnlyTheCurrentUnfinishedOperation() {
        assertTrue(begin("op-1"));
        operations.stage("install", "Installazione richiesta ad Android", false, false);
        // The operation waits in the install stage; pending user action moves it to
        // awaiting_confirmation with a Conferma aggiornamento notification.
        receive("op-1", PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals("awaiting_confirmation", operations.current().stage);
        assertEquals("Conferma aggiornamento", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // A status for an operation that is not current changes nothing.
        receive("op-2", PackageInstaller.STATUS_FAILURE);
        assertEquals("awaiting_confirmation", operations.current().stage);
        receive("op-1", PackageInstaller.STATUS_FAILURE);
        assertEquals("failed", operations.current().stage);
        // After failure the operation is completed, so a later success is ignored.
        receive("op-1", PackageInstaller.STATUS_SUCCESS);
        assertEquals("failed", operations.current().stage);
    }

    @Test
    public void screenReportsNothingReadyAndCancels() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // With no operation cancel is disabled, and install throws with the message the status
        // view then shows.
        assertFalse(view(screen.get(), 2).isEnabled());
        view(screen.get(), 1).performClick();
        assertEquals("Nessun aggiornamento pronto", text(screen.get()));

        assertTrue(begin("op-1"));
        // An awaiting stage plus a file at the apk path; after resume cancel is enabled, and
        // clicking it marks cancelled, deletes the file and disables the button.
        operations.stage("awaiting_confirmation", "APK pronto", false, false);
        Files.write(apk.toPath(), APK);
        screen.pause().resume();
        assertTrue(view(screen.get(), 2).isEnabled());
        view(screen.get(), 2).performClick();
        assertEquals("cancelled", operations.current().stage);
        assertFalse(apk.exists());
        assertFalse(view(screen.get(), 2).isEnabled());
    }

    @Test
    public void startCompletesMetTargetAndFailsCutShortStages() {
        assertTrue(begin("op-1"));
        operations.stage("install", "Installazione richiesta ad Android", false, false);
        // Target 2 is met by the installed version, so recoverAfterStart in onCreate completes the
        // install stage as a success, naming the installed version.
        context.getSharedPreferences("remote-operations", Context.MODE_PRIVATE).edit().putLong("target", 2).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Aggiornamento installato: 1.0.21", operations.current().message);
        assertTrue(operations.current().success);

        assertTrue(begin("op-2"));
        // A download stage found by recoverAfterStart is marked failed.
        operations.stage("download", "Download APK in corso", false, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("failed", operations.current().stage);
    }
}
