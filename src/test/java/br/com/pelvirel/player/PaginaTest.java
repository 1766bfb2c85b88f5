/*
 * Checks how the player's WebViewClient treats pages. The first load goes to the device screen
 * URL, and that request is answered by the app with an HTML page carrying the pelvirelSetup
 * script. Only the player's own paths on the expected host and scheme stay in the WebView. The
 * tests also check which finished page is remembered for the next launch in each environment. The
 * client's callbacks are called directly, with requests built by Iniciar.pedido and bodies read by
 * Iniciar.ler, so no network is involved.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PaginaTest extends PlayerTeste {
    private static final String TELA = "https://signage.example/preview/tela/?aparelho=1";

    private static SharedPreferences player() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("player", 0);
    }

    private WebViewClient cliente() {
        return shadowOf(web).getWebViewClient();
    }

    @Test public void abreATelaDoAparelhoComAConfiguracaoNaPagina() throws Exception {
        abrir();
        assertEquals(TELA, shadowOf(web).getLastLoadedUrl());
        // No shell has been synced in this test, so the intercepted page is the built-in waiting
        // page.
        String html = Iniciar.ler(cliente().shouldInterceptRequest(web, Iniciar.pedido(TELA)).getData());
        assertTrue(html.contains("aguardando a interface do player"));
        assertTrue(html.indexOf("pelvirelSetup") < html.indexOf("</head>"));
    }

    @Test public void soOsQuatroCaminhosDoPlayerAbremOuSaoServidos() throws Exception {
        abrir();
        // false means the WebView loads the page itself. The homologacao preview path on the https
        // host is allowed, while a tela path without its trailing slash, plain http and another
        // host are all expected to be kept out.
        assertFalse(cliente().shouldOverrideUrlLoading(web, Iniciar.pedido("https://signage.example/homologacao/preview/?x=1")));
        assertTrue(cliente().shouldOverrideUrlLoading(web, Iniciar.pedido("https://signage.example/preview/tela")));
        assertTrue(cliente().shouldOverrideUrlLoading(web, Iniciar.pedido("http://signage.example/preview/")));
        assertTrue(cliente().shouldOverrideUrlLoading(web, Iniciar.pedido("https://outro.example/preview/")));
        // null leaves the server API to the WebView's own network fetch. A player file under
        // homologacao, with no shell synced, is answered by the app with the unavailable text
        // instead.
        assertNull(cliente().shouldInterceptRequest(web, Iniciar.pedido("https://signage.example/server/api.php")));
        assertEquals("Player indisponivel", Iniciar.ler(cliente().shouldInterceptRequest(web,
                Iniciar.pedido("https://signage.example/homologacao/preview/preview.css")).getData()));
    }

    @Test public void soAPaginaEmModoTvFicaParaAProximaAbertura() {
        abrir();
        // A page with aparelho=0 is not kept. A scope page is stored under url-homologacao or url,
        // depending on the environment in its path.
        cliente().onPageFinished(web, "https://signage.example/preview/?aparelho=0");
        assertFalse(player().contains("url"));
        cliente().onPageFinished(web, "https://signage.example/homologacao/preview/?scope=loja");
        assertEquals("https://signage.example/homologacao/preview/?scope=loja", player().getString("url-homologacao", ""));
        cliente().onPageFinished(web, "https://signage.example/preview/?scope=loja");
        // After a full teardown and a new launch, the production page stored last is the one
        // loaded instead of the screen URL.
        controle.pause().stop().destroy();
        abrir();
        assertEquals("https://signage.example/preview/?scope=loja", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void paginaSalvaForaDoModoTvDaLugarAoInicioDoAmbiente() {
        // commit writes synchronously, so both values are in place before abrir reads them. The
        // stored homologacao page lacks the TV-mode query, so the homologacao screen URL is
        // expected to open instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("environment-v1", 0).edit()
                .putBoolean("homologacao", true).commit();
        player().edit().putString("url-homologacao", "https://signage.example/homologacao/preview/").commit();
        abrir();
        assertEquals("https://signage.example/homologacao/preview/tela/?aparelho=1", shadowOf(web).getLastLoadedUrl());
    }
}
