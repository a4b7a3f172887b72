package gr.zenneria.epilysis.volleymontage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import gr.zenneria.epilysis.volleymontage.activities.MainActivity;
import gr.zenneria.epilysis.volleymontage.screens.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the launcher does and drives it by view id names, as a user taps.
 */
public class AppDriver {

    public ActivityController<MainActivity> controller;

    /** A new process: the app's static lists start empty, the saved preferences stay. */
    public MainActivity start() {
        MainActivity.games.clear();
        MainActivity.screens_stack.clear();
        MainActivity.current_game = null;
        com.galneno.controls.UiTestSupport.forgetProviderRoots();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(SplashScreen.DURATION + 500);
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialog on top, or null when only the activity shows. */
    public static Dialog topDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public View root() {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : controller.get().getWindow().getDecorView();
    }

    /** The first shown view with this id name, in the top dialog or else in the activity. */
    public View find(String id_name) {
        int id = controller.get().getResources().getIdentifier(id_name, "id", controller.get().getPackageName());
        if (id == 0) throw new IllegalArgumentException("No id " + id_name);
        View v = find(root(), id);
        if (v == null) throw new IllegalStateException("Not on screen: " + id_name);
        return v;
    }

    private static View find(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** "id" taps the view, "id=text" types into it, "back" presses back. */
    public void step(String step) {
        if (step.equals("back")) controller.get().onBackPressed();
        else if (step.contains("=")) ((EditText) find(step.substring(0, step.indexOf('=')))).setText(step.substring(step.indexOf('=') + 1));
        else find(step).performClick();
        idle(1000);
    }

    public void tap(String... steps) {
        for (String s : steps) step(s);
    }

    /** Texts of the shown TextViews, top dialog first. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Dialog d = topDialog();
        if (d != null) collect(d.getWindow().getDecorView(), out);
        collect(controller.get().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the activity and the dialog over it into target/screens/name.png. */
    public File png(String name) throws Exception {
        View base = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        Dialog d = topDialog();
        if (d != null) d.getWindow().getDecorView().draw(canvas);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
