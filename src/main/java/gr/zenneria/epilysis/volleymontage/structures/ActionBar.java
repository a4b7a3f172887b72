/*
 * Keeps static references to the bar views of MainActivity and lets screens show or hide the bar,
 * its back arrow and a clickable icon. Initialize must run after the activity's layout is set and
 * before any other method, because each of them uses the cached views.
 */
package gr.zenneria.epilysis.volleymontage.structures;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;

/**
 * The app's own bar, drawn inside activity_main above the screen container.
 */
public class ActionBar {

    private static View view_bar;
    private static View view_back;
    private static TextView view_title;
    private static ImageView view_icon;

    public static void Initialize() {
        view_bar = MainActivity.instance.findViewById(R.id.action_bar);
        view_back = view_bar.findViewById(R.id.action_bar_back);
        view_title = view_bar.findViewById(R.id.action_bar_title);
        view_icon = view_bar.findViewById(R.id.action_bar_icon);

        // The back arrow does what the back key does.
        view_back.setOnClickListener(v -> MainActivity.instance.onBackPressed());
    }

    public static void Hide() {
        view_bar.setVisibility(View.GONE);
    }

    public static void Show() {
        view_bar.setVisibility(View.VISIBLE);
    }

    public static void ShowBack() {
        view_back.setVisibility(View.VISIBLE);
    }

    public static void SetTitle(String title) {
        view_title.setText(title);
    }

    /**
     * The listener replaces any earlier one, and HideIcon leaves it attached to the hidden view.
     */
    public static void SetIcon(int drawable, View.OnClickListener listener) {
        view_icon.setImageResource(drawable);
        view_icon.setOnClickListener(listener);
        view_icon.setVisibility(View.VISIBLE);
    }

    public static void HideIcon() {
        view_icon.setVisibility(View.GONE);
    }

    /**
     * Gives 0 while the bar is hidden or invisible, so callers can offset content by the result;
     * before the first layout getHeight is 0 as well.
     */
    public static int GetHeight() {
        return view_bar.getVisibility() == View.VISIBLE ? view_bar.getHeight() : 0;
    }
}
