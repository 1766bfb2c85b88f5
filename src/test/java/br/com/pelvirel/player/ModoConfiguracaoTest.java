package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class ModoConfiguracaoTest extends PlayerTeste {
    @After public void fechar() {
        // controle is still null when a test failed before abrir(). The chain takes the activity
        // through pause, stop and destroy in lifecycle order.
        if (controle != null) controle.pause().stop().destroy();
    }

    private void abrirConfiguracao() throws Exception {
        // Granted before the activity starts, so both permissions are already held when setup mode
        // opens.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        abrir();
        player.onBackPressed();
        botao("Configurar o Wi-Fi").performClick();
        // Shadow WebView keeps only the last evaluated script, so this sees the newest state only;
        // a later call can hide an earlier "aguardando".
        esperar(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"fase\":\"aguardando\""));
    }

    private static String enviar(String formulario) throws Exception {
        // setDoOutput turns the request into a POST. The body is form-encoded, so "Casa+1" decodes
        // to "Casa 1", which the reply page must contain.
        HttpURLConnection celular = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        celular.setDoOutput(true);
        try (OutputStream corpo = celular.getOutputStream()) {
            corpo.write(formulario.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the reply. A 4xx or 5xx status
        // throws IOException here instead of returning the page.
        return new String(celular.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void oCelularPoeATvNaRede() throws Exception {
        abrirConfiguracao();
        assertTrue(enviar("ssid=Casa+1&senha=segredo123&codigo=ABC123").contains("Casa 1"));
        esperar(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("conectando"));
        WifiManager wifi = (WifiManager) player.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.getNetworkSuggestions().get(0).toString().contains("Casa 1"));
        // The codigo from the form is expected back unchanged from the bridge.
        assertEquals("ABC123", ponte.continuarAtivacao());
        assertTrue(ponte.snapshot().contains("Casa 1"));
    }

    @Test public void redeSemNomeERecusada() throws Exception {
        abrirConfiguracao();
        enviar("ssid=&senha=x");
        esperar(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("Informe o nome da rede"));
        // The "" default lets both a missing key and an empty value pass, so the refusal must not
        // record any reason.
        assertTrue(player.getSharedPreferences("player", 0).getString("redeConfigMotivo", "").isEmpty());
    }

    @Test public void aInternetDeVoltaFechaAConfiguracao() throws Exception {
        abrirConfiguracao();
        ConnectivityManager rede = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validada = ShadowNetworkCapabilities.newInstance();
        // Every callback the activity registered gets a loss and then capabilities with VALIDATED
        // for network id 1, as when the TV gets back online. Adding the same capability again on a
        // later pass changes nothing.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(rede).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
            shadowOf(validada).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validada);
        }
        esperar(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"aberto\":false"));
        // textos reads every text in the window, so the banner may sit in any nested view.
        esperar(() -> textos(player.getWindow().getDecorView()).contains("Tela conectada"));
    }

    /**
     * Depth-first text of a view tree. A TextView, Button and EditText included, gives only its
     * own text. A group joins its children's texts, each followed by a newline, and any other view
     * gives an empty string.
     */
    static String textos(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder todos = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                todos.append(textos(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return todos.toString();
    }
}
