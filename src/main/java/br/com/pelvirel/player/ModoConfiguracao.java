/*
 * Sets up the TV's Wi-Fi from a phone. iniciar watches the default network: losing validated
 * internet tells the page, and after a wait the setup opens by itself when nothing is playing;
 * internet coming back closes it. abrir starts a small HTTP server on the TV, and a local-only
 * hotspot where the system allows it, whose one page lists the scanned networks and takes a
 * network name, password and optional activation code. The TV then joins that network through
 * WifiManager. Every step is pushed to the page as a JSON state through Tela.estado.
 */
package br.com.pelvirel.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/** Configuração do Wi-Fi da TV pelo celular. */
public final class ModoConfiguracao {
    /**
     * Callbacks to the screen that shows the setup: estado receives every JSON state, semInternet
     * each change of validated internet, and voltouAInternet a return after an outage. tocando is
     * asked before the setup opens by itself.
     */
    public interface Tela {
        void estado(JSONObject estado);
        void semInternet(boolean sem);
        void tocando(TocandoCallback resposta);
        void voltouAInternet();
    }

    /**
     * Answer to tela.tocando; abrirSeParado opens the setup only when the answer is false.
     */
    public interface TocandoCallback {
        void resposta(boolean tocando);
    }

    /** Port of the setup page, the same on every TV so the address is easy to type. */
    static final int PORTA = 8080;
    /** Wait after losing internet before the setup opens by itself. */
    private static final long ESPERA = 60_000L;
    /** How long after the phone configured a network the WebView keeps running in onPause. */
    private static final long RECENTE = 120_000L;
    /** An activation code sent from the phone is kept this long. */
    private static final long VALIDADE_CODIGO = 30 * 60_000L;

    private final Activity activity;
    private final Tela tela;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Kept so that iniciar registers only once and parar can unregister it.
     */
    private ConnectivityManager.NetworkCallback callback;
    /** Null until the first report, so the first validated network is not taken as a return. */
    private Boolean online;
    /**
     * The live local-only hotspot. conectar closes it before joining a network, and so does
     * fechar.
     */
    private WifiManager.LocalOnlyHotspotReservation reserva;
    /**
     * Listening socket whose accept thread loops until fechar closes it.
     */
    private ServerSocket servidor;
    /**
     * True from abrir until fechar. A hotspot that starts after fechar is released at once.
     */
    private boolean aberto = false;
    /**
     * Set while abrir waits for a permission answer, so permissoesRespondidas continues only in
     * that case.
     */
    private boolean esperandoPermissao = false;
    /**
     * Fields pushed by enviar. fase takes the values fechado, permissao, aguardando, conectando or
     * erro.
     */
    private String fase = "fechado", hotspot = "", senhaHotspot = "", endereco = "", erro = "";
    /**
     * rede and senha come from the phone's form. ultimaRede is the Wi-Fi name read when internet
     * came back.
     */
    private String rede = "", senha = "", ultimaRede = "";
    /**
     * Time the phone's form was applied. 0 means never, which recemConfigurado treats as not
     * recent.
     */
    private long configuradoEm = 0;
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the pending automatic
     * opening.
     */
    private final Runnable abrirSozinho = this::abrirSeParado;

    public ModoConfiguracao(Activity activity, Tela tela) {
        this.activity = activity;
        this.tela = tela;
        // The "player" preferences are where receber leaves the reason and the activation code.
        this.prefs = activity.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager conectividade() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Registers at most once. Each report becomes a conexao call with whether the default network
     * is validated, and a lost network counts as not validated.
     */
    public void iniciar() {
        if (callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                conexao(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }
            @Override public void onLost(Network network) { conexao(false); }
        };
        conectividade().registerDefaultNetworkCallback(callback);
        // With no default network the callback reports nothing, so the offline state is set here
        // to arm the automatic opening.
        if (conectividade().getActiveNetwork() == null) conexao(false);
    }

    /**
     * Runs on the main thread and reacts only to changes. For example, a first validated report
     * sets online to true and stops. A later loss sets it to false and schedules the opening in 60
     * s. Validated again then counts as a return: it cancels the schedule, closes an open setup,
     * records the Wi-Fi name and tells the screen. A first report of false also schedules the
     * opening.
     */
    private void conexao(boolean validada) {
        main.post(() -> {
            // A repeated report of the same state does nothing, so the delayed opening is
            // scheduled once per outage.
            if (online != null && online == validada) return;
            boolean voltou = online != null && validada;
            online = validada;
            tela.semInternet(!validada);
            if (!validada) {
                main.postDelayed(abrirSozinho, ESPERA);
                return;
            }
            main.removeCallbacks(abrirSozinho);
            if (!voltou) return;
            if (aberto) fechar();
            ultimaRede = nomeWifi();
            tela.voltouAInternet();
        });
    }

    private void abrirSeParado() {
        // The screen answers asynchronously. If something is playing, nothing here schedules
        // another try before the next loss of internet.
        tela.tocando(tocando -> { if (!tocando) abrir(); });
    }

    private String nomeWifi() {
        try {
            String nome = wifi().getConnectionInfo().getSSID();
            // The system quotes a UTF-8 name and reports an unknown one as "<unknown ssid>".
            if (nome == null || nome.equals(WifiManager.UNKNOWN_SSID)) return "";
            // Strips one leading and one trailing quote, so "Casa" becomes Casa.
            return nome.replaceAll("^\"|\"$", "");
        } catch (RuntimeException semPermissao) {
            return "";
        }
    }

    /**
     * Forgets the last state so that a later iniciar treats its next report as a first one, then
     * closes any open setup.
     */
    public void parar() {
        main.removeCallbacks(abrirSozinho);
        if (callback != null) {
            try { conectividade().unregisterNetworkCallback(callback); } catch (RuntimeException ignorado) {}
            callback = null;
        }
        online = null;
        fechar();
    }

    /**
     * Opening twice only re-sends the state. Each new opening clears the last error and the
     * phone's network and password. When permissions are missing it stops in fase permissao until
     * permissoesRespondidas.
     */
    public void abrir() {
        if (aberto) { enviar(); return; }
        aberto = true;
        erro = ""; rede = ""; senha = "";
        if (pedirPermissoesSeFaltar()) {
            esperandoPermissao = true;
            fase = "permissao";
            enviar();
            return;
        }
        iniciarAcesso();
    }

    /**
     * Scans first so the page's list has results, then starts the server. From API 26 it also asks
     * for a local-only hotspot, whose name and password are pushed once it starts.
     */
    private void iniciarAcesso() {
        esperandoPermissao = false;
        try { wifi().startScan(); } catch (RuntimeException ignorado) {}
        servir();
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            wifi().startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation nova) {
                    // The setup may have been closed while the hotspot was starting, so the
                    // reservation is released instead of kept.
                    if (!aberto) { nova.close(); return; }
                    reserva = nova;
                    // From API 30 the hotspot details come as SoftApConfiguration; before that, as
                    // the older WifiConfiguration.
                    if (Build.VERSION.SDK_INT >= 30) {
                        SoftApConfiguration c = nova.getSoftApConfiguration();
                        hotspot = c.getSsid(); senhaHotspot = c.getPassphrase();
                    } else {
                        WifiConfiguration c = nova.getWifiConfiguration();
                        hotspot = c.SSID; senhaHotspot = c.preSharedKey;
                    }
                    // Read again because the hotspot interface has just come up and may change
                    // which address is listed first.
                    endereco = enderecoLocal();
                    enviar();
                }
            }, main);
        } catch (RuntimeException semHotspot) {
            // Without a hotspot the phone opens the TV's address on the network it is already on.
        }
    }

    /**
     * The server lives until fechar. A second call only refreshes the address and the phase.
     */
    private void servir() {
        try {
            if (servidor == null) {
                ServerSocket socket = new ServerSocket(PORTA);
                servidor = socket;
                // Connections are answered one at a time on this thread. Closing the socket makes
                // accept throw, and the loop then ends on isClosed. The thread holds its own
                // socket, so a server made after fechar gets a separate thread.
                new Thread(() -> {
                    while (!socket.isClosed()) {
                        try { atender(socket.accept()); } catch (IOException fechado) {}
                    }
                }, "pelvirel-configuracao").start();
            }
            endereco = enderecoLocal();
            fase = "aguardando";
            // No address means the phone has nowhere to connect, so fase stays aguardando while
            // the message explains why.
            erro = endereco.isEmpty() ? "A TV está sem rede local. Ligue o Wi-Fi ou use o cabo." : "";
        } catch (IOException falha) {
            fase = "erro";
            erro = "Não foi possível abrir a configuração: " + falha.getMessage();
        }
        enviar();
    }

    private static String enderecoLocal() {
        try {
            for (NetworkInterface placa : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!placa.isUp() || placa.isLoopback()) continue;
                for (InetAddress ip : Collections.list(placa.getInetAddresses())) {
                    if (ip instanceof Inet4Address) return "http://" + ip.getHostAddress() + ":" + PORTA + "/";
                }
            }
        } catch (IOException ignorado) {}
        return "";
    }

    /**
     * Serves one request per connection on the server thread, with a 10 s read timeout, and always
     * answers 200 with the page. A POST body goes to receber and its answer is shown on the page;
     * any other method gets the page with an empty message.
     */
    private void atender(Socket conexao) {
        try (Socket socket = conexao) {
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            String pedido = linha(in);
            int tamanho = 0;
            // Headers end at the first empty line. linha also returns empty at end of stream,
            // which ends the loop too.
            for (String cabecalho; !(cabecalho = linha(in)).isEmpty();) {
                if (cabecalho.toLowerCase().startsWith("content-length:")) {
                    // "content-length:" is 15 characters, so "Content-Length: 20" gives 20. A
                    // larger length is cut to 4096 bytes. A value that is not a number throws into
                    // the catch below, and the connection closes with no answer.
                    tamanho = Math.min(4096, Integer.parseInt(cabecalho.substring(15).trim()));
                }
            }
            byte[] corpo = new byte[tamanho];
            // Reads until the body is complete or the stream ends. A short body leaves zero bytes
            // at its end.
            for (int lido = 0, n; lido < tamanho && (n = in.read(corpo, lido, tamanho - lido)) > 0;) lido += n;
            String html = pagina(pedido.startsWith("POST ")
                    ? receber(new String(corpo, StandardCharsets.UTF_8)) : "");
            byte[] resposta = html.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + resposta.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(resposta);
            out.flush();
        } catch (IOException | RuntimeException ignorado) {}
    }

    /**
     * Reads one line byte by byte up to \n and drops \r. Bytes past 8192 are read but discarded,
     * so a long line cannot grow the buffer. At end of stream it returns what it has, which is
     * empty if nothing was read.
     */
    private static String linha(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n';) if (c != '\r' && bytes.size() < 8192) bytes.write(c);
        return bytes.toString("UTF-8");
    }

    /** Takes the phone's form and answers the message shown on the phone. */
    private String receber(String formulario) throws IOException {
        Map<String, String> campos = new HashMap<>();
        for (String par : formulario.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) campos.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
        }
        String ssid = campos.getOrDefault("ssid", "").trim();
        String codigo = campos.getOrDefault("codigo", "").trim();
        if (ssid.isEmpty()) {
            main.post(() -> { fase = "erro"; erro = "Informe o nome da rede Wi-Fi."; enviar(); });
            return "Informe o nome da rede Wi-Fi.";
        }
        SharedPreferences.Editor editor = prefs.edit()
                .putString("redeConfigMotivo", "Rede \"" + ssid + "\" configurada pelo celular");
        if (!codigo.isEmpty()) {
            editor.putString("continuarCodigo", codigo)
                    .putLong("continuarAte", System.currentTimeMillis() + VALIDADE_CODIGO);
        }
        editor.apply();
        String chave = campos.getOrDefault("senha", "");
        // The fields shared with the main thread are written only there, in this posted block,
        // before conectar runs.
        main.post(() -> { rede = ssid; senha = chave; configuradoEm = System.currentTimeMillis(); conectar(); });
        return "A TV está entrando na rede \"" + ssid + "\". Pode fechar esta página.";
    }

    /**
     * Scanned names are sorted and deduplicated by the TreeSet, with empty names left out. They
     * are offered as a datalist, so the phone can still type a name that is not listed.
     */
    private String pagina(String mensagem) {
        Set<String> redes = new TreeSet<>();
        try {
            for (ScanResult r : wifi().getScanResults()) if (r.SSID != null && !r.SSID.isEmpty()) redes.add(r.SSID);
        } catch (RuntimeException semPermissao) {}
        StringBuilder opcoes = new StringBuilder();
        for (String nome : redes) opcoes.append("<option value=\"").append(html(nome)).append("\">");
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>PELVIREL Player</title></head><body><h1>Wi-Fi da TV</h1><p>" + html(mensagem) + "</p>"
                + "<form method=\"post\"><p><label>Rede <input name=\"ssid\" list=\"redes\"></label>"
                + "<datalist id=\"redes\">" + opcoes + "</datalist></p>"
                + "<p><label>Senha <input name=\"senha\" type=\"password\"></label></p>"
                + "<p><label>Código de ativação (opcional) <input name=\"codigo\"></label></p>"
                + "<button>Conectar a TV</button></form></body></html>";
    }

    /**
     * Escapes the four characters that matter in text and in double-quoted attributes. & goes
     * first so that the entities added after it are not escaped twice.
     */
    private static String html(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Joins rede with senha, where an empty password means an open network. It reports only
     * whether the system accepted the network, as conectando or erro. The return of internet later
     * closes the setup through conexao.
     */
    private void conectar() {
        // Reached from the "tentar" button before the phone has sent any network.
        if (rede.isEmpty()) { erro = "Escolha a rede pelo celular."; fase = "erro"; enviar(); return; }
        // The hotspot and the Wi-Fi client share the radio, so the hotspot is closed first.
        if (reserva != null) { reserva.close(); reserva = null; hotspot = ""; senhaHotspot = ""; }
        boolean aceita;
        try {
            WifiManager w = wifi();
            if (Build.VERSION.SDK_INT >= 29) {
                // From Android 10 an app can only suggest networks to the system.
                WifiNetworkSuggestion.Builder sugestao = new WifiNetworkSuggestion.Builder().setSsid(rede);
                if (!senha.isEmpty()) sugestao.setWpa2Passphrase(senha);
                // Only the SUCCESS status counts; any other status goes to erro.
                aceita = w.addNetworkSuggestions(Collections.singletonList(sugestao.build()))
                        == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
            } else {
                WifiConfiguration config = new WifiConfiguration();
                // The older API wants the SSID and the key in double quotes, so Casa becomes
                // "Casa".
                config.SSID = "\"" + rede + "\"";
                if (senha.isEmpty()) config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                else config.preSharedKey = "\"" + senha + "\"";
                int id = w.addNetwork(config);
                // addNetwork answers -1 on refusal. Passing true to enableNetwork asks the system
                // to connect to this network now.
                aceita = id != -1 && w.enableNetwork(id, true);
            }
        } catch (RuntimeException recusada) {
            aceita = false;
        }
        fase = aceita ? "conectando" : "erro";
        erro = aceita ? "" : "A TV não aceitou a rede \"" + rede + "\". Confira o nome e a senha.";
        enviar();
    }

    /**
     * Ends an opening: it releases the hotspot, closes the server so its thread stops, clears the
     * shown fields and pushes fase fechado. rede, senha and configuradoEm are kept.
     */
    private void fechar() {
        aberto = false;
        esperandoPermissao = false;
        if (reserva != null) { reserva.close(); reserva = null; }
        if (servidor != null) { try { servidor.close(); } catch (IOException ignorado) {} servidor = null; }
        fase = "fechado"; hotspot = ""; senhaHotspot = ""; endereco = ""; erro = "";
        enviar();
    }

    /**
     * A snapshot of the fields the page shows. The phone network's password is left out, but the
     * hotspot's password is included so the TV can display it.
     */
    private void enviar() {
        JSONObject estado = new JSONObject();
        try {
            estado.put("aberto", aberto).put("fase", fase).put("hotspot", hotspot)
                    .put("senhaHotspot", senhaHotspot).put("endereco", endereco)
                    .put("rede", rede).put("erro", erro);
        } catch (Exception ignorado) {}
        tela.estado(estado);
    }

    /** Actions of the page's buttons, already limited by PlayerTelemetry.setupAction. */
    public void acao(String acao) {
        // "refazer" closes first, so abrir really reopens instead of only re-sending the state.
        // "permitir" asks again without changing the phase, and unknown actions are ignored.
        switch (acao) {
            case "wifi": abrirTela(Settings.ACTION_WIFI_SETTINGS); break;
            case "tentar": conectar(); break;
            case "fechar": fechar(); break;
            case "permitir": pedirPermissoesSeFaltar(); break;
            case "localizacao": abrirTela(Settings.ACTION_LOCATION_SOURCE_SETTINGS); break;
            case "refazer": fechar(); abrir(); break;
            default: break;
        }
    }

    private void abrirTela(String acao) {
        try { activity.startActivity(new Intent(acao)); } catch (RuntimeException ignorado) {}
    }

    public String ultimaRede() { return ultimaRede; }

    public boolean ativo() { return aberto; }

    /**
     * True for 120 s after the phone's form was applied. For example, a form applied at t and a
     * call at t + 90,000 ms gives true.
     */
    public boolean recemConfigurado() {
        return configuradoEm > 0 && System.currentTimeMillis() - configuradoEm < RECENTE;
    }

    /** Scanning needs location, and the hotspot needs nearby devices from Android 13. */
    public boolean pedirPermissoesSeFaltar() {
        List<String> faltam = new ArrayList<>();
        List<String> precisa = new ArrayList<>(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION));
        if (Build.VERSION.SDK_INT >= 33) precisa.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        for (String permissao : precisa) {
            if (activity.checkSelfPermission(permissao) != PackageManager.PERMISSION_GRANTED) faltam.add(permissao);
        }
        if (faltam.isEmpty()) return false;
        activity.requestPermissions(faltam.toArray(new String[0]), 7101);
        return true;
    }

    public void permissoesRespondidas() {
        // Continues only an opening that stopped for permissions. The scan and hotspot calls catch
        // their own failures, whatever was granted.
        if (aberto && esperandoPermissao) iniciarAcesso();
    }
}
