/*
 * Checks the Intents and Share helpers by reading the intents a Robolectric activity was asked to
 * start. setUp also sets that activity as Application.current_activity; ShareData and ShareEmail
 * take no activity argument, yet their intents appear on this activity's shadow. chosen() asserts
 * a chooser was started and unwraps the intent it carries; each getNextStartedActivity call
 * consumes one intent, so checks follow the order of the calls.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** L20 Intents and Share: open URL, installed apps, share text / bitmap, share content, email. */
@RunWith(RobolectricTestRunner.class)
public class IntentsShareTest {

    private Activity activity;
    private ShadowActivity started;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application.current_activity = activity;
        started = shadowOf(activity);
    }

    /** The intent the chooser started last wraps. */
    private Intent chosen() {
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // If nothing was started, getNextStartedActivity gives null and the next line throws
        // NullPointerException, failing the test.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void openUrlAndInstalledApps() {
        assertTrue(Intents.OpenUrl(activity, "http://127.0.0.1/page"));
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/page"), view.getData());
        // A null activity makes OpenUrl return false.
        assertFalse(Intents.OpenUrl(null, "http://127.0.0.1/page"));

        assertTrue(Intents.isAppInstalled(activity.getPackageName()));   // MainActivity is a launcher
        assertFalse(Intents.isYouTubeInstalled());
        // The package manager knows only this app, so the list has exactly one entry.
        assertEquals(1, Intents.getInstalledApps().size());
    }

    @Test
    public void shareTextAndBitmap() {
        // Empty text is refused, so no chooser is started for it.
        assertFalse(Intents.ShareData(""));
        assertTrue(Intents.ShareData("hello"));
        assertEquals("hello", chosen().getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(Intents.ShareData(bitmap));
        Intent send = chosen();
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The bitmap is shared as a PNG content URI from the app's GenericFileProvider authority.
        assertEquals(activity.getPackageName() + ".providers.GenericFileProvider", uri.getAuthority());
    }

    @Test
    public void shareContentAndEmail() {
        Share.ShareContent(activity, "title", "subject", "text", "<b>text</b>", "a@b.example", "123");
        Intent send = chosen();
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"a@b.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // no mail app: nothing is started
        Share.ShareEmail("a@b.example", "subject", "text");
        assertNull(started.getNextStartedActivity());

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "mail.example.Compose";
        // Registering a resolver for ACTION_SENDTO with mailto: provides a mail app; ShareEmail
        // then starts SENDTO directly, without a chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        Share.ShareEmail("a@b.example", "subject", "text");
        Intent sent = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertArrayEquals(new String[]{"a@b.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
