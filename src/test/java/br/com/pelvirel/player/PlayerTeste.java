/*
 * Shared start of the tests: the device keystore stand-in is in place, as on a device, the updater
 * singleton starts over, and abrir() launches PlayerActivity as the launcher would.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStub;

/**
 * JUnit makes a new instance for each test, so the fields below stay null until that test's own
 * abrir() sets them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTeste {
    ActivityController<PlayerActivity> controle;
    PlayerActivity player;
    WebView web;
    /**
     * The object the page sees as PELVIRELNative, read back from the WebView's registered
     * interfaces. Tests call its methods directly, as the page's script would.
     */
    PlayerTelemetry ponte;

    /**
     * Runs before every test. The keystore provider is registered again, and AppUpdater's static
     * instance is set to null by reflection so no updater made in an earlier test is reused.
     * Renaming that field makes every test here fail at setup.
     */
    @Before public void aparelho() throws Exception {
        AndroidKeyStoreStub.registrar();
        Field instancia = AppUpdater.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    void abrir() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // window and WebView exist when the decor view is searched.
        controle = Robolectric.buildActivity(PlayerActivity.class).setup();
        player = controle.get();
        web = Iniciar.achar(player.getWindow().getDecorView(), WebView.class);
        ponte = (PlayerTelemetry) shadowOf(web).getJavascriptInterface("PELVIRELNative");
    }

    /** The button of the open dialog whose text holds the given words. */
    static Button botao(String texto) {
        return botao(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texto);
    }

    /**
     * Depth-first search that returns the first Button whose text contains the words, or null if
     * none does. A partial match is enough, so short words can hit an earlier button whose longer
     * text also holds them.
     */
    private static Button botao(View view, String texto) {
        if (view instanceof Button && ((Button) view).getText().toString().contains(texto)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button achado = botao(((ViewGroup) view).getChildAt(i), texto);
            if (achado != null) return achado;
        }
        return null;
    }

    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Checks every 50 ms and runs the main looper's pending tasks each time, so work posted
        // back from other threads gets done. After 20 seconds the assert fails with "tempo
        // esgotado". The last idle runs whatever the final change posted.
        for (long fim = System.currentTimeMillis() + 20_000; !condicao.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < fim);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
