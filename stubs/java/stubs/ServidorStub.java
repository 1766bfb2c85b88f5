/*
 * Stand-in for the player's two servers, which can't be had here: shell-host.example (the web
 * shell that PlayerShell.sync reads) and player-updates.example (the update manifest and APK that
 * AppUpdater.check reads). One HTTPS server on port 443 answers both names, which stubs/hosts
 * points at this machine; its certificate is made by stubs/certificate. Manifests are computed
 * when it starts, sizes and SHA-256 from the files themselves; the files are then served as they
 * are on disk. Run as a single source file:
 *   java stubs/java/stubs/ServidorStub.java producao=DIR homologacao=DIR shell=2.6.0 \
 *     apk=FILE versionCode=2 versionName=1.1 minSdk=23
 * Each argument may be left out; what it would serve then answers 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorStub {
    public static void main(String[] args) throws Exception {
        iniciar(args);
        System.out.println("Servidores substitutos em https://shell-host.example e https://player-updates.example (porta 443)");
    }

    /** Starts the server with key=value arguments and returns it, so a test can stop it. */
    public static HttpsServer iniciar(String... args) throws Exception {
        Map<String, String> opcoes = new HashMap<>();
        for (String arg : args) opcoes.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        // Path of the shell host (with its environment prefix) -> file on disk, and the manifests.
        Map<String, Path> arquivos = new HashMap<>();
        Map<String, byte[]> manifestos = new HashMap<>();
        for (String ambiente : new String[]{"producao", "homologacao"}) {
            if (!opcoes.containsKey(ambiente)) continue;
            String prefixo = "/" + ("homologacao".equals(ambiente) ? "homologacao/" : "");
            Path pasta = Paths.get(opcoes.get(ambiente));
            StringBuilder lista = new StringBuilder();
            try (Stream<Path> caminhos = Files.walk(pasta)) {
                for (Path arquivo : caminhos.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    String nome = pasta.relativize(arquivo).toString().replace('\\', '/');
                    arquivos.put(prefixo + nome, arquivo);
                    lista.append(lista.length() == 0 ? "" : ",").append("{\"path\":\"").append(nome)
                            .append("\",\"sha256\":\"").append(sha256(arquivo)).append("\",\"bytes\":")
                            .append(Files.size(arquivo)).append('}');
                }
            }
            manifestos.put("shell-host.example" + prefixo + "server/player-shell.php",
                    ("{\"schema\":1,\"version\":\"" + opcoes.getOrDefault("shell", "1.0")
                            + "\",\"files\":[" + lista + "]}").getBytes(StandardCharsets.UTF_8));
        }
        if (opcoes.containsKey("apk")) {
            Path apk = Paths.get(opcoes.get("apk"));
            String caminho = "/downloads/PELVIREL-Player-" + opcoes.get("versionName") + ".apk";
            arquivos.put("player-updates.example" + caminho, apk);
            byte[] manifesto = ("{\"packageName\":\"br.com.pelvirel.player\",\"versionCode\":"
                    + opcoes.get("versionCode") + ",\"versionName\":\"" + opcoes.get("versionName")
                    + "\",\"minSdk\":" + opcoes.getOrDefault("minSdk", "23") + ",\"bytes\":" + Files.size(apk)
                    + ",\"sha256\":\"" + sha256(apk) + "\",\"url\":\"https://player-updates.example" + caminho + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            manifestos.put("player-updates.example/server/player-update.php", manifesto);
            manifestos.put("player-updates.example/homologacao/server/player-update.php", manifesto);
        }
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream(opcoes.getOrDefault("keystore", "target/stubs.jks"))) {
            chaves.load(entrada, "changeit".toCharArray());
        }
        KeyManagerFactory gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gerente.init(chaves, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gerente.getKeyManagers(), null, null);
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress(443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", troca -> {
            String host = troca.getRequestHeaders().getFirst("Host").replaceAll(":443$", "");
            String caminho = troca.getRequestURI().getPath();
            byte[] manifesto = manifestos.get(host + caminho);
            // The shell files sit under the shell host only; the APK under the update host only.
            Path arquivo = arquivos.get("shell-host.example".equals(host) ? caminho : host + caminho);
            responder(troca, manifesto != null ? manifesto : arquivo != null ? Files.readAllBytes(arquivo) : null);
        });
        servidor.start();
        return servidor;
    }

    private static void responder(HttpExchange troca, byte[] corpo) throws IOException {
        troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            if (corpo != null) saida.write(corpo);
        }
    }

    private static String sha256(Path arquivo) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(arquivo))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
