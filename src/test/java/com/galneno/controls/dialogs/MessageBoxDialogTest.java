/*
 * Shows a MessageBox and a MessageDialog on the library's base activity, reads their texts by
 * layout id and clicks their buttons. The ran list records which confirm actions fired and in what
 * order. A second test gives MessageDialog a theme and checks that its window's decor view is as
 * large as the screen size in Metrics. idle advances the paused main looper so posted show and
 * dismiss work runs.
 */
package com.galneno.controls.dialogs;

import static com.galneno.controls.UiTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Metrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** L17: dialogs.MessageBox and dialogs.MessageDialog show their texts and run their buttons. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxDialogTest {

    @Test
    public void boxAndDialogShowAndRunTheirButtons() {
        Activity activity = activity();
        List<String> ran = new ArrayList<>();

        // The box is never shown by a separate call: after the constructor, idling alone is enough
        // for it to be showing.
        MessageBox box = new MessageBox(activity, "Title", "Message", () -> ran.add("confirm")).SetNegativeButton("No", null);
        idle(100);
        assertTrue(box.dialogThis.isShowing());
        assertEquals("Message", ((TextView) box.dialogView.findViewById(R.id.messagedialog_message)).getText().toString());
        // The confirm button runs the action and the box is gone once posted work has run.
        box.dialogView.findViewById(R.id.messagedialog_confirm).performClick();
        idle(100);
        assertFalse(box.dialogThis.isShowing());

        MessageDialog dialog = new MessageDialog(activity, "Saved", "<b>Path</b>", () -> ran.add("positive"))
                .SetPositiveButton("OK").SetCancelable(true);
        // Refresh is the call that puts this dialog on screen here.
        dialog.Refresh();
        idle(100);
        assertTrue(dialog.isShowing());
        // The message is given as HTML, so the bold markup is rendered and only the text Path
        // remains.
        assertEquals("Path", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Only a positive button was set, so the negative one is not shown.
        assertFalse(dialog.findViewById(R.id.dialog_button_negative).isShown());
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        // Unlike the box, this dismissal needs no idle: the click closes the dialog at once.
        assertFalse(dialog.isShowing());
        assertEquals("[confirm, positive]", ran.toString());
    }

    @Test
    public void dialogWithAThemeFillsTheScreen() {
        Activity activity = activity();
        MessageDialog dialog = new MessageDialog(activity, android.R.style.Theme_DeviceDefault_Dialog).SetMessage("Message");
        dialog.Refresh();
        idle(100);
        android.view.View decor = dialog.getWindow().getDecorView();
        // Width and height both match the full screen size in Metrics.
        assertEquals(Metrics.screenWidth, decor.getWidth());
        assertEquals(Metrics.screenHeight, decor.getHeight());
    }
}
