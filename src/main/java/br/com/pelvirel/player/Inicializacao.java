/*
 * Controls how the player starts and stays on screen. A shared preference decides whether it opens
 * at boot, launch intents reuse a single PlayerActivity task, alarms and a crash handler reopen
 * it, and window flags keep it visible over the lock screen. Kiosk operations go through
 * DevicePolicyManager and take effect only when the app is device owner; entrarQuiosque and
 * sairQuiosque apply and undo the same policies. Most system calls swallow RuntimeException, so a
 * missing service or permission leaves the current state as it was.
 */
package br.com.pelvirel.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;

/** Configurações de abertura automática e permissões operacionais do player. */
final class Inicializacao {
  private static final String PREFS = "inicializacao-v1";

  private Inicializacao() {}

  static SharedPreferences prefs(Context contexto) {
    return contexto.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean abreAoLigar(Context contexto) {
    // Defaults to true, so a fresh install opens at boot until the preference is set to false.
    return prefs(contexto).getBoolean("abreAoLigar", true);
  }

  static void abreAoLigar(Context contexto, boolean ligado) {
    prefs(contexto).edit().putBoolean("abreAoLigar", ligado).apply();
  }

  static Intent intentPlayer(Context contexto) {
    // NEW_TASK allows starting from non-activity contexts such as the boot receiver and alarms;
    // CLEAR_TOP with SINGLE_TOP brings an existing player forward instead of stacking a second
    // copy.
    return new Intent(contexto, PlayerActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_CLEAR_TOP
      | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  static void abrirPlayer(Context contexto) {
    try { contexto.startActivity(intentPlayer(contexto)); }
    catch (RuntimeException ignorado) {}
  }

  static boolean podeSobrepor(Context contexto) {
    return Settings.canDrawOverlays(contexto);
  }

  static boolean precisaSobrepor(Context contexto) {
    // Overlay permission is asked for only on API 29 and later, with boot opening on, and when the
    // app is not device owner.
    return Build.VERSION.SDK_INT >= 29 && abreAoLigar(contexto)
      && !podeSobrepor(contexto) && !donoDoAparelho(contexto);
  }

  static void pedirSobrepor(Activity atividade) {
    try {
      atividade.startActivity(new Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + atividade.getPackageName())));
    } catch (RuntimeException ignorado) {
      // Falls back to the app details screen when the overlay settings screen cannot be opened; if
      // neither exists, nothing happens.
      try {
        atividade.startActivity(new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + atividade.getPackageName())));
      } catch (RuntimeException nadaDisponivel) {}
    }
  }

  static void reforcarAberturaAoLigar(Context contexto) {
    try {
      AlarmManager alarmes = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
      // Two extra launches at 20 and 60 seconds, each with its own request code (7100, 7101), so
      // the second PendingIntent does not overwrite the first.
      long[] atrasos = new long[] {20_000L, 60_000L};
      for (int indice = 0; indice < atrasos.length; indice++) {
        PendingIntent pendente = PendingIntent.getActivity(contexto, 7100 + indice,
          intentPlayer(contexto),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmes.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + atrasos[indice], pendente);
      }
    } catch (RuntimeException ignorado) {}
  }

  static boolean ehTelaInicial(Context contexto) {
    try {
      // Only the explicit ENABLED state counts, so a component left in its default state reports
      // false.
      return contexto.getPackageManager().getComponentEnabledSetting(
        telaInicial(contexto)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    } catch (RuntimeException ignorado) {
      return false;
    }
  }

  static void usarComoTelaInicial(Context contexto, boolean ligado) {
    try {
      contexto.getPackageManager().setComponentEnabledSetting(telaInicial(contexto),
        ligado ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
          : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
    } catch (RuntimeException ignorado) {}
  }

  static void acordarTela(Context contexto, long tempoMs) {
    try {
      PowerManager energia = (PowerManager) contexto.getSystemService(Context.POWER_SERVICE);
      PowerManager.WakeLock acordar = energia.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
        | PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.ON_AFTER_RELEASE,
        "pelvirel:inicio");
      // The timed acquire releases the lock by itself after tempoMs, and ON_AFTER_RELEASE keeps
      // the screen lit a little longer afterwards.
      acordar.acquire(tempoMs);
    } catch (RuntimeException ignorado) {}
  }

  static void prepararJanela(Activity atividade) {
    atividade.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // API 27 and later use the Activity methods; older versions need the equivalent window flags,
    // including keyguard dismissal.
    if (Build.VERSION.SDK_INT >= 27) {
      atividade.setTurnScreenOn(true);
      atividade.setShowWhenLocked(true);
      return;
    }
    atividade.getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
  }

  static ComponentName admin(Context c) {
    return new ComponentName(c, QuiosqueAdmin.class);
  }

  static ComponentName telaInicial(Context c) {
    // The name is built from PlayerActivity's package plus TelaInicial rather than from a class
    // reference, so it must match the component declared for the app.
    return new ComponentName(
      c.getPackageName(), PlayerActivity.class.getPackage().getName() + ".TelaInicial");
  }

  static DevicePolicyManager dpm(Context c) {
    return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  /** Quiosque completo só existe quando este app é o dono do aparelho. */
  static boolean donoDoAparelho(Context c) {
    try {
      return dpm(c).isDeviceOwnerApp(c.getPackageName());
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Trava o app em modo quiosque e o fixa como tela inicial persistente. */
  static void entrarQuiosque(Activity a) {
    if (!donoDoAparelho(a)) return;
    DevicePolicyManager p = dpm(a);
    ComponentName admin = admin(a);
    try {
      // The package has to be allowlisted before the startLockTask below, otherwise
      // isLockTaskPermitted stays false and the task is not locked.
      p.setLockTaskPackages(admin, new String[] { a.getPackageName() });
      p.setKeyguardDisabled(admin, true);
      p.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "7");
      a.getPackageManager().setComponentEnabledSetting(
        telaInicial(a), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
      IntentFilter inicio = new IntentFilter(Intent.ACTION_MAIN);
      inicio.addCategory(Intent.CATEGORY_HOME);
      inicio.addCategory(Intent.CATEGORY_DEFAULT);
      // Makes TelaInicial the persistent HOME handler for MAIN with the HOME and DEFAULT
      // categories, so the system returns to the player instead of asking for a launcher.
      p.addPersistentPreferredActivity(admin, inicio, telaInicial(a));
      if (p.isLockTaskPermitted(a.getPackageName()) && !emQuiosque(a)) a.startLockTask();
    } catch (RuntimeException ignorado) {}
  }

  static boolean emQuiosque(Context c) {
    return ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
      .getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
  }

  /** Saída administrativa desfaz a tela inicial, o quiosque e o posto de dono do aparelho. */
  static void sairQuiosque(Activity a) {
    try {
      // Lock task is stopped before the device-owner check, so the current task is released even
      // without owner rights.
      if (emQuiosque(a)) a.stopLockTask();
    } catch (RuntimeException ignorado) {}
    if (!donoDoAparelho(a)) return;
    DevicePolicyManager p = dpm(a);
    ComponentName admin = admin(a);
    try {
      p.clearPackagePersistentPreferredActivities(admin, a.getPackageName());
      p.setKeyguardDisabled(admin, false);
      p.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0");
      p.setLockTaskPackages(admin, new String[0]);
      a.getPackageManager().setComponentEnabledSetting(
        telaInicial(a), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
      // Device ownership is given up last, because every DevicePolicyManager call above needs it.
      p.clearDeviceOwnerApp(a.getPackageName());
    } catch (RuntimeException ignorado) {}
  }

  static void reabrirAposFalha(Context contexto) {
    Context aplicacao = contexto.getApplicationContext();
    Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
    // Skipping an existing Reabrir stops repeated calls from wrapping the handler chain more than
    // once.
    if (anterior instanceof Reabrir) return;
    Thread.setDefaultUncaughtExceptionHandler(new Reabrir(aplicacao, anterior));
  }

  private static final class Reabrir implements Thread.UncaughtExceptionHandler {
    final Context c;
    final Thread.UncaughtExceptionHandler anterior;

    Reabrir(Context c, Thread.UncaughtExceptionHandler anterior) {
      this.c = c;
      this.anterior = anterior;
    }

    @Override public void uncaughtException(Thread thread, Throwable throwable) {
      try {
        if (abreAoLigar(c)) {
          SharedPreferences p = prefs(c);
          long agora = System.currentTimeMillis();
          long inicio = p.getLong("falhasDesde", 0L);
          int quantas = p.getInt("falhas", 0);
          // Failures are counted in ten-minute windows, and the count restarts once the window
          // start is older than 600000 ms. With failures at 1, 2 and 3 minutes into a window,
          // three restarts are scheduled, and a fourth failure before minute 10 schedules nothing.
          if (agora - inicio > 600_000L) {
            inicio = agora;
            quantas = 0;
          }
          if (quantas < 3) {
            // commit rather than apply, because the process is about to end and an asynchronous
            // write could be lost.
            p.edit()
              .putLong("falhasDesde", inicio)
              .putInt("falhas", quantas + 1)
              .putString("ultimaFalha", throwable.getClass().getSimpleName())
              .commit();
            // A single restart alarm 3 seconds ahead; FLAG_CANCEL_CURRENT replaces any earlier one
            // with request code 7001.
            PendingIntent pendente = PendingIntent.getActivity(
              c, 7001, intentPlayer(c),
              PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(
              AlarmManager.ELAPSED_REALTIME_WAKEUP,
              SystemClock.elapsedRealtime() + 3_000L, pendente);
          }
        }
      } catch (Throwable registroImpossivel) {
        // Não transformar o relatório da falha em uma segunda falha.
      }
      // The previous handler still runs, so normal crash handling happens; with none, the process
      // exits with status 2.
      if (anterior != null) anterior.uncaughtException(thread, throwable);
      else System.exit(2);
    }
  }
}
