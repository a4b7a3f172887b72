/*
 * Checks, under Robolectric, that the kiosk helpers refuse each step until the app's AdminReceiver
 * is the device owner, and succeed once it is. The receiver's manifest entry is checked first,
 * because every device-policy step relies on it. State moves through the shadow
 * DevicePolicyManager in three stages: no admin, then active admin only, then device owner. The
 * test expects the home activity, lock-task packages and lock-task mode to work only in the last
 * stage. Prepare runs before Enable, and the allowed package list is read between the two calls.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import com.galneno.controls.receivers.AdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** L22 Kiosk: device-admin receiver, home activity, lock-task mode. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    @Test
    public void adminHomeAndLockTask() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = Application.context;
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission);
        assertTrue(receiver.metaData.containsKey(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ShadowDevicePolicyManager shadow = shadowOf(dpm);

        // neither admin nor owner: every step refuses
        assertFalse(Kiosk.SetHomeActivity(Activity.class));
        assertFalse(Kiosk.PrepareKioskMode(activity));
        assertFalse(Kiosk.EnableKioskMode(activity));
        // Becoming an active admin is not enough: the prepare step is still expected to refuse
        // until the same component is also the device owner.
        shadow.setActiveAdmin(admin);
        assertFalse(Kiosk.PrepareKioskMode(activity));

        shadow.setDeviceOwner(admin);
        // Before any home activity is set, the getter is expected to return the literal text
        // "none".
        assertEquals("none", Kiosk.GetHomeActivity());
        assertTrue(Kiosk.SetHomeActivity(Activity.class));
        List<ComponentName> homes = new ArrayList<>();
        // The shadow package manager fills homes with this package's persistent preferred
        // activities, so the first entry must be the activity that was just set.
        shadowOf(context.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), homes, context.getPackageName());
        assertEquals(new ComponentName(context, Activity.class), homes.get(0));
        assertTrue(Kiosk.PrepareKioskMode(activity));
        // Prepare is expected to put exactly one package on this admin's lock-task list: the app's
        // own package.
        assertArrayEquals(new String[]{context.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertTrue(Kiosk.EnableKioskMode(activity));
        assertTrue(shadowOf(activity).isLockTask());
        assertTrue(Kiosk.DisableKioskMode(activity));
        assertFalse(shadowOf(activity).isLockTask());
    }
}
