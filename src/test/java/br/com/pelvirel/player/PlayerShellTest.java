/*
 * Tests the web shell sync against ServidorStub, which builds each manifest from the files in a
 * temporary folder. Each test fills a folder with the PRODUCAO paths or a part of them and runs a
 * sync. It then reads the outcome from that environment's web-shell preferences. A good sync
 * leaves a hex SHA-256 in active and the version in version, and the activity then serves the
 * synced index.html. A file changed after the manifest was made, a short list, and the homologacao
 * case here each leave "IOException" in error. The server is stopped after each test because it
 * holds port 443.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorStub;

public class PlayerShellTest extends PlayerTeste {
    /**
     * The fifteen paths a production sync is expected to accept. The third test serves only the
     * first five to show that a shorter set is refused.
     */
    private static final List<String> PRODUCAO = Arrays.asList("preview/index.html", "preview/player.js",
            "preview/device.js", "preview/offline.js", "preview/bridge.js", "preview/reports.js",
            "preview/layout.js", "preview/hours.js", "preview/controls.js", "preview/preview.css",
            "player-controls-core.js", "operating-hours-core.js", "business-profiles.js",
            "preview-core.js", "imagens/ify-favicon.svg");
    private HttpsServer servidor;

    @After public void pararServidor() {
        if (servidor != null) servidor.stop(0);
    }

    /**
     * Each .html file gets a minimal page whose body reads sincronizado, so a served page can be
     * told apart from the built-in one. Any other file holds a comment with its own path, so no
     * two files share bytes or a SHA-256. createDirectories makes the preview and imagens folders.
     */
    private static Path pasta(List<String> arquivos) throws Exception {
        Path pasta = Files.createTempDirectory("shell");
        for (String nome : arquivos) {
            Path arquivo = pasta.resolve(nome);
            Files.createDirectories(arquivo.getParent());
            Files.write(arquivo, (nome.endsWith(".html") ? "<html><head></head><body>sincronizado</body></html>"
                    : "/* " + nome + " */").getBytes(StandardCharsets.UTF_8));
        }
        return pasta;
    }

    private static SharedPreferences estado(boolean homologacao) {
        // Each environment keeps its sync state in its own preferences file, so a homologacao
        // result never shows in production's.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                homologacao ? "web-shell-homologacao-v1" : "web-shell-v1", 0);
    }

    private static void sincronizar(boolean homologacao, String chave) throws Exception {
        // The result of sync(null) is awaited rather than read right after the call; esperar polls
        // until the key appears, for up to 20 seconds.
        new PlayerShell(RuntimeEnvironment.getApplication(), homologacao).sync(null);
        esperar(() -> estado(homologacao).contains(chave));
    }

    @Test public void oPlayerMostraOShellSincronizado() throws Exception {
        servidor = ServidorStub.iniciar("producao=" + pasta(PRODUCAO), "shell=2.6.0");
        abrir();
        // active is expected to be 64 lowercase hex characters, the length of a SHA-256 written in
        // hex.
        esperar(() -> estado(false).getString("active", "").matches("[a-f0-9]{64}"));
        String html = Iniciar.ler(shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, Iniciar.pedido("https://signage.example/preview/tela/")).getData());
        assertTrue(html.contains("sincronizado"));
        assertTrue(html.indexOf("pelvirelSetup") < html.indexOf("</head>"));
        assertEquals("2.6.0", estado(false).getString("version", ""));
    }

    @Test public void arquivoDiferenteDoManifestoMantemAVersaoAnterior() throws Exception {
        Path arquivos = pasta(PRODUCAO);
        servidor = ServidorStub.iniciar("producao=" + arquivos, "shell=2.6.0");
        sincronizar(false, "active");
        String ativa = estado(false).getString("active", "");
        // The new server takes its hashes from the files as they are when it starts, so changing
        // player.js afterwards makes the download differ from its manifest entry for 2.6.1.
        servidor.stop(0);
        servidor = ServidorStub.iniciar("producao=" + arquivos, "shell=2.6.1");
        Files.write(arquivos.resolve("preview/player.js"), "alterado".getBytes(StandardCharsets.UTF_8));
        sincronizar(false, "error");
        // The failed sync keeps the earlier active value, and error holds only the exception's
        // simple class name.
        assertEquals(ativa, estado(false).getString("active", ""));
        assertEquals("IOException", estado(false).getString("error", ""));
    }

    @Test public void listaCurtaOuHomologacaoSemEnvironmentSaoRecusadas() throws Exception {
        // Production gets five of the fifteen files. Homologacao gets the full list and is still
        // expected to fail, with nothing made active for it.
        servidor = ServidorStub.iniciar("producao=" + pasta(PRODUCAO.subList(0, 5)),
                "homologacao=" + pasta(PRODUCAO));
        sincronizar(false, "error");
        sincronizar(true, "error");
        assertEquals("IOException", estado(false).getString("error", ""));
        assertEquals("IOException", estado(true).getString("error", ""));
        assertEquals("", estado(true).getString("active", ""));
    }
}
