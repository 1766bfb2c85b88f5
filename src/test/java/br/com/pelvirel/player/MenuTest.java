/*
 * Drives the player's options dialog the way a user would and checks what each choice leaves
 * behind: values in the "player" and "environment-v1" preferences, the WebView's last loaded URL,
 * a toast, or the activity finishing. Most steps reopen the dialog with the back key through
 * escolher and click a button found by the words on it. Where a confirmation dialog follows,
 * confirmar presses its positive button and runs the main looper. The preferences are read from
 * the same application context the activity writes to, so the values are visible right after the
 * click.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends PlayerTeste {
    /**
     * Back is expected to open the options dialog. The button is looked for only in the newest
     * dialog, so the label must match what that dialog shows at that moment. A label that is not
     * found gives null, and the click then fails with a NullPointerException.
     */
    private void escolher(String item) {
        player.onBackPressed();
        botao(item).performClick();
    }

    private static void confirmar() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted on the main looper, so their effects are in place before
        // the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static SharedPreferences player() {
        // Mode 0 is MODE_PRIVATE. This is the file whose rotation and area keys the asserts read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("player", 0);
    }

    @Test public void oMenuGiraAImagemEMudaAAreaDoPainel() {
        abrir();
        // The menu key is expected to open the same options dialog, since the next line clicks one
        // of its buttons.
        player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        botao("Girar a imagem 90°").performClick();
        assertEquals(90, player().getInt("rotation", 0));
        escolher("Área de exibição");
        // Item 1 of the area list and then item 0 of the list it opens are expected to store a
        // width of 672 with areaEscala true. The menu label then reads "672 × 336 esticada".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(672, player().getInt("areaW", 0));
        assertTrue(player().getBoolean("areaEscala", false));
        escolher("672 × 336 esticada");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The -1 default makes a removed key fail this check, so item 0 must store areaW as 0
        // rather than delete it.
        assertEquals(0, player().getInt("areaW", -1));
    }

    @Test public void outroTamanhoAbaixoDe32PxMostraOAviso() {
        abrir();
        escolher("Área de exibição");
        // Item 8 opens a dialog with a text field. The value 20 goes into the first EditText
        // found; it is under the 32 px floor, so the toast appears and no areaW is written.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        Iniciar.achar(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("20");
        confirmar();
        assertEquals("Largura e altura precisam ser de pelo menos 32 px.", ShadowToast.getTextOfLatestToast());
        assertFalse(player().contains("areaW"));
    }

    @Test public void areaDefinidaNoPortalSoEExplicada() {
        abrir();
        // An area of 200 by 100 at 0,0 set through the bridge is expected to turn the menu entry
        // into an explanation that has only an Entendi button.
        ponte.controlArea(200, 100, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        escolher("(definida no portal)");
        assertEquals("Entendi", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test public void opcoesDeInicioEAmbienteSeAlternam() throws Exception {
        abrir();
        // The labels show the current state, so clicking the entry that reads SIM turns boot start
        // off, and Inicializacao reads the new value back.
        escolher("Abrir sozinho ao ligar a TV: SIM");
        assertFalse(Inicializacao.abreAoLigar(player));
        escolher("Player como tela inicial: NÃO");
        confirmar();
        assertTrue(Inicializacao.ehTelaInicial(player));
        escolher("Entrar na homologação");
        confirmar();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("environment-v1", 0)
                .getBoolean("homologacao", false));
        assertEquals("https://signage.example/homologacao/preview/tela/?aparelho=1", shadowOf(web).getLastLoadedUrl());
        // Switching environment reloads the WebView with the homologacao screen URL. No shell
        // server is started here, so the wait lasts until the homologacao shell state records an
        // error, which means its sync has ended before the switch back.
        esperar(() -> player.getSharedPreferences("web-shell-homologacao-v1", 0).contains("error"));
        escolher("Voltar à produção");
        confirmar();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("environment-v1", 0)
                .getBoolean("homologacao", true));
        assertEquals("https://signage.example/preview/tela/?aparelho=1", shadowOf(web).getLastLoadedUrl());
        escolher("Sair do player");
        // Leaving is checked with isFinishing, since Robolectric does not destroy the activity on
        // its own.
        assertTrue(player.isFinishing());
    }
}
