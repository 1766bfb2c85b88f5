/*
 * Opening at boot, reopening after a crash and the kiosk as device owner, as Android starts them.
 */
package br.com.pelvirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class InicializacaoTest extends PlayerTeste {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Saved when the test is built and put back after each test, because the crash test replaces
     * the process-wide handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After public void devolverHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Boot starts PlayerActivity and schedules two alarms. After abreAoLigar(app, false), the
     * screen-on broadcast and a second boot start nothing, and the alarm count stays at two.
     */
    @Test public void aoLigarAbreOPlayerEArmaOsReforcosSoSeLigado() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, alarmes.getScheduledAlarms().size());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Inicializacao.abreAoLigar(app, false);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, alarmes.getScheduledAlarms().size());
    }

    @Test public void falhasReabremNoMaximoTresVezesEmDezMinutos() {
        // Set to a no-op before the player opens, so the handler read back after abrir is the one
        // the player installs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        abrir();
        Thread.UncaughtExceptionHandler reabrir = Thread.getDefaultUncaughtExceptionHandler();
        int reaberturas = 0;
        for (int i = 0; i < 4; i++) {
            reabrir.uncaughtException(Thread.currentThread(), new IllegalStateException());
            // getNextScheduledAlarm also removes the alarm it returns, so each crash is counted by
            // whether it scheduled a new one. Four crashes give three reopenings.
            if (alarmes.getNextScheduledAlarm() != null) reaberturas++;
        }
        assertEquals(3, reaberturas);
        // Moving the start of the window back 600,001 ms, just over ten minutes, makes the next
        // crash start a new count of one and reopen again.
        Inicializacao.prefs(app).edit().putLong("falhasDesde", System.currentTimeMillis() - 600_001L).commit();
        reabrir.uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertEquals(1, Inicializacao.prefs(app).getInt("falhas", 0));
        assertTrue(alarmes.getNextScheduledAlarm() != null);
    }

    /**
     * As device owner the player locks the task and is the home screen. The back-key menu item and
     * its confirmation dialog turn both off. The main looper is idled after each click so the
     * posted work runs.
     */
    @Test public void comoDonoDoAparelhoTravaATelaEOMenuDesfaz() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(Inicializacao.admin(app));
        abrir();
        ActivityManager atividades = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, atividades.getLockTaskModeState());
        assertTrue(Inicializacao.ehTelaInicial(player));
        player.onBackPressed();
        botao("Desligar o modo quiosque").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, atividades.getLockTaskModeState());
        assertFalse(Inicializacao.ehTelaInicial(player));
    }
}
