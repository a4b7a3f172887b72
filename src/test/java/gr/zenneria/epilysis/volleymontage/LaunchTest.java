package gr.zenneria.epilysis.volleymontage;

import static org.junit.Assert.assertTrue;

import gr.zenneria.epilysis.volleymontage.structures.ApplicationClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1: the app starts from MainActivity through the manifest and reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startsToHomeWithVersion() {
        AppDriver app = new AppDriver();
        app.start();
        assertTrue(app.texts().contains("v" + ApplicationClass.FULL_VERSION));
        assertTrue(app.find("home_new_game").isShown());
    }
}
