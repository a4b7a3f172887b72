package gr.zenneria.epilysis.volleymontage.structures;

import android.app.Application;
import android.content.Context;

import gr.zenneria.epilysis.volleymontage.BuildConfig;

/**
 * The manifest's application. Sets the app's and the controls library's context before any
 * activity is created.
 */
public class ApplicationClass extends Application {

    public static Context context;

    public static String PACKAGE_NAME;

    public static final String FULL_VERSION = BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        PACKAGE_NAME = getPackageName();

        com.galneno.controls.statics.Application.context = context;
    }
}
