/*
 * Exposes methods to a WebView's JavaScript so the web interface can drive the player screen, read
 * a diagnostics snapshot as JSON, relay update requests and answers to AppUpdater, and use the
 * device key. Screen commands are forwarded to the PlayerActivity held weakly; once it is gone, or
 * if the constructor got another kind of context, those calls do nothing or return an empty or
 * zero value. The snapshot reads build, display, storage, memory, network, updater, web-shell and
 * security data, choosing preference files by the homologation flag. The "player" preferences link
 * the methods: adoptDeviceId writes the id that snapshot later reports.
 */
package br.com.pelvirel.player;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/** Telemetria local (diagnóstico) e comandos vindos da interface web. */
public final class PlayerTelemetry {

    /**
     * Weak so the JavaScript bridge does not keep the activity alive; it holds null when built
     * from a non-activity context, and then every activity-bound method falls back.
     */
    private final WeakReference<PlayerActivity> activity;
    /**
     * Application context, used for system services and preferences so these keep working after
     * the activity is gone.
     */
    private final Context context;
    private final SharedPreferences prefs;

    PlayerTelemetry(Context context) {
        this.activity = new WeakReference<>(context instanceof PlayerActivity
                ? (PlayerActivity) context : null);
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    // ── Áreas de comando e código de ativação ────────────────────────────────

    @JavascriptInterface public void controlArea(int largura, int altura, int x, int y) {
        PlayerActivity a = activity.get();
        // Dropped silently when the activity has been collected; the JavaScript caller gets no
        // signal.
        if (a != null) a.controlArea(largura, altura, x, y);
    }

    @JavascriptInterface public void controlAreaModo(int largura, int altura, int x, int y,
                                                     boolean escala) {
        PlayerActivity a = activity.get();
        if (a != null) a.controlAreaModo(largura, altura, x, y, escala);
    }

    @JavascriptInterface public String continuarAtivacao() {
        PlayerActivity a = activity.get();
        // Reads the same "player" file as the prefs field, here through the activity's own
        // application context.
        if (a == null) return "";
        SharedPreferences prefs = a.getApplicationContext()
                .getSharedPreferences("player", Context.MODE_PRIVATE);
        // Código de ativação guardado, enquanto ainda não expirou.
        return prefs.getLong("continuarAte", 0) > System.currentTimeMillis()
                ? prefs.getString("continuarCodigo", "") : "";
    }

    @JavascriptInterface public String tamanhoTela() {
        PlayerActivity a = activity.get();
        if (a == null) return "";
        int[] t = a.tamanhoEmUso();
        // Formats as width "x" height, e.g. {1920, 1080} gives "1920x1080".
        return t[0] + "x" + t[1];
    }

    // ── Telemetria ────────────────────────────────────────────────────────────

    @JavascriptInterface public String snapshot() {
        JSONObject out = new JSONObject();
        // All puts share one try, so the first failure stops filling and returns the fields
        // gathered so far instead of throwing into JavaScript.
        try {
            out.put("fabricante", Build.MANUFACTURER);
            out.put("marca", Build.BRAND);
            out.put("modelo", Build.MODEL);
            out.put("produto", Build.PRODUCT);
            out.put("versaoAndroid", Build.VERSION.RELEASE);
            out.put("apiAndroid", Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= 23) {
                out.put("patchSeguranca", Build.VERSION.SECURITY_PATCH);
            }
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            out.put("versaoApp", pi.versionName);
            // getLongVersionCode exists only from API 28; older releases use the int versionCode.
            out.put("codigoVersao",
                    Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Dimensão efetivamente em uso (pode ser sub-área configurada).
            int[] enviado;
            PlayerActivity a = activity.get();
            if (a != null) enviado = a.tamanhoEmUso();
            else enviado = new int[]{dm.widthPixels, dm.heightPixels};
            out.put("telaLargura", dm.widthPixels);
            out.put("telaAltura", dm.heightPixels);
            out.put("largura", enviado[0]);
            out.put("altura", enviado[1]);
            out.put("areaOrigem", a != null ? a.origemArea() : "inteira");
            // Orientation follows the size in use, not the physical display; a square area such as
            // 1080x1080 counts as HORIZONTAL because of the >=.
            out.put("orientacao", enviado[0] >= enviado[1] ? "HORIZONTAL" : "VERTICAL");
            out.put("densidade", dm.densityDpi);

            // Storage figures are for the volume that holds the app's private files directory.
            StatFs sf = new StatFs(context.getFilesDir().getAbsolutePath());
            out.put("armazenamentoTotal", sf.getTotalBytes());
            out.put("armazenamentoLivre", sf.getAvailableBytes());

            // elapsedRealtime counts time since boot including deep sleep, truncated to whole
            // seconds.
            out.put("uptimeSegundos", SystemClock.elapsedRealtime() / 1000);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryInfo(mi);
            out.put("memoriaTotal", mi.totalMem);
            out.put("memoriaLivre", mi.availMem);
            out.put("poucaMemoria", mi.lowMemory);

            // Rede: Wi-Fi, cabo (Ethernet) ou outro.
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String rede = "OFFLINE";
            boolean internet = false;
            // With no active network caps is null, so rede stays "OFFLINE" and internet stays
            // false.
            if (Build.VERSION.SDK_INT >= 23) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (caps != null) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) rede = "ETHERNET";
                    else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) rede = "WIFI";
                    else rede = "OUTRA";
                    // True only when the system has validated that the network reaches the
                    // internet, not merely that a link is up.
                    internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                boolean conectado = ni != null && ni.isConnected();
                if (!conectado) rede = "OFFLINE";
                else rede = ni.getType() == ConnectivityManager.TYPE_ETHERNET ? "ETHERNET"
                        : ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "OUTRA";
                // The pre-23 branch has no validation flag, so any connected network is reported
                // as having internet.
                internet = conectado;
            }
            out.put("rede", rede);
            out.put("internetValidada", internet);

            if (Build.VERSION.SDK_INT >= 26) {
                // getCurrentWebViewPackage exists from API 26; older versions leave versaoWebView
                // out.
                PackageInfo webview = WebView.getCurrentWebViewPackage();
                if (webview != null) out.put("versaoWebView", webview.versionName);
            }

            // Ambiente (homologação ou produção) e estado do atualizador.
            boolean homolog =
                    context.getSharedPreferences("environment-v1", Context.MODE_PRIVATE)
                            .getBoolean("homologacao", false);
            // The same flag picks the updater and web-shell files below, so those fields describe
            // the environment in use.
            out.put("ambiente", homolog ? "homologacao" : "producao");
            SharedPreferences updater = context.getSharedPreferences(
                    homolog ? "updater-homologacao-v1" : "updater-v1",
                    Context.MODE_PRIVATE);
            out.put("atualizacaoEstado", updater.getString("phase", ""));
            out.put("atualizacaoErro", updater.getString("errorCode", ""));
            out.put("versaoDisponivel", updater.getString("lastVersion", ""));
            // Permissão de instalar apps, status do instalador e detalhe do erro.
            out.put("atualizacaoPermissao",
                    Build.VERSION.SDK_INT < 26
                            || context.getPackageManager().canRequestPackageInstalls());
            out.put("atualizacaoInstalador",
                    updater.getInt("installerStatus", -999));
            out.put("atualizacaoDetalhe", updater.getString("error", ""));

            // Interface web: versão em uso e último erro.
            SharedPreferences shellPrefs = context.getSharedPreferences(
                    homolog ? "web-shell-homologacao-v1" : "web-shell-v1",
                    Context.MODE_PRIVATE);
            out.put("versaoInterface",
                    shellPrefs.getString("version", "2.5.5 (embutida)"));
            out.put("interfaceErro", shellPrefs.getString("error", ""));

            // Modo quiosque, abertura ao ligar e permissão de sobreposição.
            out.put("quiosque", Inicializacao.donoDoAparelho(context));
            out.put("abreAoLigar", Inicializacao.abreAoLigar(context));
            out.put("permissaoSobreposicao", Inicializacao.podeSobrepor(context));

            // Último motivo registrado da configuração de rede.
            out.put("redeConfigMotivo", prefs.getString("redeConfigMotivo", ""));

            // Id adotado do aparelho, quando houver.
            String adotado = prefs.getString("sqlDeviceId", "");
            // The key is left out entirely, not sent empty, until adoptDeviceId has stored an id.
            if (!adotado.isEmpty()) out.put("deviceId", adotado);

            // Postura de segurança do aparelho.
            ContentResolver cr = context.getContentResolver();
            // A missing setting reads as 0 and is reported as off.
            out.put("adbLigado", Settings.Global.getInt(cr,
                    Settings.Global.ADB_ENABLED, 0) == 1);
            out.put("modoDesenvolvedor", Settings.Global.getInt(cr,
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1);
            out.put("sinaisRoot", sinaisRoot());
            out.put("sinaisEmulador", sinaisEmulador());
        } catch (Exception ignored) {}
        return out.toString();
    }

    /** Sinais de root conhecidos, separados por vírgula (vazio = nenhum). */
    static String sinaisRoot() {
        // Each sign is appended with a trailing ", " that is cut at the end; at most one su entry
        // appears because the loop stops at the first directory holding it. E.g. su in /sbin/ plus
        // test-keys gives "su em /sbin/, sistema test-keys".
        StringBuilder s = new StringBuilder();
        String[] bins = {"/system/bin/", "/system/xbin/", "/sbin/",
                "/system/sbin/", "/vendor/bin/", "/su/bin/",
                "/data/local/xbin/", "/data/local/bin/"};
        for (String dir : bins) {
            if (new File(dir + "su").exists()) {
                s.append("su em ").append(dir).append(", ");
                break;
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            s.append("sistema test-keys, ");
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            s.append("Superuser.apk, ");
        }
        if (new File("/data/adb/magisk").exists()
                || new File("/sbin/.magisk").exists()) {
            s.append("Magisk, ");
        }
        // An empty builder has length 0, so no signs yields "".
        return s.length() > 2 ? s.substring(0, s.length() - 2) : "";
    }

    /** Assinaturas de emulador conhecidas, separadas por vírgula. */
    static String sinaisEmulador() {
        StringBuilder s = new StringBuilder();
        // Joins the fields and lowercases with the root locale so matching ignores case and the
        // device language; each signature found is listed once, in array order.
        String m = (Build.HARDWARE + " " + Build.PRODUCT + " "
                + Build.FINGERPRINT + " " + Build.MODEL).toLowerCase(Locale.ROOT);
        for (String sinal : new String[]{"goldfish", "ranchu", "sdk_gphone",
                "emulator", "vbox86", "genymotion", "generic_x86"}) {
            if (m.contains(sinal)) s.append(sinal).append(", ");
        }
        return s.length() > 2 ? s.substring(0, s.length() - 2) : "";
    }

    /** Relança o próprio app. */
    @JavascriptInterface public void reiniciarApp() {
        PlayerActivity a = activity.get();
        if (a != null) a.reiniciarApp();
    }

    @JavascriptInterface public void requestUpdate(String pedido) {
        // Goes to the AppUpdater singleton through the application context, so it works without
        // the activity.
        AppUpdater.get(context).requestRemote(pedido);
    }

    @JavascriptInterface public String updateState() {
        return AppUpdater.get(context).remoteState();
    }

    // ── Comandos vindos do painel ────────────────────────────────────────────

    /** Define a rotação da tela. */
    @JavascriptInterface public void controlRotation(int graus) {
        PlayerActivity a = activity.get();
        if (a != null) a.controlRotation(graus);
    }

    /** Rotação atual (0 sem activity). */
    @JavascriptInterface public int controlAngle() {
        PlayerActivity a = activity.get();
        return a == null ? 0 : a.controlAngle();
    }

    /** Descanso agendado ligado/desligado. */
    @JavascriptInterface public void scheduledSleep(boolean on) {
        PlayerActivity a = activity.get();
        if (a != null) a.scheduledSleep(on);
    }

    // ── Técnico / atualização remota ─────────────────────────────────────────

    @JavascriptInterface public void updateResponse(String chave, String bloco,
                                                    boolean ultimo, String erro) {
        AppUpdater.get(context).transferResponse(chave, bloco, ultimo, erro);
    }

    @JavascriptInterface public void setupAction(String acao) {
        PlayerActivity a = activity.get();
        // matches needs the whole string to equal one of the names, so "wifi2", "" or null are
        // ignored.
        if (a != null && acao != null
                && acao.matches("wifi|tentar|fechar|permitir|localizacao|refazer")) {
            a.setupAction(acao);
        }
    }

    // ── Chave e atestado do aparelho ─────────────────────────────────────────

    /** Chave pública deste aparelho. */
    @JavascriptInterface public String chavePublica() {
        return ChaveAparelho.publica();
    }

    /** Assina o texto recebido com a chave do aparelho. */
    @JavascriptInterface public String assinar(String texto) {
        return ChaveAparelho.assinar(texto);
    }

    /** Atestado desta instalação. */
    @JavascriptInterface public String atestado() {
        return ChaveAparelho.atestado();
    }

    /** Grava o id (UUID) recebido como id do aparelho, em minúsculas. */
    @JavascriptInterface public void adoptDeviceId(String id) {
        // Only the 8-4-4-4-12 hex form is accepted, in any case; anything else is dropped with no
        // error to the caller.
        if (id != null && id.matches(
                "(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            // Lowercasing makes "ABCDEF01-…" and "abcdef01-…" store the same value; apply writes
            // in the background.
            prefs.edit().putString("sqlDeviceId", id.toLowerCase(Locale.ROOT)).apply();
        }
    }
}
