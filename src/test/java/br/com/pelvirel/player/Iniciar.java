/*
 * The player's start on this machine: Robolectric plays Android, launches PlayerActivity as the
 * launcher would, with the device keystore stand-in in place, lets it run for a few seconds and
 * prints what the screen shows. Run by the README's start command; `mvn test` leaves it out.
 */
package br.com.pelvirel.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test public void iniciar() throws Exception {
        // Registered before the activity is built, so it is already in place when the player
        // starts.
        AndroidKeyStoreStub.registrar();
        Activity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // 25 rounds of running the main looper's queue and sleeping 200 ms give background work
        // about five seconds to post its results.
        for (int i = 0; i < 25; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(200); }
        WebView web = achar(player.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("Página: " + url);
        // Robolectric's WebView only records the URL, so the HTML is obtained by asking the page's
        // WebViewClient to intercept a GET for it.
        WebResourceResponse pagina = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, pedido(url));
        String html = ler(pagina.getData());
        // Drops the head, scripts, styles and tags, then collapses whitespace, so only the visible
        // text is printed.
        System.out.println("Na tela: " + html.substring(html.indexOf("<body")).replaceAll("(?s)<script.*?</script>|<style.*?</style>|<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim());
        textos(player.getWindow().getDecorView());
        // A dialog has its own window, so its texts are printed separately.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("Diálogo:");
            textos(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
    }

    /**
     * Searches the view tree depth-first, starting with the view itself, and returns the first
     * view of the given type. It returns null when none matches.
     */
    static <T extends View> T achar(View view, Class<T> tipo) {
        if (tipo.isInstance(view)) return tipo.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T achado = achar(((ViewGroup) view).getChildAt(i), tipo);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /**
     * Prints the non-empty texts of visible views. A hidden group is not entered, so its whole
     * subtree is skipped.
     */
    private static void textos(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textos(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The least a WebViewClient needs: a main-frame GET with no redirect, gesture or headers.
     */
    static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole stream and decodes it as UTF-8.
     */
    static String ler(InputStream in) throws Exception {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        in.transferTo(saida);
        return saida.toString("UTF-8");
    }
}
