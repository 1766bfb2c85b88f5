/*
 * Serves a fixed allowlist of player web files from the active downloaded version folder when one
 * is set, and from the bundled assets otherwise. sync fetches a manifest in the background,
 * downloads every listed file into a staging folder and checks each file's size and SHA-256. It
 * then renames the folder to the manifest's hash and records that hash as active in
 * SharedPreferences. Because open reads only the active key, a version becomes visible at once
 * after the commit; the previous folder is kept and older ones are deleted. Homologation mode uses
 * separate folders, preferences, asset prefix and remote path.
 */
package br.com.pelvirel.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/* Asset de recuperação e pasta completa com versão hash-addressed por vez. */
public final class PlayerShell {
  private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
    "preview/index.html", "preview/player.js", "preview/device.js", "preview/offline.js",
    "preview/bridge.js", "preview/reports.js", "preview/layout.js",
    "preview/hours.js", "preview/controls.js", "preview/preview.css",
    "player-controls-core.js", "operating-hours-core.js",
    "environment.js", "business-profiles.js", "preview-core.js",
    "imagens/ify-favicon.svg"
  ));

  private final Context context;
  private final boolean hom;
  private final File directory;
  private final SharedPreferences prefs;
  /**
   * Guards sync so that only one download thread runs at a time; calls made while it is set return
   * at once.
   */
  private final AtomicBoolean busy = new AtomicBoolean();

  public PlayerShell(Context context, boolean hom) {
    this.context = context.getApplicationContext();
    this.hom = hom;
    this.directory = new File(context.getFilesDir(), hom ? "web-shell-homologacao" : "web-shell-production");
    directory.mkdirs();
    this.prefs = context.getSharedPreferences(hom ? "web-shell-homologacao-v1" : "web-shell-v1", Context.MODE_PRIVATE);
  }

  public InputStream open(String path) throws IOException {
    if (!ALLOWED.contains(path)) throw new IOException("Arquivo fora do player");
    String active = prefs.getString("active", "");
    // Only a 64-hex-digit active value is used as a folder name; an empty or malformed value, or a
    // file missing from that folder, falls back to the packaged asset.
    if (active.matches("[a-f0-9]{64}")) {
      File file = new File(new File(directory, active), path);
      if (file.isFile()) return new FileInputStream(file);
    }
    return context.getAssets().open((hom ? "homologacao/" : "") + path);
  }

  private byte[] get(String path, int maximum) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)
      new URL("https://shell-host.example/" + (hom ? "homologacao/" : "") + path).openConnection();
    // Redirects are not followed, so any non-200 answer, including a redirect, fails with
    // IOException.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
      try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16384];
        for (int read; (read = stream.read(buffer)) != -1;) {
          // The limit is checked before each write: with a maximum of 32768, two full 16384-byte
          // reads fill it exactly and any further byte throws.
          if (bytes.size() + read > maximum) throw new IOException("Arquivo muito grande");
          bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
      }
    } finally { connection.disconnect(); }
  }

  private static String hash(byte[] data) throws Exception {
    return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  public void sync(Runnable activated) {
    if (!busy.compareAndSet(false, true)) return;
    new Thread(() -> {
      // Pasta temporária da versão em download; some em caso de falha.
      File staging = null;
      try {
        byte[] raw = get("server/player-shell.php", 32768);
        JSONObject manifest = new JSONObject(new String(raw, "UTF-8"));
        if (manifest.optInt("schema") != 1 || !manifest.optString("version").matches("[0-9]+(?:\\.[0-9]+){1,3}")) {
          throw new IOException("Manifesto inválido");
        }
        // The version folder is named after the SHA-256 of the raw manifest bytes, so any manifest
        // change gives a new folder and an unchanged one returns early; the finally block still
        // clears busy.
        String version = hash(raw);
        if (version.equals(prefs.getString("active", ""))) return;
        JSONArray files = manifest.getJSONArray("files");
        // The list must have at least 10 entries and at most the 16 allowlisted ones.
        if (files.length() < 10 || files.length() > ALLOWED.size()) throw new IOException("Lista inválida");
        staging = new File(directory, version + ".part");
        remove(staging);
        staging.mkdirs();
        Set<String> listed = new HashSet<>();
        long total = 0;
        for (int index = 0; index < files.length(); index++) {
          JSONObject record = files.getJSONObject(index);
          String path = record.getString("path"); String expected = record.getString("sha256");
          int size = record.getInt("bytes");
          if (!ALLOWED.contains(path) || !listed.add(path) || !expected.matches("[a-f0-9]{64}") || size < 1 || size > 2_097_152) {
            throw new IOException("Arquivo inválido");
          }
          byte[] content = get(path + "?shell=" + manifest.getString("version"), size); total += content.length;
          // Each file must match its declared byte count and hash, and the running total may not
          // pass 8388608 bytes.
          if (content.length != size || total > 8_388_608L || !hash(content).equals(expected)) {
            throw new IOException("Arquivo não confere");
          }
          File target = new File(staging, path); target.getParentFile().mkdirs();
          try (FileOutputStream output = new FileOutputStream(target)) { output.write(content); output.getFD().sync(); }
        }
        Set<String> expectedFiles = new HashSet<>(ALLOWED);
        // Production needs every allowlisted file except environment.js, so 15 files; homologation
        // needs all 16.
        if (!hom) expectedFiles.remove("environment.js");
        if (!listed.containsAll(expectedFiles)) throw new IOException("Player incompleto");
        File shellDir = new File(directory, version); if (shellDir.exists()) remove(shellDir);
        // The staging folder is renamed into place only after the full set is written and synced,
        // so an interrupted sync never leaves a partial folder under a version name.
        if (!staging.renameTo(shellDir)) throw new IOException("Não foi possível guardar o player");
        String previous = prefs.getString("active", "");
        // The old active hash is moved to previous before the switch, which keeps that version's
        // folder out of the cleanup below.
        if (!prefs.edit().putString("previous", previous).putString("active", version)
            .putString("version", manifest.getString("version")).remove("error").commit()) {
          throw new IOException("Não foi possível ativar o player");
        }
        for (File old : directory.listFiles() == null ? new File[0] : directory.listFiles()) {
          if (old.isDirectory() && old.getName().matches("[a-f0-9]{64}(?:\\.part)?")
              && !old.getName().equals(version) && !old.getName().equals(previous)) remove(old);
        }
        if (activated != null) activated.run();
      } catch (Exception error) {
        prefs.edit().putString("error", error.getClass().getSimpleName()).apply();
      } finally {
        // After a successful rename, staging no longer exists, so this only deletes leftovers from
        // a failed run.
        if (staging != null) remove(staging);
        busy.set(false);
      }
    }, "pelvirel-shell-sync").start();
  }

  private static void remove(File file) {
    // Deletes depth-first so that each directory is empty before its own delete.
    if (!file.exists()) return;
    if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) remove(child); }
    file.delete();
  }
}
