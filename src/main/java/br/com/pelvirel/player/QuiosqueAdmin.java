/*
 * Device-admin receiver with no overrides, relying entirely on DeviceAdminReceiver defaults.
 */
package br.com.pelvirel.player;

import android.app.admin.DeviceAdminReceiver;

public final class QuiosqueAdmin extends DeviceAdminReceiver {
}
