/*
 * Tests the update path against an HTTPS server started for each test. A download stops at the
 * signer check, and a file that differs from the published one is dropped. The manifest can arrive
 * through the page's bridge, and an installer result counts only with the session's nonce. A
 * cancelled install keeps the file, and a replaced package goes back to the player. Progress and
 * errors are read from the updater-v1 preferences.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Base64;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.junit.After;
import org.junit.Test;

import stubs.ServidorStub;

public class AtualizacaoTest extends PlayerTeste {
    private HttpsServer servidor;

    @After public void pararServidor() {
        if (servidor != null) servidor.stop(0);
    }

    private SharedPreferences atualizador() {
        return player.getSharedPreferences("updater-v1", 0);
    }

    /**
     * Starts a check and waits until the phase has left checking, downloading and
     * download-finished. It then returns the error code, which is empty when there is none.
     */
    private String verificar() throws Exception {
        AppUpdater.get(player).check(true);
        esperar(() -> atualizador().contains("phase") && !atualizador().getString("phase", "").startsWith("Conferindo")
                && !atualizador().getString("phase", "").startsWith("Baixando")
                && !atualizador().getString("phase", "").startsWith("Download concluído"));
        return atualizador().getString("errorCode", "");
    }

    @Test public void baixaConfereEParaNaAssinatura() throws Exception {
        // Publishes target/update.apk as version 2. The check should stop at the signer check with
        // ASSINATURA, name the download address in the error, record nothing ready and keep
        // exactly one file.
        servidor = ServidorStub.iniciar("apk=target/update.apk", "versionCode=2", "versionName=1.1");
        abrir();
        assertEquals("ASSINATURA", verificar());
        assertTrue(atualizador().getString("error", "").contains("player-updates.example/apk"));
        assertFalse(atualizador().contains("ready"));
        assertEquals(1, new File(player.getFilesDir(), "apk-updates").list().length);
    }

    @Test public void apkDiferenteDoPublicadoNaoFicaGuardado() throws Exception {
        Path apk = Files.createTempFile("update", ".apk");
        Files.copy(Paths.get("target/update.apk"), apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        servidor = ServidorStub.iniciar("apk=" + apk, "versionCode=2", "versionName=1.1");
        try (RandomAccessFile arquivo = new RandomAccessFile(apk.toFile(), "rw")) {
            // Flips the lowest bit of byte 10 after the server was started with the file. The
            // download should then fail as DOWNLOAD and leave apk-updates empty.
            arquivo.seek(10);
            arquivo.write(arquivo.read() ^ 1);
        }
        abrir();
        assertEquals("DOWNLOAD", verificar());
        assertEquals(0, new File(player.getFilesDir(), "apk-updates").list().length);
    }

    @Test public void semAcessoDiretoAPaginaTrazOManifesto() throws Exception {
        abrir();
        AppUpdater.get(player).check(false);
        // check(false) goes through the page. The test waits for the JavaScript that calls
        // updateResponse, then takes the key and the bridge name out of it.
        esperar(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("updateResponse"));
        Matcher chave = Pattern.compile("key=\"([^\"]+)\".*?(\\w+)\\.updateResponse\\(").matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(chave.find());
        assertEquals(ponte, shadowOf(web).getJavascriptInterface(chave.group(2)));
        byte[] manifesto = "{\"packageName\":\"br.com.pelvirel.player\",\"versionCode\":1}".getBytes(StandardCharsets.UTF_8);
        // A reply under another key comes first. The reply under the right key carries a manifest
        // with versionCode 1, and the asserted phase is the up-to-date message.
        ponte.updateResponse("outra", Base64.encodeToString(manifesto, Base64.NO_WRAP), true, "");
        ponte.updateResponse(chave.group(1), Base64.encodeToString(manifesto, Base64.NO_WRAP), true, "");
        verificar();
        assertEquals("Você está usando a última versão.", atualizador().getString("phase", ""));
    }

    /** Behind the signer check: a verified artifact and its "ready" record, as check leaves them. */
    private void pronta() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("target/update.apk"));
        String sha = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        File pasta = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apk-updates");
        pasta.mkdirs();
        // The file is named by the version and the first 16 hex characters of the SHA-256. Its
        // ready record holds the same size and hash, and commit writes synchronously so the
        // activity sees it at once.
        Files.write(new File(pasta, "2-" + sha.substring(0, 16) + ".apk").toPath(), apk);
        RuntimeEnvironment.getApplication().getSharedPreferences("updater-v1", 0).edit().putString("ready",
                new JSONObject().put("versionCode", 2).put("versionName", "1.1").put("bytes", apk.length)
                        .put("sha256", sha).toString()).commit();
    }

    @Test public void resultadoDoInstaladorSoValeComONonceDaSessao() throws Exception {
        pronta();
        abrir();
        // Session 7 with nonce n1 stands for an install in progress.
        atualizador().edit().putInt("session", 7).putString("nonce", "n1").commit();
        Intent resultado = new Intent("br.com.pelvirel.player.UPDATE_RESULT")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // new Intent(resultado) copies the intent, so the wrong nonce "outro" is not added to
        // resultado. With that nonce the session must stay.
        new UpdateReceiver().onReceive(player, new Intent(resultado).putExtra("updateNonce", "outro"));
        assertEquals(7, atualizador().getInt("session", -1));
        new UpdateReceiver().onReceive(player, resultado.putExtra("updateNonce", "n1"));
        esperar(() -> atualizador().contains("errorCode"));
        // PackageInstaller.STATUS_FAILURE is 1, hence ANDROID_1, and the session is then cleared.
        assertEquals("ANDROID_1", atualizador().getString("errorCode", ""));
        assertEquals(-1, atualizador().getInt("session", -1));
    }

    @Test public void instaladorCanceladoGuardaOArquivo() throws Exception {
        pronta();
        abrir();
        // Cancelling the system installer records INSTALACAO_CANCELADA, but the update stays
        // available.
        controle.get().onActivityResult(AppUpdater.INSTALL_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals("INSTALACAO_CANCELADA", atualizador().getString("errorCode", ""));
        assertTrue(AppUpdater.get(player).hasUpdate());
    }

    @Test public void pacoteSubstituidoVoltaAoPlayer() throws Exception {
        abrir();
        // With returnToPlayer set, the package-replaced broadcast should report the installed
        // update, drop the session and start PlayerActivity.
        atualizador().edit().putBoolean("returnToPlayer", true).putInt("session", 7).commit();
        new UpdateReplacedReceiver().onReceive(player, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("Atualização instalada. Retomando a programação.", atualizador().getString("phase", ""));
        assertFalse(atualizador().contains("session"));
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(player.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
