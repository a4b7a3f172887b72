package com.galneno.controls.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component that Kiosk names when it asks DevicePolicyManager for lock task and
 * preferred activity rights. It needs no behaviour of its own, only to be declared in the
 * manifest with the BIND_DEVICE_ADMIN permission.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
