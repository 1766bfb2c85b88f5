/*
 * Full-screen Activity that shows a player page in a WebView. GET https requests to HOST for the
 * page and its scripts, styles and icon are answered from a local PlayerShell, and navigation is
 * limited to four preview paths on that host. A stage FrameLayout (palco) inside the window frame
 * is sized, offset, scaled and has the WebView rotated by sizePlayer, using a remote area and
 * rotation set through public control methods or the local area saved in preferences.
 * ModoConfiguracao callbacks push setup state and connectivity into the page through
 * evaluateJavascript, and AppUpdater drives a bottom update bar. Back or Menu opens a dialog that
 * changes rotation, area, environment and startup options.
 */
package br.com.pelvirel.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lifecycle methods pause and resume the WebView, updater and configuration mode, and ask for
 * runtime and overlay permissions at most once per Activity instance.
 */
public class PlayerActivity extends Activity {
    private static final String HOST = "signage.example";
    private static final String START = "https://" + HOST + "/preview/tela/?aparelho=1";
    private SharedPreferences prefs;
    private FrameLayout frame;
    private WebView web;
    /**
     * Local rotation in degrees, loaded from the "rotation" preference and advanced in steps of 90
     * by the menu; it is used only while remoteRotation is -1.
     */
    private volatile int rotation;
    private ModoConfiguracao config;
    /**
     * Last setup state received from ModoConfiguracao, sent again on every onPageFinished so a
     * reload does not lose it.
     */
    private JSONObject estadoConfig;
    /**
     * True between onResume and onPause; gates bringing the Activity to front, reloads in
     * refreshShell and the permission prompts.
     */
    private boolean playerForeground = false;
    private AppUpdater updater;
    private PlayerShell shell;
    private LinearLayout updateBar;
    private TextView updateText;
    private Button updateButton;
    /**
     * Set by hideUpdateNotice; while true, showUpdate keeps the bar hidden even when asked to show
     * it.
     */
    private boolean updateNoticeSuppressed = false;
    private FrameLayout palco;
    private View blackout;
    private boolean scheduledSleeping = false;
    /**
     * -1 is the window's "no override" brightness, so waking restores the system brightness unless
     * a value was saved when sleep began.
     */
    private float previousBrightness = -1f;
    /**
     * Remote display area as {width, height, x, y, stretched}, or null; when set it takes priority
     * over the area saved in preferences.
     */
    private volatile int[] areaRemota = null;
    /**
     * Remote rotation in degrees; -1 means none, so controlAngle falls back to rotation.
     */
    private volatile int remoteRotation = -1;
    private AlertDialog dialogoSobrepor;
    /**
     * Once-per-opening flags: they are instance fields, so only a new or recreated Activity clears
     * them.
     */
    private boolean pediuSobreporNestaAbertura = false;
    private boolean pediuWifiNestaAbertura = false;

    /**
     * The environment flag lives in its own preferences file, separate from the "player"
     * preferences.
     */
    private boolean homolog() {
        return getSharedPreferences("environment-v1", MODE_PRIVATE).getBoolean("homologacao", false);
    }
    private String startPage() {
        return "https://" + HOST + "/" + (homolog() ? "homologacao/" : "") + "preview/tela/?aparelho=1";
    }
    /**
     * Each environment keeps its own saved page URL, so switching environments never loads the
     * other one's page.
     */
    private String urlPreference() {
        return homolog() ? "url-homologacao" : "url";
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override public void onCreate(Bundle state) {
        // Crash recovery runs first. Then the shell is created for the current environment, and
        // rotation is loaded before any view exists, so the first sizePlayer already uses it.
        super.onCreate(state);
        Inicializacao.reabrirAposFalha(this);
        shell = new PlayerShell(this, homolog());
        prefs = getSharedPreferences("player", MODE_PRIVATE);
        rotation = prefs.getInt("rotation", 0);
        Inicializacao.prepararJanela(this);
        // frame ocupa a janela inteira; palco dentro dele recebe o tamanho,
        // a posicao e a escala da area de exibicao configurada
        frame = new FrameLayout(this) {
            // The frame only has its final width and height after layout. Posting defers
            // sizePlayer until the current layout pass ends, so it can change layout params and
            // read real sizes.
            @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                post(() -> sizePlayer());
            }
        };
        frame.setBackgroundColor(Color.BLACK);
        palco = new FrameLayout(this);
        palco.setBackgroundColor(Color.BLACK);
        palco.setClipChildren(true);
        frame.addView(palco, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        palco.addView(web);
        setContentView(frame);
        // The page gets JavaScript and storage but no file or content access and no popup windows.
        // Media may autoplay without a user gesture, and http content is never mixed into the
        // https page.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The user agent keeps the WebView default and appends the app version, SDK level and
        // device model.
        s.setUserAgentString(s.getUserAgentString() + " PELVIRELPlayer/" + versionName()
                + " Android-" + Build.VERSION.SDK_INT + " " + Build.MODEL);
        // Cookies are refused both first-party and third-party for this WebView.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient());
        // The page reaches PlayerTelemetry under this name; the script built in fetchUpdate calls
        // its updateResponse method.
        web.addJavascriptInterface(new PlayerTelemetry(this), "PELVIRELNative");
        ChaveAparelho.preparar();
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation and nothing else opens it, so only pages
                // that pass allowedPage ever load.
                return !allowedPage(request.getUrl());
            }
            // Older overload, used on API levels before the WebResourceRequest variant existed.
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !allowedPage(Uri.parse(url));
            }
            // Paginas e scripts do player sao servidos pelo shell local
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri requested = request.getUrl();
                // Anything that is not a GET over https to HOST returns null, which lets the
                // WebView fetch it from the network as usual.
                if (!"GET".equals(request.getMethod()) || !HOST.equals(requested.getHost())
                        || !"https".equals(requested.getScheme())) {
                    return null;
                }
                String path = requested.getPath();
                // Both environments map to the same asset names, for example
                // "/homologacao/preview/player.js" becomes "/preview/player.js"; the environment
                // given to the PlayerShell decides the content.
                if (path.startsWith("/homologacao/")) path = path.substring("/homologacao".length());
                String asset;
                String type;
                // Both page paths serve the same index.html, whatever the query string.
                if ("/preview/".equals(path) || "/preview/tela/".equals(path)) {
                    asset = "preview/index.html";
                    type = "text/html";
                } else if (Arrays.asList("/preview/player.js", "/preview/device.js", "/preview/offline.js",
                        "/preview/bridge.js", "/preview/reports.js",
                        "/preview/layout.js", "/preview/hours.js", "/preview/controls.js",
                        "/player-controls-core.js", "/operating-hours-core.js", "/environment.js", "/business-profiles.js",
                        "/preview-core.js").contains(path)) {
                    // Asset name is the URL path without its leading slash, for example
                    // "/environment.js" becomes "environment.js".
                    asset = path.substring(1);
                    type = "application/javascript";
                } else if ("/preview/preview.css".equals(path)) {
                    asset = path.substring(1);
                    type = "text/css";
                } else if ("/imagens/ify-favicon.svg".equals(path)) {
                    asset = path.substring(1);
                    type = "image/svg+xml";
                } else return null;
                try {
                    Map<String, String> headers = new HashMap<>();
                    // no-cache makes the WebView revalidate, and nosniff stops it from guessing
                    // another type than the one set here.
                    headers.put("Cache-Control", "no-cache");
                    headers.put("X-Content-Type-Options", "nosniff");
                    InputStream body = shell.open(asset);
                    // index.html recebe a tela do aparelho antes de </head>
                    if ("preview/index.html".equals(asset)) {
                        // Only the page HTML is rewritten; scripts and styles are streamed from
                        // the shell unchanged.
                        body = comTelaDoAparelho(body);
                    }
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, body);
                } catch (IOException error) {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream("Player indisponivel".getBytes()));
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // The setup state is sent again after every load, because a reload wipes the
                // page's JavaScript state.
                if (estadoConfig != null) enviarEstado(estadoConfig);
                if (allowedPage(Uri.parse(url)) && modoTv(url)) {
                    // The URL is saved only for an allowed page in TV mode, under the key of the
                    // environment named in its own path, so the next start reopens the same
                    // screen.
                    prefs.edit().putString(url.contains("/homologacao/") ? "url-homologacao" : "url", url).apply();
                    view.evaluateJavascript("if(typeof enableTicketAudio==='function')enableTicketAudio();", null);
                }
            }
        });
        // The system bars are hidden before the first page load.
        immersive();
        // A saved URL is reused only while it still passes modoTv; otherwise the default start
        // page of the current environment loads.
        String first = prefs.getString(urlPreference(), startPage());
        web.loadUrl(modoTv(first) ? first : startPage());
        web.requestFocus();
        // The bar must exist before the updater attaches, since showUpdate returns early while
        // updateBar is null.
        mountUpdateBar();
        updater = AppUpdater.get(this);
        updater.attach(this);
        // The launching intent goes to the updater here; onNewIntent does the same for intents
        // that arrive later.
        updater.result(getIntent());
        config = new ModoConfiguracao(this, new ModoConfiguracao.Tela() {
            @Override public void estado(JSONObject state) {
                estadoConfig = state;
                enviarEstado(state);
            }
            @Override public void semInternet(boolean sem) {
                if (web != null) {
                    // The boolean is concatenated as the bare JavaScript literal true or false.
                    web.evaluateJavascript("window.pelvirelSemInternet&&window.pelvirelSemInternet(" + sem + ")", null);
                }
            }
            @Override public void tocando(ModoConfiguracao.TocandoCallback resposta) {
                if (web == null) { resposta.resposta(false); return; }
                // evaluateJavascript returns JSON text, so only a real boolean true arrives as
                // "true". A missing function, null or any string counts as false.
                web.evaluateJavascript("(window.pelvirelTocando?window.pelvirelTocando():false)",
                    v -> resposta.resposta("true".equals(v)));
            }
            @Override public void voltouAInternet() {
                // When the connection comes back the page reloads, a connected banner shows the
                // last network name, and the Activity is brought to the front if it is not there.
                if (web != null) web.reload();
                mostrarConectado(config != null ? config.ultimaRede() : "");
                trazerParaFrente();
            }
        });
    }

    private void enviarEstado(JSONObject state) {
        // JSONObject.toString gives JSON text, which is also a valid JavaScript object literal for
        // the call argument.
        if (web != null) web.evaluateJavascript("window.pelvirelSetup&&window.pelvirelSetup(" + state + ")", null);
    }

    // Insere o conteudo de apk/aparelho.html antes de </head> do HTML recebido
    // (ou no inicio, se nao houver </head>).
    private InputStream comTelaDoAparelho(InputStream base) throws IOException {
        // The whole HTML is read into memory and decoded as UTF-8. The 8 KB buffer is reused for
        // the asset read, and try-with-resources closes the shell stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        try (InputStream in = base) {
            int read;
            while ((read = in.read(bytes)) != -1) out.write(bytes, 0, read);
        }
        String html = out.toString("UTF-8");
        String screen;
        // The inserted markup comes from the APK assets, not from the shell, so it is the same in
        // both environments.
        try (InputStream asset = getAssets().open("apk/aparelho.html")) {
            ByteArrayOutputStream screenBytes = new ByteArrayOutputStream();
            int read;
            while ((read = asset.read(bytes)) != -1) screenBytes.write(bytes, 0, read);
            screen = screenBytes.toString("UTF-8");
        }
        int offset = html.indexOf("</head>");
        // Only the first "</head>" counts. For "<head><title>x</title></head><body>" the markup
        // lands just before "</head>"; a page with no "</head>" gets it prepended.
        String completed = offset < 0 ? screen + html : html.substring(0, offset) + screen + html.substring(offset);
        return new ByteArrayInputStream(completed.getBytes("UTF-8"));
    }

    public void setupAction(String action) {
        // Work is posted to the UI thread, so callers on other threads can use this method.
        runOnUiThread(() -> { if (config != null) config.acao(action); });
    }

    private boolean modoTv(String url) {
        // True only for an allowed page whose query has a "scope" parameter of any value, or
        // aparelho=1. For example "/preview/tela/?aparelho=1" passes and "/preview/?aparelho=0"
        // does not.
        if (url == null || !allowedPage(Uri.parse(url))) return false;
        Uri value = Uri.parse(url);
        return value.getQueryParameter("scope") != null
                || "1".equals(value.getQueryParameter("aparelho"));
    }

    public int controlAngle() {
        // A remote angle of 0 or more wins; -1 falls back to the local rotation.
        return remoteRotation < 0 ? rotation : remoteRotation;
    }

    // Limpa o cache da WebView e recria a activity.
    public void reiniciarApp() {
        // clearCache(true) also removes files on disk. A failure is ignored so that recreate still
        // runs, and recreate goes through onDestroy, which destroys this WebView.
        runOnUiThread(() -> {
            try { web.clearCache(true); } catch (Exception ignored) {}
            recreate();
        });
    }

    // Valores fora de -1, 0, 90, 180 e 270 sao ignorados; -1 volta a rotacao local.
    public void controlRotation(int degrees) {
        // Invalid angles are dropped before anything is posted. Inside the post, an unchanged
        // value skips the resize.
        if (degrees != -1 && degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270) return;
        runOnUiThread(() -> {
            if (remoteRotation == degrees) return;
            remoteRotation = degrees;
            sizePlayer();
        });
    }

    public void scheduledSleep(boolean sleeping) {
        runOnUiThread(() -> {
            // A repeated call returns here, so previousBrightness is never overwritten with the 0
            // set while sleeping.
            if (scheduledSleeping == sleeping) return;
            scheduledSleeping = sleeping;
            // The black view is created once, the first time it is needed, and lives inside palco
            // with the page.
            if (blackout == null) {
                blackout = new View(this);
                blackout.setBackgroundColor(Color.BLACK);
                palco.addView(blackout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            blackout.setVisibility(sleeping ? View.VISIBLE : View.GONE);
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            if (sleeping) {
                previousBrightness = attributes.screenBrightness;
                attributes.screenBrightness = 0f;
                // bringToFront puts the black view above the update bar, version label and banners
                // added to palco earlier.
                blackout.bringToFront();
            } else {
                attributes.screenBrightness = previousBrightness;
            }
            getWindow().setAttributes(attributes);
        });
    }

    // Baixa a url pela WebView em blocos de ate max bytes no total e devolve
    // cada bloco em base64 por PELVIRELNative.updateResponse.
    public void fetchUpdate(String rid, String url, int maximum) {
        // The download runs as fetch inside the page, with no cache, no credentials, and redirects
        // treated as errors. Bytes are counted per read; when the total passes maximum, the stream
        // is cancelled.
        if (web == null) return;
        // rid and url go through JSONObject.quote so they become valid JavaScript string literals.
        String js = "(async()=>{const key=" + JSONObject.quote(rid) + ",url=" + JSONObject.quote(url)
                + ",max=" + maximum + ";try{const r=await fetch(url,{cache:'no-store',credentials:'omit',redirect:'error'});"
                + "if(!r.ok)throw Error('HTTP');const reader=r.body.getReader();let count=0;"
                + "for(;;){const q=await reader.read();if(q.done)break;count+=q.value.length;"
                + "if(count>max){await reader.cancel();throw Error('size')}"
                + "for(let i=0;i<q.value.length;i+=32768){const part=q.value.subarray(i,i+32768);let raw='';"
                + "for(let j=0;j<part.length;j++)raw+=String.fromCharCode(part[j]);"
                + "PELVIRELNative.updateResponse(key,btoa(raw),false,'')}}PELVIRELNative.updateResponse(key,'',true,'')"
                + "}catch(e){PELVIRELNative.updateResponse(key,'',true,'network')}})()";
        web.evaluateJavascript(js, null);
    }

    public void showUpdate(boolean visible, String text, boolean ready) {
        if (updateBar == null) return;
        // The text and button state are updated even while the bar is hidden. The layout is then
        // resized on the next frame.
        updateBar.setVisibility(visible && !updateNoticeSuppressed ? View.VISIBLE : View.GONE);
        updateText.setText(text); updateButton.setEnabled(ready);
        frame.post(this::sizePlayer);
    }
    public void hideUpdateNotice() {
        // The notice stays hidden until allowUpdateNotice clears the flag.
        updateNoticeSuppressed = true;
        if (updateBar != null) updateBar.setVisibility(View.GONE);
    }
    public void allowUpdateNotice() { updateNoticeSuppressed = false; }

    @Override public void onRequestPermissionsResult(int requestCode, String[] perms, int[] granted) {
        super.onRequestPermissionsResult(requestCode, perms, granted);
        // The permissions that ModoConfiguracao asked for are reported to it. Then the overlay
        // prompt is tried 800 ms later, so the two requests never overlap.
        if (requestCode == 7101 && config != null) config.permissoesRespondidas();
        // espera um pouco depois da resposta antes de pedir a sobreposicao
        if (requestCode == 7101) {
            getWindow().getDecorView().postDelayed(this::talvezPedirSobrepor, 800);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only AppUpdater.INSTALL_REQUEST is forwarded to the updater, with its result code.
        if (requestCode == AppUpdater.INSTALL_REQUEST && updater != null) updater.installationReturned(resultCode);
    }

    private void mountUpdateBar() {
        // The bar and the version label are children of palco, so they move, scale and clip with
        // the display area.
        updateBar = new LinearLayout(this);
        updateBar.setOrientation(LinearLayout.HORIZONTAL);
        updateBar.setGravity(Gravity.CENTER_VERTICAL);
        updateBar.setPadding(dp(16), dp(8), dp(16), dp(8));
        updateBar.setBackgroundColor(0xEE10213D);
        updateBar.setVisibility(View.GONE);
        updateText = new TextView(this); updateText.setTextColor(Color.WHITE); updateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        updateBar.addView(updateText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        updateButton = new Button(this); updateButton.setText("Atualizar");
        // The listener reads the updater field at click time; onCreate assigns it just after this
        // method returns.
        updateButton.setOnClickListener(click -> updater.click()); updateBar.addView(updateButton);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.setMargins(dp(12), 0, dp(12), dp(12));
        palco.addView(updateBar, params);
        TextView version = new TextView(this);
        version.setText("● " + versionName()); version.setTextColor(0x40FFFFFF);
        version.setTextSize(9); version.setPadding(dp(6), 0, dp(6), dp(3));
        // The faint version label is excluded from accessibility services.
        version.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        palco.addView(version, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }
    /**
     * Falls back to "unknown" if the package info lookup throws.
     */
    private String versionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) { return "unknown"; } }
    /**
     * Rounds to whole pixels; at density 2.0, dp(16) is 32.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (updater != null) updater.result(intent); }

    private boolean allowedPage(Uri url) {
        // Paths must match exactly and the query is ignored, so "/preview/tela" without the
        // trailing slash is rejected.
        return "https".equals(url.getScheme()) && HOST.equals(url.getHost())
                && ("/preview/".equals(url.getPath()) || "/preview/tela/".equals(url.getPath())
                || "/homologacao/preview/".equals(url.getPath())
                || "/homologacao/preview/tela/".equals(url.getPath()));
    }

    private void sizePlayer() {
        // Two layouts: a stretched area sets palco to the area size and scales it up to fill the
        // frame; any other area crops palco to the area's position inside the frame.
        int frameW = frame.getWidth();
        int frameH = frame.getHeight();
        // The frame has no size before layout; onSizeChanged runs this again once it does.
        if (frameW == 0 || frameH == 0) return;
        int[] area = areaAtual();
        boolean stretched = area != null && area.length > 4 && area[4] == 1;
        // esticada: o palco tem o tamanho da area e e' escalado ate' cobrir o frame;
        // senao o palco fica recortado na posicao da area dentro do frame
        int visibleW = stretched ? area[0] : frameW, visibleH = stretched ? area[1] : frameH;
        int left = 0, top = 0;
        int artworkW, artworkH;
        if (stretched) {
            artworkW = area[0];
            artworkH = area[1];
        } else if (area != null) {
            // Position is clamped so at least 32 px of palco stay on screen. With x = 5000 on a
            // 1920 px frame, left becomes 1888 and the visible width is at most 32.
            left = Math.min(area[2], frameW - 32);
            top = Math.min(area[3], frameH - 32);
            visibleW = Math.min(area[0], frameW - left);
            visibleH = Math.min(area[1], frameH - top);
            artworkW = visibleW;
            artworkH = visibleH;
        } else {
            artworkW = visibleW;
            artworkH = visibleH;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                area == null ? LayoutParams.MATCH_PARENT : artworkW,
                area == null ? LayoutParams.MATCH_PARENT : artworkH, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = left; params.topMargin = top;
        palco.setLayoutParams(params);
        // The pivot sits at the top-left, so scaling grows from the margin origin. A stretched
        // area {672, 336, 0, 0, 1} on 1920 × 1080 scales by about 2.857 across and about 3.214
        // down.
        palco.setPivotX(0); palco.setPivotY(0);
        palco.setScaleX(stretched ? frameW / (float)artworkW : 1);
        palco.setScaleY(stretched ? frameH / (float)artworkH : 1);
        int angle = controlAngle();
        // For 90 or 270 degrees the WebView gets swapped sides, for example 336 × 672. Centered
        // and rotated, it then covers a 672 × 336 palco exactly.
        boolean quarterTurn = angle % 180 != 0;
        web.setLayoutParams(new FrameLayout.LayoutParams(
                quarterTurn ? artworkH : artworkW, quarterTurn ? artworkW : artworkH, Gravity.CENTER));
        web.setRotation(angle);
    }

    private void trazerParaFrente() {
        // Nothing happens while the Activity is already in the foreground. REORDER_TO_FRONT reuses
        // the existing instance, and a refused start is ignored.
        if (playerForeground) return;
        try {
            startActivity(new Intent(this, PlayerActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (RuntimeException ignored) {}
    }

    private void mostrarConectado(String ssid) {
        // The banner is added on top of palco. It fades in over 300 ms, starts a 500 ms fade-out
        // 6000 ms later, and then removes itself.
        runOnUiThread(() -> {
            try {
                LinearLayout panel = new LinearLayout(this);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setGravity(Gravity.CENTER);
                panel.setBackgroundColor(0xF0061328);
                TextView mark = new TextView(this);
                mark.setText("∞"); mark.setTextColor(Color.WHITE);
                mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 54);
                mark.setGravity(Gravity.CENTER);
                mark.setBackground(PlayerUi.background(0xFF0758EF, dp(26)));
                int size = dp(96);
                panel.addView(mark, new LinearLayout.LayoutParams(size, size));
                TextView title = new TextView(this);
                title.setText("✓  Tela conectada!"); title.setTextColor(0xFF86EFAC);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER);
                title.setPadding(dp(16), dp(18), dp(16), dp(6));
                panel.addView(title);
                TextView legend = new TextView(this);
                // An empty or null network name gets the generic Wi-Fi text.
                legend.setText((ssid == null || ssid.isEmpty() ? "Wi-Fi conectado" : "Wi-Fi \"" + ssid + "\" conectado")
                        + " · voltando a exibir"); legend.setTextColor(0xFFC9D5F2);
                legend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                legend.setGravity(Gravity.CENTER); legend.setPadding(dp(16), 0, dp(16), 0);
                panel.addView(legend);
                palco.addView(panel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                panel.setAlpha(0f); panel.animate().alpha(1f).setDuration(300).start();
                panel.postDelayed(() -> panel.animate().alpha(0f).setDuration(500)
                        .withEndAction(() -> palco.removeView(panel)).start(), 6000);
            } catch (RuntimeException ignored) {}
        });
    }

    // Area de exibicao: a definida no portal tem prioridade sobre a salva
    // no menu. Retorna {largura, altura, x, y, esticada}; null = tela inteira.
    int[] areaAtual() {
        // The remote array is returned as is, shared with the field, so callers must not modify
        // it.
        int[] remote = areaRemota;
        if (remote != null) return remote;
        int w = prefs.getInt("areaW", 0), h = prefs.getInt("areaH", 0);
        // A saved width or height below 32, including the zeros saved for full screen, means the
        // full screen.
        if (w < 32 || h < 32) return null;
        return new int[]{ w, h, prefs.getInt("areaX", 0), prefs.getInt("areaY", 0),
                prefs.getBoolean("areaEscala", false) ? 1 : 0 };
    }

    boolean areaEsticada() {
        int[] a = areaAtual();
        return a != null && a.length > 4 && a[4] == 1;
    }

    String origemArea() {
        // Gives "remota" when the portal set an area, "local" for a usable saved area, and
        // "inteira" otherwise.
        return areaRemota != null ? "remota" : areaAtual() != null ? "local" : "inteira";
    }

    // Tamanho em pixels da area atual, limitado ao tamanho do frame.
    int[] tamanhoEmUso() {
        int[] a = areaAtual();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The laid-out frame size is used once it exists; before that, the display metrics are
        // used.
        if (frame != null && frame.getWidth() > 0) { dm = new DisplayMetrics(); dm.widthPixels = frame.getWidth(); dm.heightPixels = frame.getHeight(); }
        if (a == null) return new int[]{dm.widthPixels, dm.heightPixels};
        // Same clamping as the cropped branch of sizePlayer. A stretched area has x and y at 0, so
        // it is only limited by the frame size.
        int x = Math.min(a[2], dm.widthPixels - 32), y = Math.min(a[3], dm.heightPixels - 32);
        return new int[]{Math.min(a[0], dm.widthPixels - x), Math.min(a[1], dm.heightPixels - y)};
    }

    // Area de exibicao definida remotamente. Largura ou altura abaixo de 32
    // volta para a tela inteira.
    public void controlArea(int w, int h, int x, int y) {
        // Remote areas set through this method are always cropped, never stretched.
        controlAreaModo(w, h, x, y, false);
    }

    void controlAreaModo(int w, int h, int x, int y, boolean escala) {
        // Widths or heights below 32 clear the remote area. Negative offsets become 0, and a
        // stretched area always sits at 0,0.
        int[] value = w < 32 || h < 32 ? null : new int[]{w, h,
                escala ? 0 : Math.max(0, x), escala ? 0 : Math.max(0, y), escala ? 1 : 0};
        runOnUiThread(() -> {
            // Arrays.equals also treats two nulls as equal, so repeating the same command does not
            // resize again.
            if (Arrays.equals(value, areaRemota)) return;
            areaRemota = value;
            sizePlayer();
        });
    }

    private void salvarAreaLocal(int w, int h, int x, int y) { salvarAreaLocal(w, h, x, y, false); }
    private void salvarAreaLocal(int w, int h, int x, int y, boolean escala) {
        // Full screen is saved as all zeros, which areaAtual turns into null. Offsets are stored
        // as 0 for a stretched area.
        prefs.edit().putInt("areaW", w).putInt("areaH", h)
                .putInt("areaX", escala ? 0 : x).putInt("areaY", escala ? 0 : y)
                .putBoolean("areaEscala", escala).apply();
        sizePlayer(); // aplicar na hora, sem precisar reiniciar o app
    }

    private void perguntarModoArea(int w, int h, int x, int y) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Como o painel mostra a imagem?")
                .setItems(new String[]{"Estica a imagem inteira (NovaStar Taurus e parecidas)",
                        "Mostra só o canto de cima à esquerda"}, (d, which) ->
                        salvarAreaLocal(w, h, x, y, which == 0))
                .setNegativeButton("Cancelar", null).show();
        PlayerUi.encaixar(dialog, this);
    }

    private String rotuloArea() {
        int[] a = areaAtual();
        // For example, the local area {672, 336, 100, 50, 0} gives "672 × 336 em 100,50". A
        // stretched area adds " esticada", and a remote one is marked as set in the portal.
        if (a == null) return "Tela inteira";
        return a[0] + " × " + a[1] + (areaEsticada() ? " esticada"
                : (a[2] > 0 || a[3] > 0 ? " em " + a[2] + "," + a[3] : ""))
                + (areaRemota != null ? " (definida no portal)" : "");
    }

    private void menuArea() {
        // While the portal defines the area, the local choice is read-only and only explained.
        if (areaRemota != null) {
            PlayerUi.encaixar(new AlertDialog.Builder(this)
                    .setTitle("Área definida no portal")
                    .setMessage("Esta tela usa " + rotuloArea() + ", definida em Comandos do aparelho no portal. "
                            + "Para mudar, altere lá.")
                    .setPositiveButton("Entendi", null).show(), this);
            return;
        }
        // Tamanhos prontos; "Outro tamanho..." no final permite digitar na mao.
        final String[] atalhos = {"Tela inteira (padrão)",
                "672 × 336", "640 × 320", "576 × 192", "512 × 256",
                "480 × 240", "384 × 192", "320 × 160", "Outro tamanho…"};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Área de exibição (painel LED)")
                .setItems(atalhos, (d, which) -> {
                    // Index 0 saves full screen directly, with no mode question.
                    if (which == 0) salvarAreaLocal(0, 0, 0, 0);
                    else if (which == atalhos.length - 1) areaPersonalizada();
                    else {
                        String[] partes = atalhos[which].split(" × ");
                        perguntarModoArea(Integer.parseInt(partes[0]), Integer.parseInt(partes[1]), 0, 0);
                    }
                }).setNegativeButton("Cancelar", null).show();
        PlayerUi.encaixar(dialog, this);
    }

    private void areaPersonalizada() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), 0);
        EditText[] fields = new EditText[4];
        String[] labels = {"Largura (px)", "Altura (px)", "Da esquerda (px)", "Do topo (px)"};
        int[] atual = areaAtual();
        for (int i = 0; i < 4; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(labels[i]);
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            // Fields are prefilled with the current width, height and offsets; with no area, only
            // the offsets start at "0".
            if (atual != null) fields[i].setText(String.valueOf(atual[i]));
            else if (i > 1) fields[i].setText("0");
            content.addView(fields[i]);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Tamanho do painel").setView(content)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Usar", (d, w) -> {
                    try {
                        int[] v = new int[4];
                        for (int i = 0; i < 4; i++) {
                            String t = fields[i].getText().toString().trim();
                            // An empty field counts as 0. Text parseInt cannot read, including
                            // values beyond int range, throws NumberFormatException and leads to
                            // the toast.
                            v[i] = t.isEmpty() ? 0 : Integer.parseInt(t);
                        }
                        // A width or height below 32 reuses the same exception path, so the user
                        // sees one message for both problems.
                        if (v[0] < 32 || v[1] < 32) throw new NumberFormatException();
                        perguntarModoArea(v[0], v[1], v[2], v[3]);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Largura e altura precisam ser de pelo menos 32 px.", Toast.LENGTH_LONG).show();
                    }
                }).show();
        PlayerUi.encaixar(dialog, this);
    }

    private void immersive() {
        // Sticky immersive mode brings the bars back only briefly on a swipe. onWindowFocusChanged
        // applies it again whenever the window regains focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void menu() {
        // The header shows version, Android release, environment and the local rotation; a remote
        // rotation is not reflected there.
        LinearLayout content = PlayerUi.panel(this, "Sua tela, suas possibilidades",
                "APK " + versionName() + " · Android " + Build.VERSION.RELEASE + " · "
                + (homolog() ? "HOMOLOGAÇÃO" : "PRODUÇÃO") + " · Rotação " + rotation + "°");
        TextView status = PlayerUi.text(this, "Conferindo o estado da tela…", 14, 0xFFFFE08A);
        content.addView(status, 3);
        // While the screen is asleep, the page is not queried and the sleep reason is shown.
        if (scheduledSleeping) {
            status.setText("● Tela preta pelo horário de funcionamento ou por comando do portal.");
        } else web.evaluateJavascript("window.pelvirelEstado?window.pelvirelEstado():''", value -> {
            try {
                // The result arrives JSON-encoded. If the page returns the string
                // {"vinculada":true}, nextValue unwraps it to that text, which is then parsed as
                // an object. An empty result fails parsing and shows the unavailable message.
                JSONObject state = new JSONObject(new JSONTokener(value).nextValue().toString());
                status.setText((state.optBoolean("vinculada") ? "● Vinculada" : "● Não vinculada")
                        + " · " + (state.optBoolean("exibindo") ? "exibindo mídia" : "nenhuma mídia na tela")
                        + (state.optBoolean("ativacao") ? " · tela de ativação aberta" : "")
                        + (state.optBoolean("semProgramacao") ? " · sem campanha para agora" : "")
                        + " · modo " + state.optString("modo")
                        + ((config != null && config.ativo()) ? " · configurando o Wi-Fi" : ""));
            } catch (Exception ignored) { status.setText("● Estado da tela indisponível (página carregando)."); }
        });
        boolean donoDoAparelho = Inicializacao.donoDoAparelho(this);
        // labels and actions are parallel lists; each label must be added together with its action
        // so the indexes stay aligned.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("▣  Vincular outra tela"); actions.add(() ->
                web.evaluateJavascript("window.openPlayerPair&&window.openPlayerPair()", null));
        labels.add("↻  Girar a imagem 90°"); actions.add(() -> {
            // Cycles 0, 90, 180, 270 and back to 0, and saves the value. A remote rotation still
            // overrides it on screen.
            rotation = (rotation + 90) % 360; prefs.edit().putInt("rotation", rotation).apply(); sizePlayer();
        });
        labels.add("▭  Área de exibição (painel LED): " + rotuloArea());
        actions.add(() -> menuArea());
        labels.add("↺  Reabrir a programação salva"); actions.add(() -> web.reload());
        labels.add("\u2314  Configurar o Wi-Fi pelo celular"); actions.add(() -> { if (config != null) config.abrir(); });
        labels.add(Inicializacao.abreAoLigar(this) ? "⏻  Abrir sozinho ao ligar a TV: SIM"
                : "⏻  Abrir sozinho ao ligar a TV: NÃO");
        actions.add(() -> Inicializacao.abreAoLigar(this, !Inicializacao.abreAoLigar(this)));
        if (Inicializacao.precisaSobrepor(this)) {
            labels.add("⚠  Permitir abrir sozinho (sobrepor a outros apps)");
            actions.add(() -> Inicializacao.pedirSobrepor(this));
        }
        if (!donoDoAparelho) {
            labels.add(Inicializacao.ehTelaInicial(this)
                    ? "⌂  Player como tela inicial: SIM" : "⌂  Player como tela inicial: NÃO");
            actions.add(this::confirmarTelaInicial);
        }
        labels.add(updater.hasUpdate() ? "↓  Atualizar o aplicativo" : "↓  Verificar atualização");
        actions.add(() -> updater.menuUpdate());
        labels.add(homolog() ? "◈  Voltar à produção" : "◈  Entrar na homologação"); actions.add(this::confirmEnvironment);
        if (donoDoAparelho) {
            labels.add("◇  Desligar o modo quiosque"); actions.add(this::confirmKioskOff);
        } else {
            labels.add("✕  Sair do player"); actions.add(this::finish);
        }
        // The array lets click listeners created before the dialog reach it later. The dialog is
        // dismissed before the action runs, so a dialog opened by the action is not covered.
        AlertDialog[] held = new AlertDialog[1];
        for (int i = 0; i < labels.size(); i++) {
            Runnable action = actions.get(i);
            Button button = PlayerUi.action(this, labels.get(i));
            content.addView(button);
            button.setOnClickListener(v -> { held[0].dismiss(); action.run(); });
        }
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setView(PlayerUi.scroll(this, content)).setNegativeButton("Continuar exibindo", null).create();
        held[0] = dialog; dialog.show(); PlayerUi.finish(dialog, this);
    }

    // Sincroniza o shell e recarrega a pagina se o player estiver em primeiro plano.
    public void refreshShell() {
        // The sync callback may come on any thread, so the reload is posted to the UI thread. It
        // is skipped while the player is not in the foreground.
        if (shell != null) shell.sync(() -> runOnUiThread(() -> {
            if (playerForeground && web != null) web.reload();
        }));
    }

    private void confirmEnvironment() {
        boolean enter = !homolog();
        PlayerUi.encaixar(new AlertDialog.Builder(this)
                .setTitle(enter ? "Entrar na homologação?" : "Voltar à produção?")
                .setMessage(enter ? "Primeiro autorize este aparelho em Sistema e versões. A programação de teste "
                        + "usa dados e cache separados. Seu vínculo, DeviceId e cache de produção continuam salvos."
                        : "O player volta à programação e ao cache de produção preservados.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", (d, w) -> {
                    // The old updater is detached first. commit writes synchronously, so homolog,
                    // urlPreference and startPage below already see the new environment.
                    updater.detach(this);
                    getSharedPreferences("environment-v1", MODE_PRIVATE).edit().putBoolean("homologacao", enter).commit();
                    web.stopLoading();
                    shell = new PlayerShell(this, enter);
                    refreshShell();
                    // Sleep and remote rotation are cleared for the new environment before its
                    // saved page loads.
                    scheduledSleep(false); remoteRotation = -1; sizePlayer();
                    updater = AppUpdater.get(this); updater.attach(this);
                    String first = prefs.getString(urlPreference(), startPage());
                    web.loadUrl(modoTv(first) ? first : startPage());
                    updater.resume();
                }).show(), this);
    }

    private void confirmarTelaInicial() {
        // Toggles the current state: the dialog offers to set the player as home screen when it is
        // not, and to undo it when it is.
        boolean set = !Inicializacao.ehTelaInicial(this);
        PlayerUi.encaixar(new AlertDialog.Builder(this)
                .setTitle(set ? "Usar o player como tela inicial?" : "Voltar à tela inicial do aparelho?")
                .setMessage(set ? "É o jeito mais garantido de o player abrir sozinho ao ligar a TV. "
                        + "Depois de confirmar, aperte Home no controle e escolha PELVIREL Player como \"Sempre\". "
                        + "Para desfazer, volte aqui."
                        : "O botão Home volta a abrir a tela inicial do aparelho. Se ela pedir, "
                        + "escolha a tela inicial de antes.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(set ? "Usar como tela inicial" : "Voltar",
                        (d, w) -> Inicializacao.usarComoTelaInicial(this, set)).show(), this);
    }

    // Uma vez por abertura: primeiro as permissoes do ModoConfiguracao; se
    // nenhuma foi pedida, segue direto para o pedido de sobreposicao.
    private void pedirPermissoesIniciais() {
        // Runs 3000 ms after onResume and gives up if the Activity has meanwhile left the
        // foreground or is finishing.
        if (isFinishing() || !playerForeground) return;
        if (!pediuWifiNestaAbertura && config != null) {
            pediuWifiNestaAbertura = true;
            // When ModoConfiguracao actually asks for permissions, the overlay prompt waits for
            // onRequestPermissionsResult.
            if (config.pedirPermissoesSeFaltar()) return;
        }
        talvezPedirSobrepor();
    }

    // Explica e pede a permissao de sobreposicao, no maximo uma vez por abertura.
    private void talvezPedirSobrepor() {
        // Skipped when the permission is not needed, was already asked in this opening, or its
        // dialog is still showing.
        if (isFinishing() || !playerForeground || !Inicializacao.precisaSobrepor(this)
                || pediuSobreporNestaAbertura
                || (dialogoSobrepor != null && dialogoSobrepor.isShowing())) return;
        // The flag is set before the dialog shows, so "Agora não" also counts as the one request
        // for this opening.
        pediuSobreporNestaAbertura = true;
        dialogoSobrepor = PlayerUi.encaixar(new AlertDialog.Builder(this)
                    .setTitle("Abrir sozinho ao ligar a TV")
                    .setMessage("Para o player abrir sozinho quando a TV ligar, o Android pede a "
                            + "permissão \"Sobrepor a outros apps\".\n\n"
                            + "Na próxima tela, ligue \"Permitir sobreposição\" para o PELVIREL Player "
                            + "e volte (botão Voltar).")
                    .setNegativeButton("Agora não", null)
                    .setPositiveButton("Permitir agora", (d, w) -> Inicializacao.pedirSobrepor(this))
                    .show(), this);
    }

    private void confirmKioskOff() {
        PlayerUi.encaixar(new AlertDialog.Builder(this)
                .setTitle("Desligar modo quiosque?")
                .setMessage("O player deixa de ser o dono do aparelho: o botão Home volta a sair do app "
                        + "e a tela inicial volta a ser a do aparelho. Para ligar de novo é preciso o comando ADB "
                        + "(dpm set-device-owner).")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Desligar", (d, w) -> Inicializacao.sairQuiosque(this)).show(), this);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Menu key always opens the player menu and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) { menu(); return true; }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Back never leaves the player; it only opens the menu.
     */
    @Override public void onBackPressed() { menu(); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
    @Override protected void onPause() {
        // The foreground flag is cleared before anything else, so callbacks that arrive later see
        // the player as hidden.
        playerForeground = false;
        super.onPause();
        if (updater != null) updater.pause();
        // logo apos configurar, a WebView continua rodando em segundo plano
        if (config != null && config.recemConfigurado()) return;
        web.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one.
        web.pauseTimers();
    }
    @Override protected void onResume() {
        super.onResume(); playerForeground = true;
        Inicializacao.entrarQuiosque(this);
        // pedidos de permissao so depois que a janela se estabilizar
        getWindow().getDecorView().postDelayed(this::pedirPermissoesIniciais, 3000);
        if (config != null) config.iniciar();
        refreshShell();
        if (web != null) {
            web.onResume(); web.resumeTimers();
            if (updater != null) updater.resume();
            // The page's poll function runs at once, if it exists, instead of waiting for its next
            // timer.
            web.evaluateJavascript("if(typeof poll==='function')poll();", null);
        }
    }

    @Override protected void onDestroy() {
        if (config != null) config.parar();
        if (updater != null) updater.detach(this);
        // The WebView is removed from its parent before destroy, and only after config and updater
        // have stopped using it.
        if (web != null) { palco.removeView(web); web.destroy(); }
        super.onDestroy();
    }
}
