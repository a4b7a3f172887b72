/*
 * Calls each Toasts entry point in turn inside one Robolectric activity, runs the main looper
 * briefly after each call, and reads back what ShadowToast recorded as the latest toast: its text,
 * its view, or the text set inside that view.
 */
package com.galneno.controls.statics;

import static com.galneno.controls.UiTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.galneno.controls.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** L18: plain, custom, dressed and view-anchored toasts, one on screen at a time. */
@RunWith(RobolectricTestRunner.class)
public class ToastsTest {

    @Test
    public void toastsShowTheirTextOrView() {
        Activity activity = activity();

        Toasts.Show("Saved");
        // Each check follows an idle(10), so work the call posted to the main looper has run
        // before ShadowToast is read.
        idle(10);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        Toasts.ShowCustom(R.layout.spinner_listitem);
        idle(10);
        assertNotNull(ShadowToast.getLatestToast().getView());

        Toasts.ShowDressed(R.layout.message_dialog, "Dressed", R.id.dialog_title);
        idle(10);
        Toast dressed = ShadowToast.getLatestToast();
        assertEquals("Dressed", ((TextView) dressed.getView().findViewById(R.id.dialog_title)).getText().toString());

        TextView anchor = new TextView(activity);
        Toasts.ShowDressed(anchor);
        idle(10);
        // The given view is expected to become the toast's own view, the very same instance.
        assertSame(anchor, ShadowToast.getLatestToast().getView());

        Toasts.ShowToView(anchor, "Here", Toasts.DIALOG_POSITION.BELOW);
        idle(10);
        assertEquals("Here", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.LEFT, ShadowToast.getLatestToast().getGravity());
        assertSame(ShadowToast.getLatestToast(), Toasts.GetLastToast());
        // Each of the five calls above counts once, so the count includes toasts that a later one
        // replaced on screen.
        assertEquals(5, ShadowToast.shownToastCount());
    }
}
