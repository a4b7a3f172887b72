/*
 * Exercises LocalFiles against Robolectric's file system, covering text write, append and read;
 * asset reads and copies; installing a bundled asset; cache clean-up by age; and a zip round trip.
 * Initialize is called first in each test, because every path is built by joining FilesDirectory
 * or CacheDirectory directly to a bare name, so those strings must already end in a separator.
 * Failures are checked through return values: an empty string for a missing file or asset, and
 * false for a failed copy or unzip.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.galneno.controls.UiTestSupport.forgetProviderRoots;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L15 LocalFiles: file and asset I/O, cache clean-up, zip / unzip, MIME types. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    @Test
    public void fileAndAssetIo() throws Exception {
        LocalFiles.Initialize();
        File file = new File(LocalFiles.FilesDirectory + "note.txt");
        // Greek text shows that writing and reading use a charset that keeps non-ASCII characters,
        // not just ASCII.
        assertTrue(LocalFiles.WriteStringToFile(file, "Καλημέρα"));
        assertTrue(LocalFiles.AppendToFile(file, "line 2"));
        assertTrue(LocalFiles.ReadFileContents(file).startsWith("Καλημέρα"));
        assertTrue(LocalFiles.ReadFileContents(file).contains("line 2"));
        // A missing file reads as an empty string, so callers get neither null nor an exception.
        assertEquals("", LocalFiles.ReadFileContents(new File(LocalFiles.FilesDirectory + "missing.txt")));

        String asset = LocalFiles.ReadAssetFile("error.html");
        assertTrue(asset.contains("<"));
        File copy = new File(LocalFiles.CacheDirectory + "error.html");
        assertTrue(LocalFiles.CopyAssetFile("error.html", copy));
        assertEquals(asset, LocalFiles.ReadFileContents(copy));
        // Copying an asset that does not exist returns false instead of throwing.
        assertFalse(LocalFiles.CopyAssetFile("no-such-asset.html", copy));
        assertEquals("", LocalFiles.ReadAssetFile("no-such-asset.html"));

        // a bundled package is kept in the app's own cache, and the installer reads it through the provider
        forgetProviderRoots();
        assertTrue(LocalFiles.InstallAssetAPK("error.html"));
        AlarmManager alarms = (AlarmManager) Application.context.getSystemService(Context.ALARM_SERVICE);
        // The install is not watched directly. The next scheduled alarm's PendingIntent holds the
        // saved intent, and its data is the package URI handed to the installer.
        Uri package_uri = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getData();
        assertEquals("content", package_uri.getScheme());
        // Reading through the content resolver must give back the asset's bytes unchanged, which
        // shows the content URI resolves to the cached copy.
        assertEquals(asset, new String(Application.context.getContentResolver().openInputStream(package_uri).readAllBytes()));
        assertEquals(asset, LocalFiles.ReadFileContents(new File(Application.context.getCacheDir(), ".iaa.tmp.apk")));
        forgetProviderRoots();

        // The MIME type comes from the extension at the end of the URL path, so ".png" gives
        // "image/png".
        assertEquals("image/png", LocalFiles.GetMimeType("https://site.example/a/b.png"));
        assertEquals("b.png", LocalFiles.GetLastPathComponent("/a/b.png"));
    }

    @Test
    public void cacheCleanUpAndZip() throws Exception {
        LocalFiles.Initialize();
        File old_file = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + "old");
        File new_file = new File(LocalFiles.CacheDirectory + LocalFiles.FILES_PREFIX + "new");
        File other = new File(LocalFiles.CacheDirectory + "other");
        for (File f : new File[]{old_file, new_file, other}) LocalFiles.WriteStringToFile(f, "x");
        long now = System.currentTimeMillis();
        old_file.setLastModified(now - 10L * 24 * 3600 * 1000);
        other.setLastModified(now - 10L * 24 * 3600 * 1000);
        long[] cleared = LocalFiles.ClearCacheBeforeDays(7);
        // Only old_file both carries FILES_PREFIX and is older than seven days, so the first
        // element of the result is expected to be 1.
        assertEquals(1, cleared[0]);
        assertFalse(old_file.exists());
        assertTrue(new_file.exists() && other.exists());            // newer, or not the library's prefix

        File folder = new File(LocalFiles.FilesDirectory + "zipme");
        // Calling mkdirs on "sub" also creates zipme itself, so both writes below find their
        // parent folders.
        new File(folder, "sub").mkdirs();
        LocalFiles.WriteStringToFile(new File(folder, "a.txt"), "alpha");
        LocalFiles.WriteStringToFile(new File(folder, "sub/b.txt"), "beta");
        File zip = new File(LocalFiles.CacheDirectory + "z.zip");
        assertTrue(LocalFiles.ZipFile(folder, zip));
        File out = new File(LocalFiles.CacheDirectory + "unzipped");
        assertTrue(LocalFiles.Unzip(zip, out));
        // The archive keeps the top folder's name, so the entries unpack under out/zipme/ rather
        // than straight into out.
        assertEquals("alpha", LocalFiles.ReadFileContents(new File(out, "zipme/a.txt")));
        assertEquals("beta", LocalFiles.ReadFileContents(new File(out, "zipme/sub/b.txt")));
        assertFalse(LocalFiles.Unzip(new File(LocalFiles.CacheDirectory + "missing.zip"), out));
    }
}
