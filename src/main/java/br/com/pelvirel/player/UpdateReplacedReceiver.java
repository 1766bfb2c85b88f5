/*
 * After the app's own package is replaced, this clears the install-in-progress keys in both
 * updater preference stores. If either store had returnToPlayer set, it relaunches PlayerActivity.
 */
package br.com.pelvirel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class UpdateReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        String[] names = {"updater-v1", "updater-homologacao-v1"};
        boolean resumed = false;
        // Each store is checked and cleared on its own, so one flagged store is enough to resume.
        for (String name : names) {
            SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            if (preferences.getBoolean("returnToPlayer", false)) {
                // apply() writes asynchronously. The phase text stays behind as the only status
                // message once session, nonce and error keys are gone.
                preferences.edit().remove("returnToPlayer").remove("directInstallStarted")
                        .remove("session").remove("pending").remove("nonce")
                        .remove("error").remove("errorCode")
                        .putString("phase", "Atualização instalada. Retomando a programação.")
                        .apply();
                resumed = true;
            }
        }
        if (resumed) {
            try {
                // A failed launch is swallowed, so the receiver cannot crash; playback then simply
                // does not resume from here.
                context.startActivity(new Intent(context, PlayerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (RuntimeException ignored) { }
        }
    }
}
