package com.galneno.controls.objects;

/**
 * Navigation entry of a Fragment or DialogFragment: the navigator tag, the breadcrumb title and
 * link, and whether it is a root of the breadcrumb.
 */
public class BackStackItem {
    public String tag;
    public String title;
    public String link;
    public boolean is_root;

    public BackStackItem() {
    }
}
