/*
 * Starts other apps through intents. It checks whether a package can be launched, lists launcher
 * activities, opens YouTube videos and URLs, and shares text or an image through the system
 * chooser. Each method catches its own exceptions, prints them through ErrorHandler and returns
 * false or null instead of throwing. Sharing starts from Application.current_activity, so an
 * activity must be current when it is called.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.galneno.controls.R;

import java.io.File;
import java.util.List;

public class Intents {

    public static boolean isAppInstalled(String packagename) {
        try {
            // A package counts as installed only if it has a launchable activity, so an installed
            // app without a launcher entry reports false.
            Intent intent = Application.context.getPackageManager().getLaunchIntentForPackage(packagename);
            if (intent == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isYouTubeInstalled() {
        return isAppInstalled("com.google.android.youtube");
    }

    public static List getInstalledApps() {
        try {
            final Intent main_intent = new Intent(Intent.ACTION_MAIN, null);
            main_intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Returns ResolveInfo entries for every launcher-category activity, or null when the
            // query fails.
            return Application.context.getPackageManager().queryIntentActivities(main_intent, 0);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    public static boolean PlayVideoInYouTube(Activity fromActivity, String video_code) {
        try {
            // The code is appended to the vnd.youtube scheme unchanged; if no app handles it,
            // startActivity throws and the result is false.
            fromActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + video_code)));
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    public static boolean OpenUrl(Activity fromActivity, String url) {
        try {
            fromActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    public static boolean ShareData(String text) {
        return ShareData(text, null);
    }

    public static boolean ShareData(Bitmap bitmap) {
        return ShareData(null, bitmap);
    }

    public static boolean ShareData(int text_resource) {
        return ShareData(Strings.Get(text_resource), null);
    }

    public static boolean ShareData(int text_resource, int image_resource) {
        try {
            String text = Strings.Get(text_resource);
            Bitmap bitmap = BitmapFactory.decodeResource(Application.context.getResources(), image_resource);
            return ShareData(text, bitmap);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    public static boolean ShareData(String text, Bitmap bitmap) {
        try {
            // Nothing to share when the text is null or empty and there is no bitmap.
            if (Strings.isEmptyOrNull(text) && bitmap == null) {
                return false;
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (bitmap != null) {
                // A hashed, time-based name in the external cache gives each share its own file.
                File file_image = new File(Application.context.getExternalCacheDir() + "/" + LocalFiles.MD5Filename("share"+System.currentTimeMillis()) + ".png");
                boolean b_saved_file = Bitmaps.SaveToFile(bitmap, file_image.toString(), Bitmap.CompressFormat.PNG, 100);

                if (!b_saved_file) return false;

                // The authority is the package name plus ".providers.GenericFileProvider" and must
                // match a provider declared for this app, or getUriForFile throws.
                Uri uri_file_image = FileProvider.getUriForFile(Application.context, Application.context.getPackageName() + ".providers.GenericFileProvider", file_image);

                intent.putExtra(Intent.EXTRA_STREAM, uri_file_image);
                intent.setType("image/png");

                if (!Strings.isEmptyOrNull(text)) intent.putExtra(Intent.EXTRA_TEXT, Strings.Html(text));

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                // Installs a VM policy built with no detections enabled, replacing the policy that
                // was active.
                StrictMode.setVmPolicy(builder.build());

                final Intent intent_chooser = Intent.createChooser(intent, Strings.get(R.string.share_with));
                // Every activity that can answer the chooser intent gets read and write access to
                // the file URI before the chooser opens.
                List<ResolveInfo> list_resolve_info = Application.context.getPackageManager().queryIntentActivities(intent_chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolve_info : list_resolve_info) {
                    String package_name = resolve_info.activityInfo.packageName;
                    Application.context.grantUriPermission(package_name, uri_file_image, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                Application.current_activity.startActivity(intent_chooser);
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, Strings.Html(text));
                intent.setType("text/plain");

                Application.current_activity.startActivity(Intent.createChooser(intent, Strings.get(R.string.share_with)));
            }
            // True means the chooser was started, not that the user shared anything.
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }
}
