/*
 * Opens each Dialogs helper on a Robolectric activity from UiTestSupport, clicks through it as a
 * user would, and checks the dialog's state and the value handed back. All pickers report through
 * the shared collect callback, which appends msg.obj, or msg.arg1 when obj is null, to results;
 * pickersHandBackTheChoice reads results by the order of its calls. Native graphics mode gives
 * BlurBackground real pixels to draw.
 */
package com.galneno.controls.statics;

import static com.galneno.controls.UiTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.galneno.controls.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** L16: each Dialogs.* call shows its dialog and hands back what the user chose. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private final List<Object> results = new ArrayList<>();
    /**
     * Stores msg.obj when set, otherwise msg.arg1 boxed as an Integer.
     */
    private final Handler.Callback collect = msg -> results.add(msg.obj != null ? msg.obj : msg.arg1);

    @Before
    public void setUp() {
        activity = activity();
    }

    @Test
    public void messageBoxesShowAndRunTheirButtons() {
        // The Yes action runs on the positive button, whose click also dismisses the box.
        AlertDialog box = Dialogs.MessageBox(activity, "Title", "Message", "Yes", "No", () -> results.add("yes"), null);
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("[yes]", results.toString());
        assertFalse(box.isShowing());

        // a custom view shows in the box, next to its message
        View custom = new View(activity);
        AlertDialog with_view = Dialogs.MessageBox(activity, "Title", "Message", "OK", null, null, null, null, custom);
        // The custom view's root is the dialog window's decor view, so it was placed inside the
        // box.
        assertSame(with_view.getWindow().getDecorView(), custom.getRootView());

        Dialog dressed = Dialogs.DressedMessageBox(activity, R.layout.cmn_web_dialog, "Dressed", null);
        // The dressed layout's views are found by tag: title receives the title text, and button
        // closes the dialog.
        assertEquals("Dressed", ((android.widget.TextView) dressed.findViewById(android.R.id.content).findViewWithTag("title")).getText().toString());
        dressed.findViewById(android.R.id.content).findViewWithTag("button").performClick();
        assertFalse(dressed.isShowing());

        Dialog web = Dialogs.WebDialog(activity, "Info", "http://127.0.0.1:9/info.html");
        WebView page = (WebView) web.findViewById(android.R.id.content).findViewWithTag("message");
        // WebDialog loads the URL into the WebView tagged message; nothing needs to listen on port
        // 9 for the shadow to record it.
        assertEquals("http://127.0.0.1:9/info.html", shadowOf(page).getLastLoadedUrl());
        web.findViewById(android.R.id.content).findViewWithTag("close").performClick();
        assertFalse(web.isShowing());

        assertTrue(Dialogs.ProgressDialog(activity, "Loading").isShowing());
    }

    @Test
    public void pickersHandBackTheChoice() throws Exception {
        PopupMenu popup = Dialogs.PopupMenu(activity, new String[]{"a", "b"}, activity.getWindow().getDecorView(), collect);
        // Item id 1 is the second entry, "b", and the callback receives the MenuItem itself.
        popup.getMenu().performIdentifierAction(1, 0);

        AlertDialog list = Dialogs.DropDownList(activity, new String[]{"x", "y"}, collect);
        // Position 1 hands back the string "y".
        list.getListView().performItemClick(null, 1, 1);

        Dialog scroll = Dialogs.DropDownScrollList(activity, new String[]{"p", "q"}, collect, "Pick");
        idle(100);
        withText(scroll.getWindow().getDecorView(), "q").performClick();

        Dialog dateTime = Dialogs.DateTimeDialog(activity, true, true, "2024-03-15 10:30:00", collect, null);
        // OK returns date and time as a two-string array, {"2024-03-15", "10:30"}, with the
        // seconds dropped.
        dateTime.findViewById(R.id.dialog_button_ok).performClick();

        // The days grid is the library's nvkDatePicker, inflated from date_dialog with its attributes.
        Dialog date = Dialogs.DateDialog(activity, "2024-03-15", collect, null);
        // Picking day 20 of March 2024 and pressing OK gives "20-03-2024", day-month-year.
        withText(date.findViewById(R.id.datepicker_display_days), "20").performClick();
        date.findViewById(R.id.dialog_button_ok).performClick();

        File file = folder.newFile("a.txt");
        Dialog chooser = Dialogs.FileChooser(activity, folder.getRoot().getPath(), null, false, collect, "Files", null);
        // The test waits until a.txt is shown in the chooser before clicking it.
        idleUntil(() -> withText(chooser.getWindow().getDecorView(), "a.txt") != null);
        withText(chooser.getWindow().getDecorView(), "a.txt").performClick();
        idle(100);

        // Six picker calls give six results in call order: MenuItem, "y", "q", the date-time
        // array, the date string and the File.
        assertEquals(6, results.size());
        assertEquals(1, ((android.view.MenuItem) results.get(0)).getItemId());
        assertEquals("y", results.get(1));
        assertEquals("q", results.get(2));
        assertArrayEquals(new String[]{"2024-03-15", "10:30"}, (String[]) results.get(3));
        assertEquals("20-03-2024", results.get(4));
        assertEquals(file, results.get(5));
        assertFalse(chooser.isShowing());

        View background = new View(activity);
        ((LinearLayout) activity.findViewById(android.R.id.content).getParent()).addView(background);
        Dialogs.BlurBackground(activity, background);
        // BlurBackground sets a BitmapDrawable as the given view's background.
        assertTrue(background.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void inputDialogRefusesAnEmptyEntry() {
        Dialog input = Dialogs.InputDialog(activity, "Name", null, null, collect);
        ((AlertDialog) input).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(input.isShowing());
        assertEquals(activity.getString(R.string.file_chooser_new_file_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        ((EditText) input.getCurrentFocus()).setText("Team");
        ((AlertDialog) input).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(input.isShowing());
        assertEquals("[Team]", results.toString());
    }
}
