/*
 * Wraps Android's device-policy and lock-task APIs so that one app can run as a kiosk.
 * SetHomeActivity and PrepareKioskMode only act when the app is an active device admin through
 * AdminReceiver and is also the device owner. PrepareKioskMode adds this package to the lock-task
 * allowlist, which lets EnableKioskMode pin the activity; DisableKioskMode releases it. On API
 * levels below 21, or on any exception, these methods return false, and exceptions are reported
 * through ErrorHandler instead of being thrown.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.galneno.controls.receivers.AdminReceiver;

public class Kiosk {
  private static final String TAG = "KIOSK";
  /**
   * Becomes true once PrepareKioskMode has allowlisted the package; nothing in this class sets it
   * back to false.
   */
  private static boolean kiosk_mode_prepared = false;

  /**
   * Asks the package manager which activity answers a MAIN/HOME intent and returns it in short
   * "package/class" form, or "none" if nothing resolves or the lookup throws.
   */
  public static String GetHomeActivity() {
    try {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      ComponentName cn = intent.resolveActivity(Application.context.getPackageManager());
      if (cn != null)
        return cn.flattenToShortString();
    }
    catch(Exception e) {
      ErrorHandler.PrintError(e);
    }
    return "none";
  }

  /**
   * Failures here show a short toast to the user, while PrepareKioskMode only writes them to the
   * log.
   */
  public static boolean SetHomeActivity(Class activity_class) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Log.e(TAG, "Set home activity available on API 21+");
      return false;
    }
	  try {
	    ComponentName deviceAdmin = new ComponentName(Application.context, AdminReceiver.class);
	    DevicePolicyManager dpm = (DevicePolicyManager)Application.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      if (dpm == null) return false;

		  // The device-owner-only policy call below would throw without these checks, so they turn
		  // that failure into a plain false result.
		  if (!dpm.isAdminActive(deviceAdmin)) {
			  Toasts.Show("This app is not a device admin!", Toast.LENGTH_SHORT);
        return false;
      }
	
		  if (!dpm.isDeviceOwnerApp(Application.context.getPackageName())) {
			  Toasts.Show("This app is not the device owner!", Toast.LENGTH_SHORT);
        return false;
      }
	
	    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    intentFilter.addCategory(Intent.CATEGORY_HOME);
	    ComponentName activity = new ComponentName(Application.context, activity_class);
	    // Fixes activity_class as the persistent default handler for MAIN+DEFAULT+HOME intents, so
	    // pressing Home opens it instead of offering a launcher choice.
	    dpm.addPersistentPreferredActivity(deviceAdmin, intentFilter, activity);
      return true;
    }
    catch (Exception e) {
      ErrorHandler.PrintError(e);
      return false;
    }
  }

  /**
   * Must succeed before EnableKioskMode, because isLockTaskPermitted only becomes true after this
   * allowlisting.
   */
  public static boolean PrepareKioskMode(Activity activity) {
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Log.e(TAG, "Kiosk Mode available on API 21+");
      return false;
    }
    try {
      ComponentName deviceAdmin = new ComponentName(activity, AdminReceiver.class);
      DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
      if (dpm == null) return false;

  		if (!dpm.isAdminActive(deviceAdmin)) {
  			Log.e(TAG, "This app is not a device admin!");
        return false;
      }
	
  		if (dpm.isDeviceOwnerApp(activity.getPackageName())) {
  			// Replaces the whole lock-task allowlist with just this package, which lets it enter
  			// lock task mode without the user confirming screen pinning.
  			dpm.setLockTaskPackages(deviceAdmin, new String[]{activity.getPackageName()});
        kiosk_mode_prepared = true;
        return true;
      }
      else {
        Log.e(TAG, "This app is not the device owner!");
        return false;
      }
    }
    catch (Exception e) {
      ErrorHandler.PrintError(e);
      return false;
    }
  }

  public static boolean EnableKioskMode(Activity activity) {
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Log.e(TAG, "Kiosk Mode available on API 21+");
      return false;
    }
    try {
      DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
      if (dpm == null) return false;
  
  		// Starts lock task only for an allowlisted package; otherwise it logs the refusal and
  		// returns false without touching the screen.
  		if (dpm.isLockTaskPermitted(activity.getPackageName())) {
  	        activity.startLockTask(); // now lock
          return true;
      }
      else {
        Log.e(TAG, "Kiosk Mode not permitted");
        return false;
      }
    }
    catch (Exception e) {
      ErrorHandler.PrintError(e);
      return false;
    }
  }

  public static boolean DisableKioskMode(Activity activity) {
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Log.e(TAG, "Kiosk Mode available on API 21+");
      return false;
    }
    try {
      // Ends lock task for this activity's task; any exception the platform throws is caught below
      // and turned into false.
      activity.stopLockTask();
      return true;
    }
    catch (Exception e) {
      ErrorHandler.PrintError(e);
      return false;
    }
  }

  public static void DisableScreenPinningMessages() {
    Root.DisableScreenPinningMessages();
  }
}
