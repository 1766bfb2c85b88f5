/*
 * Reacts to device boot broadcasts by waking the screen for 15 seconds, opening the player and
 * scheduling backup launch alarms, unless the saved boot preference is off.
 */
package br.com.pelvirel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context contexto, Intent intencao) {
    String acao = intencao == null ? null : intencao.getAction();
    // Any other action, or a missing intent, ends here without side effects.
    if (acao == null
        || !("android.intent.action.BOOT_COMPLETED".equals(acao)
            || "android.intent.action.QUICKBOOT_POWERON".equals(acao)
            || "com.htc.intent.action.QUICKBOOT_POWERON".equals(acao))) return;
    if (!Inicializacao.abreAoLigar(contexto)) return;
    Inicializacao.acordarTela(contexto, 15000);
    Inicializacao.abrirPlayer(contexto);
    Inicializacao.reforcarAberturaAoLigar(contexto);
  }
}
