/*
 * Passes every broadcast it receives straight to the shared AppUpdater's result handler.
 */
package br.com.pelvirel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUpdater.get(context).result(intent);
    }
}
