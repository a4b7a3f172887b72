/*
 * Base for app screens. Show builds the view on first use through CreateView, which subclasses
 * replace. It then makes that view the only child of MainActivity's screen container and records
 * the screen on the activity's stack.
 */
package gr.zenneria.epilysis.volleymontage.structures;

import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Views;

import gr.zenneria.epilysis.volleymontage.R;
import gr.zenneria.epilysis.volleymontage.activities.MainActivity;

import java.io.Serializable;

public class Screen implements Serializable {

    public static final String TAG = "SCREEN";

    private static final long serialVersionUID = -2350767355123108297L;

    /**
     * Transient, so it is null after deserialization and Show rebuilds it.
     */
    public transient View view_screen;

    public Screen() {
    }


    public void Show(){
        if(view_screen == null){
            CreateView();
        }
        try {
            ViewGroup ll_screen_container = MainActivity.instance.findViewById(R.id.screen_container);
            // Clearing first keeps exactly one screen in the container.
            ll_screen_container.removeAllViews();
            ll_screen_container.addView(view_screen, Views.newLayoutParams_Match_Match()); //This throws exception if the view is added to another container as well.
            // Runs only after addView succeeds; any exception is printed and the screen is not
            // pushed.
            MainActivity.instance.AddToScreenStack(this);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public void CreateView() {
        Log.e(TAG, "Subclass is not overriding CreateView method");
    }


}
