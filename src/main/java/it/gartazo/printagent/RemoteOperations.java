/*
 * Drives a self-update of the app and keeps its progress in private SharedPreferences, so the
 * state survives process restarts. begin admits one operation at a time. download fetches a JSON
 * manifest and the APK from one fixed HTTPS host and checks size, SHA-256 and package signer.
 * install re-verifies the file and hands it to a PackageInstaller session, and
 * UpdateInstallReceiver records the installer's answer. Stage changes go through stage();
 * recoverAfterStart closes out operations a restart left midway. The APK filename and the stored
 * target version, hash and session id tie these calls together.
 */
package it.gartazo.printagent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RemoteOperations {
    /**
     * Notification channel id; notifyUser registers the channel before every post.
     */
    static final String CHANNEL = "print-agent-updates";
    /**
     * Upper bound on the manifest's declared APK size: 50 MiB, i.e. 52,428,800 bytes.
     */
    static final long MAX_APK = 50L * 1024 * 1024;
    /**
     * Manifest location; connect applies the same host and path rules to it as to the APK URL.
     */
    static final String MANIFEST = "https://updates.example/downloads/printagent-android-stable.json";
    /**
     * Holds the current operation under the keys id, kind, stage, message, completed, success,
     * target, hash, session and committed.
     */
    private final SharedPreferences prefs;
    private final Context context;

    RemoteOperations(Context context) {
        // Keeps the application context, so the object can outlive the context it was created
        // from.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("remote-operations", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no operation was ever begun (no id key); missing fields read as empty
     * strings or false. Each call builds a new snapshot object.
     */
    synchronized OperationReport current() {
        if (!prefs.contains("id")) {
            return null;
        }
        OperationReport result = new OperationReport();
        result.operationId = prefs.getString("id", "");
        result.kind = prefs.getString("kind", "");
        result.stage = prefs.getString("stage", "");
        result.message = prefs.getString("message", "");
        result.completed = prefs.getBoolean("completed", false);
        result.success = prefs.getBoolean("success", false);
        return result;
    }

    /**
     * Refuses while an earlier operation is unfinished, and also when the same operationId arrives
     * again even after it finished, so a repeated command does not run twice. Acceptance clears
     * every key, including the previous target, hash and session ids, and leaves success absent
     * (read as false). Returns commit's result, so a failed write also yields false.
     */
    synchronized boolean begin(OperationCommand command) {
        OperationReport previous = current();
        if (previous != null && (!previous.completed || previous.operationId.equals(command.operationId))) {
            return false;
        }
        return prefs.edit().clear()
                .putString("id", command.operationId)
                .putString("kind", command.kind)
                .putString("stage", "accepted")
                .putString("message", "Comando ricevuto")
                .putBoolean("completed", false)
                .commit();
    }

    /**
     * All four values go into one synchronous commit, so the change is stored before the method
     * returns.
     */
    synchronized void stage(String stage, String message, boolean completed, boolean success) {
        prefs.edit().putString("stage", stage).putString("message", message)
                .putBoolean("completed", completed).putBoolean("success", success).commit();
    }

    /**
     * An unfinished update whose stored target is not above the running build's version code
     * counts as installed, and its APK is deleted; e.g. target 2 completes, target 3 does not.
     * Otherwise only the check, accepted, download, verify and waiting_jobs stages are failed.
     * awaiting_confirmation and install stay open for install or the receiver to finish.
     */
    void recoverAfterStart() {
        OperationReport operation = current();
        if (operation == null || operation.completed) {
            return;
        }
        long target = prefs.getLong("target", 0);
        // The running build (version code 2) already satisfies the pending update target
        if (operation.kind.equals("update") && target > 0 && 2L >= target) {
            stage("completed", "Aggiornamento installato: 1.0.21", true, true);
            new File(context.getFilesDir(), "agent-update.apk").delete();
        } else if (operation.stage.equals("download") || operation.stage.equals("check")
                || operation.stage.equals("verify") || operation.stage.equals("accepted")
                || operation.stage.equals("waiting_jobs")) {
            stage("failed", "Operazione interrotta dal sistema. Puoi richiederla nuovamente.", true, false);
        }
    }

    /**
     * Runs the check, download and verify stages, calling progress after each stage change so the
     * caller can report it. When it throws, this method leaves the last stage in place with
     * completed false and does not mark the operation failed.
     */
    void download(Runnable progress) throws Exception {
        stage("check", "Controllo aggiornamenti Android", false, false);
        progress.run();
        HttpsURLConnection connection = connect(new URL(MANIFEST));
        JSONObject manifest;
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Caps the manifest at 64 KiB (65,536 bytes); the check comes before each write,
                // so the buffer never grows past the limit.
                if (bytes.size() + read > 64 * 1024) {
                    throw new IOException("Manifest troppo grande");
                }
                bytes.write(buffer, 0, read);
            }
            manifest = new JSONObject(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
        // getLong and getString throw JSONException for missing keys, which ends the download.
        long targetCode = manifest.getLong("versionCode");
        // A manifest offering version code 2 or lower completes successfully without downloading
        // anything.
        if (targetCode <= 2L) {
            stage("completed", "Agent già aggiornato", true, true);
            progress.run();
            return;
        }
        long expectedSize = manifest.getLong("size");
        // Rejects zero, negative or over-limit sizes and needs free space of three times the size;
        // e.g. a 20 MB APK needs 60 MB usable.
        if (expectedSize <= 0 || expectedSize > MAX_APK || context.getFilesDir().getUsableSpace() < expectedSize * 3) {
            throw new IOException("Spazio insufficiente o dimensione APK non valida");
        }
        String expectedHash = manifest.getString("sha256");
        // Exactly 64 hex digits, the length of a SHA-256 digest in hex; case is ignored when
        // comparing later.
        if (!expectedHash.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("Hash manifest non valido");
        }
        URL apkUrl = new URL(manifest.getString("apkUrl"));
        // Stored before downloading, so recoverAfterStart and install know the expected version
        // code even after a restart.
        prefs.edit().putLong("target", targetCode).commit();
        File file = new File(context.getFilesDir(), "agent-update.apk");
        stage("download", "Download APK in corso", false, false);
        progress.run();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        connection = connect(apkUrl);
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[32768];
            int read;
            // Opening the file truncates any earlier partial download of the same name.
            try (OutputStream output = new FileOutputStream(file)) {
                while ((read = input.read(buffer)) >= 0) {
                    // Lets a caller stop the download by interrupting the thread; the flag is
                    // checked once per chunk, after each read returns.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    total += read;
                    // Stops as soon as the stream exceeds the declared size; a stream that ends
                    // short is caught after the loop by total != expectedSize.
                    if (total > expectedSize) {
                        throw new IOException("Dimensione APK inattesa");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
        stage("verify", "Verifica integrità e firma APK", false, false);
        progress.run();
        // A wrong length or a wrong hash both delete the file before failing.
        if (total != expectedSize || !hex(digest.digest()).equalsIgnoreCase(expectedHash)) {
            file.delete();
            throw new IOException("Integrità APK non valida");
        }
        verify(file, targetCode);
        // Saved so install can detect a file changed between download and install.
        prefs.edit().putString("hash", expectedHash).commit();
        // Left incomplete on purpose: install only proceeds from exactly this stage.
        stage("awaiting_confirmation", "APK pronto. Apri Acme Print sul dispositivo per installarlo.", false, false);
        notifyUser("Aggiornamento pronto", "Apri l’agent per installare l’aggiornamento", new Intent(context, MainActivity.class));
        progress.run();
    }

    // Follows up to four redirects, each restricted to the trusted download host and path
    private HttpsURLConnection connect(URL url) throws Exception {
        // At most four URLs are requested: the original plus three redirect targets; a redirect
        // from the fourth ends in the too-many-redirects error.
        for (int redirect = 0; redirect < 4; redirect++) {
            // Checked on every hop, so plain http, another host, a path outside /downloads/,
            // embedded credentials or an explicit non-443 port is rejected before any request.
            if (!url.getProtocol().equals("https") || !url.getHost().equals("updates.example")
                    || !url.getPath().startsWith("/downloads/") || url.getUserInfo() != null
                    || (url.getPort() != -1 && url.getPort() != 443)) {
                throw new IOException("URL aggiornamento non autorizzato");
            }
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are handled by hand so each target goes through the checks above.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // Any other non-200 status, including 2xx other than 200 or a 3xx without a Location
            // header, fails.
            if (status < 300 || status >= 400 || location == null) {
                throw new IOException("Download non riuscito (HTTP " + status + ")");
            }
            // A relative Location is resolved against the current URL.
            url = new URL(url, location);
        }
        throw new IOException("Troppi redirect");
    }

    /**
     * Rejects the archive unless it has this app's package name, exactly the expected version
     * code, a code above the installed one and a minSdkVersion this device meets; the signer sets
     * must then be equal. Called from both download and install.
     */
    private void verify(File file, long targetCode) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        // Signing certificates and signingInfo exist from API 28; older devices use the signatures
        // array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), flags);
        PackageInfo current = packageManager.getPackageInfo(context.getPackageName(), flags);
        // A null archive means the file could not be parsed as a package.
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || version(archive) != targetCode || version(archive) <= version(current)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("APK non compatibile con l’agent installato");
        }
        if (!signers(archive).equals(signers(current))) {
            throw new IOException("Firma APK diversa: serve la migrazione iniziale alla versione release");
        }
    }

    /**
     * From API 28 the long version code is read; earlier, the int versionCode is widened.
     */
    private long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Maps each signer certificate to its SHA-256 hex fingerprint; comparing sets ignores order
     * and duplicates. Throws when no signer is present.
     */
    private Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length == 0) {
            throw new IOException("Firma APK assente");
        }
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) {
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return result;
    }

    /**
     * Allowed only in the awaiting_confirmation stage of an unfinished operation. Repeats the
     * package checks and rehashes the whole file against the stored hash, then writes the file
     * into a PackageInstaller session and commits it. The result arrives later through
     * UpdateInstallReceiver.
     */
    void install() throws Exception {
        OperationReport operation = current();
        if (operation == null || operation.completed || !operation.stage.equals("awaiting_confirmation")) {
            throw new IOException("Nessun aggiornamento pronto");
        }
        File file = new File(context.getFilesDir(), "agent-update.apk");
        // With no stored target getLong returns 0, and verify rejects any archive whose version
        // code is not 0.
        verify(file, prefs.getLong("target", 0));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        if (!hex(digest.digest()).equalsIgnoreCase(prefs.getString("hash", ""))) {
            throw new IOException("APK modificato dopo il download");
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // -1 means no session has been created for this operation yet.
        int sessionId = prefs.getInt("session", -1);
        // A committed installer session that is still alive is left untouched; one the process
        // left before its commit is abandoned and written again.
        if (sessionId >= 0 && installer.getSessionInfo(sessionId) != null && prefs.getInt("committed", -1) != sessionId) {
            installer.abandonSession(sessionId);
        }
        // A new session is built when no id is stored or the stored session is gone; when a
        // committed session is still alive, this block is skipped and install returns.
        if (sessionId < 0 || installer.getSessionInfo(sessionId) == null) {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            sessionId = installer.createSession(params);
            // The id is saved before writing, so a session left by an interrupted write is found
            // and abandoned on the next call.
            prefs.edit().putInt("session", sessionId).commit();
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 InputStream input = new FileInputStream(file);
                 OutputStream output = session.openWrite("agent.apk", 0, file.length())) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(output);
            } catch (Exception e) {
                installer.abandonSession(sessionId);
                throw e;
            }
            Intent callback = new Intent(context, UpdateInstallReceiver.class)
                    .putExtra("operationId", operation.operationId);
            // From API 31 a PendingIntent must state its mutability; the request code is the
            // session id, so each session gets its own PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent status = PendingIntent.getBroadcast(context, sessionId, callback, flags);
            stage("install", "Installazione richiesta ad Android", false, false);
            // Written before commit(), so a later install call sees this session as committed and
            // leaves it alone.
            prefs.edit().putInt("committed", sessionId).commit();
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                session.commit(status.getIntentSender());
            }
        }
    }

    /**
     * Abandons any stored session, ignoring errors, then marks the operation cancelled and
     * completed and deletes the downloaded APK, whatever the current stage.
     */
    void cancel() {
        int sessionId = prefs.getInt("session", -1);
        if (sessionId >= 0) {
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (Exception ignored) {
            }
        }
        stage("cancelled", "Aggiornamento annullato sul dispositivo", true, false);
        new File(context.getFilesDir(), "agent-update.apk").delete();
    }

    /**
     * Uses the fixed request code and notification id 30722, so each new notification and its
     * PendingIntent replace the previous ones.
     */
    void notifyUser(String title, String text, Intent action) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Aggiornamenti agent", NotificationManager.IMPORTANCE_DEFAULT));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent intent = PendingIntent.getActivity(context, 30722, action, flags);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title).setContentText(text).setContentIntent(intent)
                .setAutoCancel(true).build();
        manager.notify(30722, notification);
    }

    /**
     * Two lowercase digits per byte; masking with 0xff maps negative bytes to 0–255, e.g. (byte)
     * -1 becomes ff.
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte current : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return result.toString();
    }
}
