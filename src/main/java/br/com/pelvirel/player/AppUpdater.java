/*
 * Keeps the player on the newest release published for its environment by fetching a JSON manifest
 * over HTTPS from one fixed host, downloading and checking the APK, then handing it to the Android
 * installer. check runs on a single worker thread: it reads the manifest, downloads or reuses the
 * artifact, verifies package, version and signers, and only then stores the manifest under the
 * "ready" preference. Installation takes one of two routes: an ACTION_INSTALL_PACKAGE intent whose
 * outcome comes back through installationReturned, or a PackageInstaller session whose broadcast
 * comes back through result. Every step records its progress in SharedPreferences and in the
 * volatile phase text, and show renders that state on the main thread. The activity must call
 * attach, resume, pause and detach so periodic checks and installs run only while it is in the
 * foreground.
 */
package br.com.pelvirel.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** HTTPS-only APK updater that never clears local player state. */
public final class AppUpdater {
    /** Request code received by {@link PlayerActivity} for the direct Android installer intent. */
    public static final int INSTALL_REQUEST = 731;

    /**
     * Hex value passed to UpdatePolicy.trustedSigners together with the installed and downloaded
     * signer digest sets; verify rejects the APK when that call returns false.
     */
    private static final String PIN = "1f245b42cd9c51507b185a8813c7a3007d6c4bdd7f565e8642059322f096be48";
    /**
     * Process-wide singleton; get replaces it whenever the stored environment flag no longer
     * matches the flag the instance was built with.
     */
    private static AppUpdater instance;

    /**
     * Application context, so the singleton never holds on to an activity; activity-bound work
     * goes through the weak reference instead.
     */
    private final Context context;
    /**
     * Manifest address fixed at construction, with the homologation path segment added only when
     * the environment flag was set.
     */
    private final String manifestAddress;
    private final boolean homolog;
    /**
     * Preference file name depends on the environment, so state recorded in production and
     * homologation never mixes.
     */
    private final SharedPreferences prefs;
    /**
     * Per-environment folder that holds the downloaded APKs and their ".part" files.
     */
    private final File directory;
    /**
     * One worker thread runs every check, verification and session write, so a download and an
     * install verification never touch the artifact at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * busy guards check, while installBusy guards install and installSession; show reads both to
     * toggle the progress bar and the positive button.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicBoolean installBusy = new AtomicBoolean();

    /**
     * Weak reference, so a destroyed activity can be collected while this singleton lives on;
     * every use checks it for null.
     */
    private WeakReference<PlayerActivity> activity = new WeakReference<>(null);
    /**
     * Dialog and its two views are created by menuUpdate and only updated by show; they stay stale
     * after the dialog closes, so show checks isShowing first.
     */
    private AlertDialog updateDialog;
    private TextView detail;
    private ProgressBar progress;
    /**
     * True only between resume and pause; periodic checks, failure retries and both install routes
     * all refuse to run while it is false.
     */
    private boolean foreground = false;
    /**
     * Set when click opens the unknown-sources settings screen, so the next resume retries install
     * once if the permission was granted.
     */
    private boolean permissionReturn = false;
    /**
     * Written from the worker and read on the main thread, which is why it is volatile; its prefix
     * also decides the error code when check fails.
     */
    private volatile String phase = "Pronto para verificar";
    /**
     * When true, a check that ends with a verified artifact calls click instead of autoInstall;
     * any failure or an up-to-date result clears it.
     */
    private volatile boolean installAfterCheck = false;
    /**
     * Marks a dialog opened by requestRemote; either dialog button clears it, which stops the
     * five-second auto-dismiss.
     */
    private boolean remoteTransient = false;

    private final UpdateTransport transport = new UpdateTransport();
    /**
     * Count of consecutive failed checks, reset only by a successful one; it selects the retry
     * delay in check.
     */
    private int failures = 0;
    /**
     * Self-rescheduling runnable: while foreground it runs a silent check and posts itself again
     * after 900000 ms (15 minutes), and once pause clears the flag it stops without rescheduling.
     */
    private final Runnable periodic = new Runnable() {
        @Override
        public void run() {
            if (foreground) {
                check(false);
                main.postDelayed(this, 900000L);
            }
        }
    };

    /**
     * Reads the environment flag once; every path and preference name below derives from it, so a
     * flag change needs a new instance from get.
     */
    private AppUpdater(Context activityContext) {
        context = activityContext.getApplicationContext();
        homolog = context.getSharedPreferences("environment-v1", Context.MODE_PRIVATE)
                .getBoolean("homologacao", false);
        manifestAddress = "https://" + UpdatePolicy.HOST + "/" + (homolog ? "homologacao/" : "")
                + "server/player-update.php";
        prefs = context.getSharedPreferences(homolog ? "updater-homologacao-v1" : "updater-v1", Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), homolog ? "apk-updates-homologacao" : "apk-updates");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
    }

    /**
     * Synchronized so concurrent callers share one instance; the old instance is paused first, so
     * its periodic runnable stops before the replacement is created, and its worker thread ends
     * once the work already queued there is done.
     */
    public static synchronized AppUpdater get(Context activityContext) {
        if (instance == null || instance.homolog != activityContext.getSharedPreferences(
                "environment-v1", Context.MODE_PRIVATE).getBoolean("homologacao", false)) {
            if (instance != null) {
                instance.pause();
                instance.worker.shutdown();
            }
            instance = new AppUpdater(activityContext);
        }
        return instance;
    }

    /**
     * Swaps in the new activity and redraws at once, so a dialog or notice reflects the current
     * state.
     */
    public void attach(PlayerActivity current) {
        activity = new WeakReference<>(current);
        show();
    }

    /**
     * removeCallbacks before postDelayed keeps repeated resumes from stacking periodic runnables,
     * and the first check runs 8 seconds later; reconcile clears state an install may have made
     * obsolete before show draws it.
     */
    public void resume() {
        foreground = true;
        main.removeCallbacks(periodic);
        main.postDelayed(periodic, 8000L);
        reconcile();
        show();
        if (permissionReturn) {
            permissionReturn = false;
            if (canInstall()) {
                install(true);
            }
        }
    }

    /**
     * Stops the periodic runnable; retries already posted by check test foreground again when they
     * fire, so they do nothing while paused.
     */
    public void pause() {
        foreground = false;
        main.removeCallbacks(periodic);
    }

    /**
     * Clears only when the caller is the attached activity, so an older activity detaching after a
     * newer one attached leaves the newer one in place.
     */
    public void detach(PlayerActivity current) {
        if (activity.get() == current) {
            activity.clear();
            pause();
        }
    }

    /**
     * Returns Long.MAX_VALUE when the package lookup fails, which makes every "available <=
     * installed" test true; for example, a manifest with version 90 is then treated as not newer
     * and nothing is downloaded.
     */
    private long installed() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Parses the stored verified manifest; if nothing is stored or the JSON is corrupt it yields
     * an empty object, whose versionCode reads as 0.
     */
    private JSONObject ready() {
        try {
            return new JSONObject(prefs.getString("ready", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Builds the artifact name from the version and the first 16 hash characters; for example,
     * version 42 with a hash starting "0123456789abcdef" gives "42-0123456789abcdef.apk".
     * substring throws if the hash has fewer than 16 characters.
     */
    private File file(JSONObject manifest) {
        return new File(directory, manifest.optLong("versionCode") + "-"
                + manifest.optString("sha256").substring(0, 16) + ".apk");
    }

    /**
     * The hash pattern is tested before file is called, so the substring inside file only runs on
     * a 64-character lowercase hex value.
     */
    private boolean hasReady() {
        JSONObject manifest = ready();
        return manifest.optLong("versionCode") > installed()
                && manifest.optString("sha256").matches("[a-f0-9]{64}") && file(manifest).isFile();
    }

    /**
     * Runs on resume, when the menu opens and after installs. When the stored version is not newer
     * than the installed one (an empty store reads as 0), every update key is dropped. Downloaded
     * files are deleted only if a ready entry existed. Otherwise it cleans up the session
     * bookkeeping.
     */
    private void reconcile() {
        if (ready().optLong("versionCode", 0) <= installed()) {
            boolean hadUpdate = prefs.contains("ready");
            prefs.edit().remove("ready").remove("session").remove("pending").remove("nonce").remove("error").apply();
            if (hadUpdate) {
                for (File old : list()) {
                    // Only names matching the artifact pattern or ending in ".part" are removed,
                    // so other files in the folder survive.
                    if (old.getName().matches("[0-9]+-[a-f0-9]{16}\\.apk") || old.getName().endsWith(".part")) {
                        //noinspection ResultOfMethodCallIgnored
                        old.delete();
                    }
                }
            }
            return;
        }

        int session = prefs.getInt("session", -1);
        // A session that UpdatePolicy.staleSession judges too old, measured from "sessionStarted",
        // is abandoned and replaced by an error message the menu shows.
        if (session != -1 && UpdatePolicy.staleSession(System.currentTimeMillis(), prefs.getLong("sessionStarted", 0))) {
            abandon();
            prefs.edit().putString("error", "A instalação não foi concluída. Abra o menu para tentar novamente.").apply();
            session = -1;
        }
        // If the system no longer knows the stored session id, only the local keys are cleared;
        // nothing is abandoned because no session exists.
        if (session != -1 && context.getPackageManager().getPackageInstaller().getSessionInfo(session) == null) {
            prefs.edit().remove("session").remove("pending").remove("nonce").apply();
        }
    }

    /**
     * Null-safe wrapper, so callers can loop over the folder even when it is missing or
     * unreadable.
     */
    private File[] list() {
        File[] files = directory.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Refuses any address that is not https on the single allowed host at the default port.
     * Because redirects are disabled, a 3xx reply reaches read as a non-200 status and fails
     * there. Timeouts are 8 s to connect and 20 s per read.
     */
    private HttpURLConnection connection(String address) throws Exception {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol()) || !UpdatePolicy.HOST.equals(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443)) {
            throw new IOException("Origem inválida");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "PELVIREL-Updater/1");
        return connection;
    }

    /** Starts an update check requested remotely. */
    public void requestRemote(String requestId) {
        // The id must be 32 lowercase hex characters and differ from the last stored one, so a
        // repeated delivery of the same request is ignored.
        if (requestId == null || !requestId.matches("[a-f0-9]{32}")
                || requestId.equals(prefs.getString("remoteRequest", ""))) {
            return;
        }
        // The id is stored before the UI work is posted, so a duplicate arriving meanwhile is
        // already rejected; remoteState reports it back as "id".
        prefs.edit().putString("remoteRequest", requestId).apply();
        // On the main thread the dialog is opened with install-after-check set. Its instance is
        // captured, so the delayed dismiss closes only that same dialog, and only if no button
        // press cleared remoteTransient within 5 seconds.
        main.post(() -> {
            PlayerActivity current = activity.get();
            if (current != null) {
                current.refreshShell();
            }
            remoteTransient = true;
            installAfterCheck = true;
            menuUpdate();
            AlertDialog dialog = updateDialog;
            main.postDelayed(() -> {
                if (remoteTransient && dialog != null && updateDialog == dialog) {
                    dialog.dismiss();
                    remoteTransient = false;
                    PlayerActivity player = activity.get();
                    if (player != null) {
                        player.hideUpdateNotice();
                    }
                }
            }, 5000L);
            check(true);
        });
    }

    /** Current updater state as JSON for remote requests. */
    public String remoteState() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", prefs.getString("remoteRequest", ""));
            object.put("installedCode", installed());
            object.put("phase", phase);
            object.put("error", prefs.getString("errorCode", ""));
            object.put("ready", hasReady());
            object.put("permission", canInstall());
            object.put("installerStatus", prefs.getInt("installerStatus", -999));
            object.put("detail", prefs.getString("error", ""));
        } catch (Exception ignored) { }
        return object.toString();
    }

    /**
     * Passes the reply through to the transport unchanged.
     */
    public void transferResponse(String id, String encoded, boolean last, String error) {
        transport.receive(id, encoded, last, error);
    }

    /**
     * Buffers the whole body in memory up to maximum bytes. Any IOException from the direct
     * attempt (non-200 status, size overflow, origin rejection or network failure) falls back to
     * transport.fetch with the same address and limit, using the current activity, which may be
     * null.
     */
    private byte[] read(String address, int maximum) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = connection(address);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Tested before writing, so the buffer never exceeds maximum; a body of
                    // exactly maximum bytes is accepted, and one byte more fails.
                    if (output.size() + read > maximum) {
                        throw new IOException("Tamanho inválido");
                    }
                    output.write(buffer, 0, read);
                }
            }
            return output.toByteArray();
        } catch (IOException direct) {
            return transport.fetch(activity.get(), address, maximum);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs at most one check at a time and reports progress through phase. manual adds toasts; the
     * retry and periodic paths pass false.
     */
    public void check(boolean manual) {
        // A concurrent call returns silently, even when manual, so a second tap while checking
        // shows no toast.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        phase = "Conferindo a última versão…";
        main.post(this::show);
        if (manual) {
            toast("Verificando atualização…");
        }
        worker.execute(() -> {
            try {
                // The manifest is capped at 16384 bytes before parsing.
                byte[] manifestBytes = read(manifestAddress, 16384);
                JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
                long available = manifest.optLong("versionCode");
                // Failing here leaves phase at "Conferindo…", so the catch records it as CONSULTA.
                if (!"br.com.pelvirel.player".equals(manifest.optString("packageName")) || available < 1) {
                    throw new IOException("Metadados inválidos");
                }
                prefs.edit().putString("lastVersion", manifest.optString("versionName"))
                        .putLong("lastCheck", System.currentTimeMillis()).remove("error").apply();
                // Not newer ends the check without touching any ready entry; for example,
                // installed 50 with available 48 yields the "ahead" message, while 50 with 50
                // yields the up-to-date one.
                if (available <= installed()) {
                    installAfterCheck = false;
                    failures = 0;
                    prefs.edit().remove("errorCode").apply();
                    phase = available < installed()
                            ? "A instalação está à frente da versão liberada neste ambiente."
                            : "Você está usando a última versão.";
                    if (manual) {
                        toast("O player já está atualizado.");
                    }
                    return;
                }
                // UpdatePolicy.eligible receives the package, both versions, the SDK level,
                // minSdk, size, hash and URL; a false result is also recorded as a CONSULTA
                // failure.
                if (!UpdatePolicy.eligible(manifest.optString("packageName"), installed(), available,
                        Build.VERSION.SDK_INT, manifest.optInt("minSdk"), manifest.optLong("bytes"),
                        manifest.optString("sha256"), manifest.optString("url"))) {
                    throw new IOException("Versão incompatível ou metadados inválidos");
                }

                File artifact = file(manifest);
                // An artifact already on disk that matches the size and hash is reused, so an
                // interrupted install does not download again.
                if (!UpdatePolicy.fileMatches(artifact, manifest.optLong("bytes"), manifest.optString("sha256"))) {
                    phase = "Baixando atualização verificada…";
                    main.post(this::show);
                    if (manual) toast("Baixando a atualização em segundo plano…");
                    // The manifest size is both the read cap and the expected length passed to
                    // download, together with the ".part" file and the final artifact.
                    byte[] apkBytes = read(manifest.getString("url"), (int) manifest.getLong("bytes"));
                    try (InputStream input = new ByteArrayInputStream(apkBytes)) {
                        UpdatePolicy.download(input, new File(directory, artifact.getName() + ".part"),
                                artifact, manifest.getLong("bytes"), manifest.getString("sha256"));
                    }
                }
                phase = "Download concluído. Conferindo assinatura…";
                main.post(this::show);
                // verify throws on any package, version or signer mismatch; phase now starts with
                // "Download concluído", so the failure is coded ASSINATURA.
                verify(artifact, manifest);
                failures = 0;
                prefs.edit().remove("errorCode").apply();
                phase = "Atualização pronta. Toque em Atualizar para continuar.";
                // "ready" is written only after verification passes, so hasReady never points at
                // an unverified file.
                prefs.edit().putString("ready", manifest.toString()).remove("error").apply();
                // Removes every other file except ".part" leftovers, so older versions do not pile
                // up on the device.
                for (File old : list()) {
                    if (!old.equals(artifact) && !old.getName().endsWith(".part")) {
                        //noinspection ResultOfMethodCallIgnored
                        old.delete();
                    }
                }
                // Runs on the main thread because click and autoInstall start activities; a
                // user-requested check installs right away, otherwise autoInstall decides.
                main.post(() -> {
                    show();
                    if (installAfterCheck) {
                        installAfterCheck = false;
                        click();
                    } else {
                        autoInstall(manifest.optLong("versionCode"));
                    }
                });
            } catch (Exception error) {
                installAfterCheck = false;
                // The failed stage is read from the phase prefix: a failure while phase reads
                // "Baixando…" becomes DOWNLOAD. The message is cut to 90 characters and shown only
                // for ASSINATURA.
                String code = phase.startsWith("Baixando") ? "DOWNLOAD"
                        : phase.startsWith("Download concluído") ? "ASSINATURA" : "CONSULTA";
                String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                message = message.length() > 90 ? message.substring(0, 90) : message;
                phase = "Não foi possível concluir a etapa: " + code.toLowerCase(Locale.ROOT)
                        + ("ASSINATURA".equals(code) ? " (" + message + ")." : ".");
                prefs.edit().putString("errorCode", code).putString("error", phase
                        + ("ASSINATURA".equals(code)
                        ? " Instale a versão nova pelo endereço " + UpdatePolicy.HOST + "/apk."
                        : " Verifique a internet e tente novamente.")
                        + " Seu vínculo permanece salvo.").apply();
                if (manual) {
                    toast(phase);
                }
                // Retry backoff: the first failure waits 30 s, the second 120 s, the third 600 s.
                // From the fourth failure on, only the periodic or manual checks run until a
                // success resets the count.
                if (++failures <= 3 && foreground) {
                    main.postDelayed(() -> {
                        if (foreground) {
                            check(false);
                        }
                    }, failures == 1 ? 30000L : failures == 2 ? 120000L : 600000L);
                }
            } finally {
                // Runs on every exit, including the up-to-date return, so busy is always released
                // and the final phase is persisted.
                prefs.edit().putString("phase", phase).apply();
                busy.set(false);
                main.post(this::show);
            }
        });
    }

    /**
     * Prefers the API 28+ content signers and falls back to the legacy signatures array. Each
     * certificate is hashed with SHA-256 into hex, and an empty result throws so verify fails.
     */
    private Set<String> signers(PackageInfo info) throws Exception {
        Set<String> values = new HashSet<>();
        Signature[] certificates = null;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            certificates = info.signingInfo.getApkContentsSigners();
        }
        if ((certificates == null || certificates.length == 0) && info.signatures != null) {
            certificates = info.signatures;
        }
        if (certificates == null || certificates.length == 0) {
            throw new IOException("Assinatura ausente");
        }
        for (Signature certificate : certificates) {
            values.add(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256")
                    .digest(certificate.toByteArray())));
        }
        return values;
    }

    /**
     * On API 28+ it first asks for signing certificates. If that returns nothing or lacks
     * signingInfo, it retries with the legacy flag added, keeping the first result when the retry
     * returns null. Runtime exceptions are swallowed, so null means unreadable.
     */
    private PackageInfo archive(PackageManager manager, String path) {
        PackageInfo info = null;
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                info = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
            } catch (RuntimeException ignored) { }
        }
        if (info == null || Build.VERSION.SDK_INT < 28 || info.signingInfo == null) {
            try {
                PackageInfo compatibility = manager.getPackageArchiveInfo(path,
                        (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0)
                                | PackageManager.GET_SIGNATURES);
                if (compatibility != null) {
                    info = compatibility;
                }
            } catch (RuntimeException ignored) { }
        }
        return info;
    }

    /**
     * Checks the downloaded archive against the installed app: same package, a version equal to
     * the manifest and above the installed one, and signer sets accepted with PIN. Each failure
     * message ends up in phase or in the stored error.
     */
    private void verify(File artifact, JSONObject manifest) throws Exception {
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = archive(manager, artifact.getAbsolutePath());
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        if (archive == null) {
            throw new IOException("a TV não conseguiu ler o APK baixado");
        }
        if (!"br.com.pelvirel.player".equals(archive.packageName)) {
            throw new IOException("pacote diferente (" + archive.packageName + ")");
        }
        long archiveCode = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
        // For example, manifest version 42 with an archive reporting 41 fails here with "versão 41
        // não confere".
        if (archiveCode != manifest.getLong("versionCode") || archiveCode <= installed()) {
            throw new IOException("versão " + archiveCode + " não confere");
        }
        Set<String> installedSigners = signers(installed);
        Set<String> archiveSigners = signers(archive);
        if (!UpdatePolicy.trustedSigners(installedSigners, archiveSigners, PIN)) {
            throw new IOException("assinatura diferente (" + installedSigners.size()
                    + "/" + archiveSigners.size() + ")");
        }
    }

    /**
     * API 26+ uses the per-app unknown-sources grant. Older releases read the global setting with
     * a default of 1 and treat a read failure as allowed.
     */
    private boolean canInstall() {
        if (Build.VERSION.SDK_INT >= 26) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        try {
            return Settings.Secure.getInt(context.getContentResolver(), "install_non_market_apps", 1) == 1;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Offers an automatic install at most once per version, tracked by "autoOffered". A
     * device-owner player uses the session route; otherwise the installer intent is used, and it
     * still needs the user to confirm.
     */
    private void autoInstall(long version) {
        if (!foreground || !hasReady() || !canInstall()
                || prefs.getLong("autoOffered", 0) == version) {
            return;
        }
        // Stored before the attempt, so a failed or cancelled install is not retried on the next
        // check; the user must press the button.
        prefs.edit().putLong("autoOffered", version).apply();
        if (Inicializacao.donoDoAparelho(context)) {
            installSession(false);
        } else {
            install(false);
        }
    }

    public boolean hasUpdate() {
        return hasReady();
    }

    /**
     * Rebuilds the dialog on every call. Because the button listeners are set on the buttons after
     * show, a tap keeps the dialog open instead of dismissing it. The builder's null listeners
     * only create the buttons.
     */
    public void menuUpdate() {
        PlayerActivity current = activity.get();
        if (current == null) {
            return;
        }
        current.allowUpdateNotice();
        reconcile();
        LinearLayout content = PlayerUi.panel(current, "Seu player sempre atualizado",
                "Melhorias para sua tela. Seu vínculo e o cache continuam salvos.");
        detail = PlayerUi.detail(current);
        content.addView(detail);
        progress = new ProgressBar(current, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        content.addView(progress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, PlayerUi.dp(current, 5)));
        updateDialog = new AlertDialog.Builder(current, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setView(PlayerUi.scroll(current, content))
                .setPositiveButton("Atualizar", null)
                .setNeutralButton("Conferir versão", null)
                .setNegativeButton("Voltar às campanhas", null)
                .create();
        updateDialog.setOnShowListener(d -> {
            PlayerUi.finish(updateDialog, current);
            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                remoteTransient = false;
                if (hasReady()) {
                    // A session that never produced a confirmation intent is abandoned first, so
                    // click does not wait on an install the user cannot see.
                    if (prefs.getInt("session", -1) != -1 && prefs.getString("pending", "").isEmpty()) {
                        abandon();
                    }
                    click();
                } else {
                    // With nothing ready, the button starts a check that goes straight to install
                    // once the artifact is verified.
                    installAfterCheck = true;
                    check(true);
                }
            });
            updateDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
                remoteTransient = false;
                installAfterCheck = false;
                check(true);
            });
            show();
        });
        updateDialog.show();
    }

    /**
     * Order matters: without a ready artifact it checks again; a saved confirmation intent from a
     * live session is reopened; a missing permission leads to settings; only then does the direct
     * install start.
     */
    public void click() {
        if (!hasReady()) {
            check(true);
            return;
        }
        String saved = prefs.getString("pending", "");
        if (!saved.isEmpty() && prefs.getInt("session", -1) != -1) {
            try {
                // The saved string comes from toUri in result. If parsing fails the session is
                // abandoned and control falls through to a fresh install; with no activity it
                // simply falls through.
                Intent intent = Intent.parseUri(saved, 0);
                PlayerActivity current = activity.get();
                if (current != null) {
                    current.startActivity(intent);
                    return;
                }
            } catch (Exception ignored) {
                abandon();
            }
        }
        if (!canInstall()) {
            PlayerActivity current = activity.get();
            if (current == null) {
                return;
            }
            // Set before launching settings, so resume can resume the install; it is reset only
            // when neither settings screen could be opened.
            permissionReturn = true;
            toast("Autorize PELVIREL Player a instalar atualizações. Seu vínculo permanece.");
            try {
                current.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())));
            } catch (Exception ignored) {
                try {
                    current.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Exception alsoIgnored) {
                    permissionReturn = false;
                    toast("Autorize PELVIREL Player em Instalar apps desconhecidos nas configurações.");
                }
            }
            return;
        }
        install(true);
    }

    /**
     * Re-verifies the artifact on the worker and then, on the main thread, launches the system
     * installer with a content URI. If no activity handles that intent, it falls back to
     * installSession. confirm is forwarded only to that fallback.
     */
    private void install(boolean confirm) {
        // installBusy is taken here and released either at the top of the main-thread block or in
        // the worker catch, so exactly one path frees it.
        if (!foreground || !hasReady() || !installBusy.compareAndSet(false, true)) {
            return;
        }
        phase = "Conferindo arquivo para o instalador do Android…";
        prefs.edit().putString("phase", phase).apply();
        worker.execute(() -> {
            try {
                JSONObject manifest = ready();
                File artifact = file(manifest);
                verify(artifact, manifest);
                if (!UpdatePolicy.fileMatches(artifact, manifest.getLong("bytes"),
                        manifest.getString("sha256"))) {
                    throw new IOException("Arquivo não confere");
                }
                main.post(() -> {
                    // Released before the foreground check, so an early return cannot leave
                    // installs blocked.
                    installBusy.set(false);
                    PlayerActivity current = activity.get();
                    if (!foreground || current == null) {
                        return;
                    }
                    try {
                        // Any session from the other route is dropped first, so the two install
                        // paths are never both open.
                        abandon();
                        // The URI carries the environment folder and the artifact file name under
                        // the package's ".updates" authority.
                        Uri source = new Uri.Builder()
                                .scheme("content")
                                .authority(context.getPackageName() + ".updates")
                                .appendPath(homolog ? "homologacao" : "production")
                                .appendPath(artifact.getName())
                                .build();
                        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setDataAndType(source, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        // The clip data carries the URI so the read grant reaches the installer.
                        installIntent.setClipData(ClipData.newRawUri("Atualização PELVIREL", source));
                        // "returnToPlayer" and the start time are recorded before launch;
                        // installationReturned later removes the timestamp.
                        prefs.edit()
                                .putLong("directInstallStarted", System.currentTimeMillis())
                                .putBoolean("returnToPlayer", true)
                                .remove("error")
                                .remove("errorCode")
                                .apply();
                        phase = "Aguardando confirmação da instalação no Android.";
                        prefs.edit().putString("phase", phase).apply();
                        // The installer's answer comes back under INSTALL_REQUEST and must be
                        // forwarded to installationReturned.
                        current.startActivityForResult(installIntent, INSTALL_REQUEST);
                        show();
                    } catch (ActivityNotFoundException missingInstaller) {
                        installSession(confirm);
                    } catch (Exception error) {
                        installerError("ABRIR_INSTALADOR", error.getClass().getSimpleName());
                    }
                });
            } catch (Exception error) {
                installBusy.set(false);
                installerError("VERIFICAR_ARQUIVO", error.getMessage());
            }
        });
    }

    /** Called by the activity when the Android installer returns to the player. */
    public void installationReturned(int resultCode) {
        // Success is judged by the installed version, not by the result code: reconcile clears the
        // ready entry once the installed version has caught up. If an update is still ready, the
        // attempt counts as failed, cancelled or otherwise.
        prefs.edit()
                .putInt("installerStatus", resultCode)
                .remove("directInstallStarted")
                .apply();
        reconcile();
        if (hasReady()) {
            installerError(resultCode == Activity.RESULT_CANCELED
                            ? "INSTALACAO_CANCELADA"
                            : "INSTALACAO_NAO_CONFIRMADA",
                    "A versão instalada continua anterior. O arquivo verificado está salvo para tentar novamente.");
        } else {
            phase = "Atualização confirmada. Programação e vínculo preservados.";
            prefs.edit().putString("phase", phase).remove("error").remove("errorCode").apply();
            main.post(this::show);
        }
    }

    /**
     * A null detail becomes empty, and detail is cut to 180 characters before being stored after
     * the phase text.
     */
    private void installerError(String code, String detail) {
        phase = "Não foi possível concluir a instalação.";
        String safe = detail == null ? "" : detail;
        prefs.edit()
                .putString("phase", phase)
                .putString("errorCode", code)
                .putString("error", phase + " " + safe.substring(0, Math.min(180, safe.length())))
                .apply();
        main.post(this::show);
    }

    /**
     * Needs no existing session and a free installBusy. Verification runs again on the worker; if
     * it fails, the artifact and "ready" are removed, so the next check downloads again.
     */
    private void installSession(boolean confirm) {
        if (!foreground || !hasReady() || prefs.getInt("session", -1) != -1 || !installBusy.compareAndSet(false, true)) {
            return;
        }
        // Records which version this attempt targets.
        prefs.edit().putLong("autoAttempt", ready().optLong("versionCode")).apply();
        main.post(this::show);
        worker.execute(() -> {
            int id = -1;
            try {
                JSONObject manifest = ready();
                File artifact = file(manifest);
                try {
                    if (!UpdatePolicy.fileMatches(artifact, manifest.getLong("bytes"), manifest.getString("sha256"))) {
                        throw new IOException("Arquivo não confere");
                    }
                    verify(artifact, manifest);
                } catch (Exception error) {
                    //noinspection ResultOfMethodCallIgnored
                    artifact.delete();
                    prefs.edit().remove("ready").apply();
                    throw error;
                }
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName("br.com.pelvirel.player");
                params.setSize(artifact.length());
                // On API 31+ a device-owner player asks for no user action, while any other player
                // requires the prompt.
                if (Build.VERSION.SDK_INT >= 31) {
                    // Device-policy-controlled players should avoid a blocking user prompt.
                    params.setRequireUserAction(Inicializacao.donoDoAparelho(context)
                            ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                            : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                id = installer.createSession(params);
                // A fresh random nonce goes into both the preferences and the callback intent;
                // result accepts a broadcast only if UpdatePolicy.acceptResult approves this nonce
                // and session id.
                String nonce = UUID.randomUUID().toString();
                // commit is synchronous, so the session id and nonce are on disk before the
                // installer can broadcast a result that result must match.
                prefs.edit()
                        .putLong("sessionStarted", System.currentTimeMillis())
                        .putInt("session", id)
                        .putString("nonce", nonce)
                        .putBoolean("returnToPlayer", true)
                        .remove("pending")
                        .commit();
                // Streams the file into the session as "base.apk" and fsyncs before commit. The
                // PendingIntent uses the session id as its request code, so each session gets its
                // own. It is mutable on API 31+ because the installer adds status extras to it.
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream input = new FileInputStream(artifact)) {
                        try (OutputStream output = session.openWrite("base.apk", 0, artifact.length())) {
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                            session.fsync(output);
                        }
                    }
                    Intent callback = new Intent(context, UpdateReceiver.class)
                            .setAction("br.com.pelvirel.player.UPDATE_RESULT")
                            .putExtra("updateNonce", nonce);
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    session.commit(PendingIntent.getBroadcast(context, id, callback, flags).getIntentSender());
                }
                main.post(this::show);
            } catch (Exception error) {
                // A session that was created is abandoned on failure, so it does not linger; the
                // local keys are cleared and a retry message is stored.
                if (id != -1) {
                    try {
                        context.getPackageManager().getPackageInstaller().abandonSession(id);
                    } catch (Exception ignored) { }
                }
                prefs.edit().remove("session").remove("pending").remove("nonce")
                        .putString("error", "O Android não concluiu a atualização. Toque em Atualizar para tentar novamente.")
                        .apply();
                main.post(this::show);
            } finally {
                installBusy.set(false);
                main.post(this::show);
            }
        });
    }

    /**
     * Handles the session broadcast. After the action and nonce checks it stores the status and
     * message. A pending user action saves and, in the foreground, opens the confirmation screen.
     * Success clears the session and lets reconcile drop the artifact. Any other status becomes an
     * error such as "ANDROID_1" for STATUS_FAILURE.
     */
    public void result(Intent intent) {
        if (intent == null || !"br.com.pelvirel.player.UPDATE_RESULT".equals(intent.getAction())) {
            return;
        }
        String expected = prefs.getString("nonce", "");
        int seenSession = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (!UpdatePolicy.acceptResult(expected, intent.getStringExtra("updateNonce"),
                prefs.getInt("session", -1), seenSession)) {
            return;
        }
        // A missing status defaults to STATUS_FAILURE, so an incomplete broadcast is reported as a
        // failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        prefs.edit()
                .putInt("installerStatus", status)
                .putString("installerMessage", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) == null
                        ? "" : intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
                .apply();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // Saved as a URI string, so click can reopen the confirmation even after the
                // activity was in the background; the session keys stay so show reports it as
                // awaiting the user.
                prefs.edit().putString("pending", confirmation.toUri(0)).remove("error").apply();
                show();
                PlayerActivity current = activity.get();
                if (foreground && current != null) {
                    try {
                        current.startActivity(confirmation);
                    } catch (Exception ignored) { }
                }
                return;
            }
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            prefs.edit().remove("session").remove("pending").remove("nonce").remove("error").apply();
            reconcile();
            toast("Player atualizado. Vínculo e programação preservados.");
        } else {
            prefs.edit().remove("session").remove("pending").remove("nonce").apply();
            installerError("ANDROID_" + status, prefs.getString("installerMessage", ""));
        }
        show();
    }

    /**
     * Tolerates an unknown or already-finished session id and always clears the three local keys.
     */
    private void abandon() {
        int id = prefs.getInt("session", -1);
        if (id != -1) {
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(id);
            } catch (Exception ignored) { }
        }
        prefs.edit().remove("session").remove("pending").remove("nonce").apply();
    }

    /**
     * Updates two surfaces. The open dialog shows versions, environment, phase and error, and its
     * button is disabled while busy. The activity notice appears when an update is ready or a
     * non-CONSULTA error exists, so failed routine checks never raise a banner.
     */
    private void show() {
        if (updateDialog != null && updateDialog.isShowing() && detail != null) {
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ignored) { }
            detail.setText("Versão instalada: " + version
                    + "\nAmbiente: " + (homolog ? "Homologação" : "Produção")
                    + "\nAndroid: " + Build.VERSION.RELEASE
                    + "\nÚltima versão: " + (hasReady() ? ready().optString("versionName") : prefs.getString("lastVersion", "ainda não consultada"))
                    + "\n\n" + phase
                    + "\n\n" + prefs.getString("error", "")
                    + "\n\nSeu vínculo e as campanhas offline permanecem salvos.");
            if (progress != null) {
                progress.setVisibility(busy.get() || installBusy.get() ? View.VISIBLE : View.GONE);
            }
            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!busy.get() && !installBusy.get());
            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(hasReady() ? "Atualizar" : "Conferir versão");
        }
        PlayerActivity current = activity.get();
        if (current == null) {
            return;
        }
        JSONObject manifest = ready();
        String error = prefs.getString("error", "");
        if ("CONSULTA".equals(prefs.getString("errorCode", ""))) {
            error = "";
        }
        boolean ready = hasReady();
        // && binds tighter than ||, so this reads as installBusy, or a session that has no pending
        // confirmation.
        boolean installing = installBusy.get() || prefs.getInt("session", -1) != -1
                && prefs.getString("pending", "").isEmpty();
        boolean visible = ready || !error.isEmpty();
        // For example, with nothing installing and no error it reads "Versão 2.3 pronta para
        // atualizar" using the ready manifest's versionName.
        String message = installing ? "Instalando atualização…"
                : error.isEmpty() ? "Versão " + manifest.optString("versionName") + " pronta para atualizar" : error;
        current.showUpdate(visible, message, !installing);
    }

    /**
     * Posts to the main thread, so it is safe to call from the worker, and uses the application
     * context so it needs no activity.
     */
    private void toast(String message) {
        main.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
