package gr.zenneria.epilysis.volleymontage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's start command. Starts the app from MainActivity, prints the texts on
 * screen and writes target/screens/0-start.png, then does each step of -Dtaps ("id", "id=text" or
 * "back") and prints and draws the screen again after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.start();
        show(app, "0-start");
        int n = 0;
        for (String step : System.getProperty("taps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            app.step(step);
            show(app, ++n + "-" + step.replaceAll("[^A-Za-z0-9_]", "_"));
        }
    }

    private static void show(AppDriver app, String name) throws Exception {
        System.out.println("== " + name + ": " + String.join(" | ", app.texts()));
        System.out.println("   " + app.png(name).getAbsolutePath());
        if (ShadowToast.getLatestToast() != null) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
