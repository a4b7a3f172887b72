package com.galneno.controls.interfaces;

/**
 * Implemented by the library views. Fragment and DialogFragment call ForceDestroy on their root
 * view when it implements this, so the view can drop its listeners, images and children.
 */
public interface CommonViewInterface {
    void ForceDestroy();
}
