/*
 * Static, stateless checks for the self-update flow. allowedUrl and eligible decide whether an
 * offered build may be fetched. download streams it into a part file, checks its length and
 * SHA-256 and only then renames it to the target. fileMatches and sharedFile re-check a stored
 * file against the same size and digest. The remaining predicates gate automatic install,
 * installer results, signer sets and session age.
 */
package br.com.pelvirel.player;

import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

public final class UpdatePolicy {
    public static final long MAX_APK = 50L * 1024 * 1024;
    public static final String HOST = "player-updates.example";
    public static final String PACKAGE = "br.com.pelvirel.player";

    /**
     * Any parse failure returns false. A URL passes only with scheme https, host HOST, no explicit
     * port or 443, and no user info, query or fragment. Its path must carry two to four dotted
     * numbers, e.g. /downloads/PELVIREL-Player-2.10.1.apk, while PELVIREL-Player-3.apk fails.
     */
    public static boolean allowedUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
                    (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null &&
                    uri.getQuery() == null && uri.getFragment() == null &&
                    uri.getPath().matches("/downloads/PELVIREL-Player-[0-9]+(?:\\.[0-9]+){1,3}\\.apk");
        } catch (Exception error) { return false; }
    }

    /**
     * The candidate must be strictly newer and fit in an int, so current 41 with candidate 41 is
     * rejected. The size must lie in 1..MAX_APK and the digest must be 64 lowercase hex
     * characters. The null check runs before matches because of short-circuit evaluation.
     */
    public static boolean eligible(String packageName, long current, long candidate, int sdk, int minSdk,
                                   long size, String sha256, String url) {
        return PACKAGE.equals(packageName) && candidate > current && candidate <= Integer.MAX_VALUE &&
                minSdk >= Build.VERSION_CODES.M && sdk >= minSdk && size > 0 && size <= MAX_APK &&
                sha256 != null && sha256.matches("[a-f0-9]{64}") && allowedUrl(url);
    }

    public static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff" and
        // every byte yields exactly two lowercase digits.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * On any failure, the part file is deleted before the exception propagates, so target only
     * ever appears after a full size and digest match.
     */
    public static void download(InputStream source, File part, File target, long size, String sha256) throws Exception {
        if (size <= 0 || size > MAX_APK || !sha256.matches("[a-f0-9]{64}")) throw new IOException("Metadados inválidos");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (FileOutputStream output = new FileOutputStream(part)) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Checking the interrupt flag once per chunk lets a cancelling thread stop a long
                // transfer. The catch below then removes the partial file.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Download interrompido");
                copied += count;
                // The running total is checked before writing, so nothing beyond the declared size
                // reaches disk even if the stream keeps sending.
                if (copied > size || copied > MAX_APK) throw new IOException("Tamanho inválido");
                output.write(buffer, 0, count);
                digest.update(buffer, 0, count);
            }
            // The data is synced to storage before the stream closes, so the rename below never
            // publishes bytes still held in buffers.
            output.getFD().sync();
        } catch (Exception error) { part.delete(); throw error; }
        // copied != size catches a stream that ended early. A byte-for-byte match of the lowercase
        // hex digest then proves the content.
        if (copied != size || !hex(digest.digest()).equals(sha256)) {
            part.delete(); throw new IOException("Arquivo incompleto ou diferente da versão publicada");
        }
        if (!part.renameTo(target)) { part.delete(); throw new IOException("Não foi possível guardar a atualização"); }
    }

    /**
     * A missing path, a directory or a wrong length returns false at once, without hashing.
     */
    public static boolean fileMatches(File file, long size, String sha256) throws Exception {
        if (!file.isFile() || file.length() != size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest()).equals(sha256);
    }

    public static boolean shouldAutoInstall(int version, boolean running, boolean launched,
                                            long pending, long player, int status) {
        // All of these must hold: Android S or newer, the player running and launched, a positive
        // pending version different from the player's, and the installer still waiting on user
        // action.
        return version >= Build.VERSION_CODES.S && running && launched && pending > 0 &&
                pending != player && status == PackageInstaller.STATUS_PENDING_USER_ACTION;
    }

    public static boolean acceptResult(String expected, String received, int session, int receivedSession) {
        // The token must be non-empty and equal, and negative session ids are refused even when
        // they equal receivedSession.
        return expected != null && !expected.isEmpty() && expected.equals(received) &&
                session >= 0 && session == receivedSession;
    }

    public static boolean trustedSigners(Set<String> installed, Set<String> downloaded, String pinned) {
        // Exactly one installed signer is accepted; it must be the pinned one, and the downloaded
        // set must be identical.
        return installed.size() == 1 && installed.contains(pinned) && installed.equals(downloaded);
    }

    public static boolean staleSession(long now, long startedAt) {
        // The age limit is 180000, which is three minutes if both values are milliseconds. A
        // missing start (<= 0) or a clock that went backwards also counts as stale. Example:
        // startedAt 1000 with now 181001 gives 180001, which is stale.
        return startedAt <= 0 || now < startedAt || now - startedAt > 180000L;
    }

    public static File sharedFile(File directory, String name, long versionCode, long size,
                                  String sha256) throws Exception {
        // The name must be exactly versionCode, a dash, the digest's first 16 hex characters, then
        // ".apk", e.g. 42-0123456789abcdef.apk.
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}") ||
                !name.equals(versionCode + "-" + sha256.substring(0, 16) + ".apk"))
            throw new IOException("Arquivo não autorizado");
        // Canonical forms resolve ".." and symbolic links, so the parent comparison accepts only a
        // file that sits directly inside directory.
        File parent = directory.getCanonicalFile();
        File file = new File(parent, name).getCanonicalFile();
        if (!parent.equals(file.getParentFile()) || !fileMatches(file, size, sha256))
            throw new IOException("Arquivo não confere");
        return file;
    }

    private UpdatePolicy() {}
}
