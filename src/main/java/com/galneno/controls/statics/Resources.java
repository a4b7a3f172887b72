package com.galneno.controls.statics;

/**
 * Resource lookups over Application.context. Classes of this package that need the framework's
 * android.content.res.Resources import it by name, which takes precedence over this class.
 */
public class Resources {

    public static String[] getArrayResource(int array_resource) {
        return Application.context.getResources().getStringArray(array_resource);
    }
}
