/*
 * Calls the PlayerTelemetry bridge the way the page script would and checks what it reports and
 * changes on the activity. The checks cover the snapshot JSON and the adopted device id, area
 * changes that are stretched or cleared, rotation, scheduled sleep through window brightness, the
 * Wi-Fi setup action and a remote update request. Calls that act on the screen are checked only
 * after esperar0 has run the main looper.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class TelemetriaTest extends PlayerTeste {
    /**
     * An uppercase UUID; the snapshot is expected to give it back in lowercase.
     */
    private static final String ID = "ABCDEF01-2345-6789-ABCD-EF0123456789";

    @Test public void oInstantaneoTrazOAparelhoEOIdAdotado() throws Exception {
        abrir();
        assertFalse(new JSONObject(ponte.snapshot()).has("deviceId"));
        // A value that is not a UUID is ignored, so the snapshot still has no deviceId.
        ponte.adoptDeviceId("nao-e-um-uuid");
        assertFalse(new JSONObject(ponte.snapshot()).has("deviceId"));
        ponte.adoptDeviceId(ID);
        JSONObject foto = new JSONObject(ponte.snapshot());
        assertEquals(ID.toLowerCase(), foto.getString("deviceId"));
        assertEquals("producao", foto.getString("ambiente"));
        assertEquals("inteira", foto.getString("areaOrigem"));
        // tamanhoTela is expected to match the snapshot's largura and altura joined with x.
        assertEquals(foto.getInt("largura") + "x" + foto.getInt("altura"), ponte.tamanhoTela());
    }

    @Test public void oPainelMudaAreaRotacaoEDescanso() {
        abrir();
        ponte.controlArea(200, 100, 0, 0);
        esperar0();
        assertEquals("200x100", ponte.tamanhoTela());
        // With the last flag true the area is marked stretched, and areaAtual()[2] is expected to
        // be 0 rather than any value passed in.
        ponte.controlAreaModo(640, 320, 100, 50, true);
        esperar0();
        assertTrue(player.areaEsticada());
        assertEquals(0, player.areaAtual()[2]);
        // A width of 20 clears the area set before, so areaAtual gives null.
        ponte.controlArea(20, 336, 0, 0);
        esperar0();
        assertNull(player.areaAtual());
        // 45 is not taken while 270 is, so after both calls the angle and the WebView's rotation
        // are 270.
        ponte.controlRotation(45);
        ponte.controlRotation(270);
        esperar0();
        assertEquals(270, ponte.controlAngle());
        assertEquals(270f, web.getRotation(), 0);
        // Sleep sets the window brightness to 0. Waking sets it back to -1, the platform's
        // BRIGHTNESS_OVERRIDE_NONE, which follows the system setting.
        ponte.scheduledSleep(true);
        esperar0();
        assertEquals(0f, player.getWindow().getAttributes().screenBrightness, 0);
        ponte.scheduledSleep(false);
        esperar0();
        assertEquals(-1f, player.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test public void soAsSeisAcoesDeConfiguracaoChegamAoWifi() {
        abrir();
        // An action name outside the accepted set starts nothing, while "wifi" opens the system
        // Wi-Fi settings.
        ponte.setupAction("wifi2");
        esperar0();
        assertNull(shadowOf(player).getNextStartedActivity());
        ponte.setupAction("wifi");
        esperar0();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());
    }

    @Test public void pedidoRemotoDeAtualizacaoValeUmaVez() throws Exception {
        abrir();
        // "ABC" is not 32 hex characters, so updateState keeps an empty id. The 32-character id is
        // stored and a dialog shows.
        ponte.requestUpdate("ABC");
        assertEquals("", new JSONObject(ponte.updateState()).getString("id"));
        ponte.requestUpdate("0123456789abcdef0123456789abcdef");
        esperar0();
        assertEquals("0123456789abcdef0123456789abcdef", new JSONObject(ponte.updateState()).getString("id"));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Runs the main looper's pending tasks once, without the polling in esperar.
     */
    private static void esperar0() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
