/*
 * Round-trips objects, strings, files and bitmaps through Serializer's Base64 text forms, and
 * checks that text of the wrong kind gives null rather than an exception. Native graphics mode
 * gives real pixel storage, so the bitmap round trip can be compared pixel by pixel. The last test
 * checks that Result hands its serialized payload to the callback it was built with.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galneno.controls.objects.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** L12 Serializer (objects, bitmaps, Base64 to and from text) and Result callbacks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SerializerTest {

    @Test
    public void objectsAndBase64RoundTrip() throws Exception {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "β"));
        // The class argument fixes the type of the result, so the decoded list compares equal to
        // the original.
        assertEquals(list, Serializer.StringToObject(Serializer.ObjectToString(list), ArrayList.class));
        assertNull(Serializer.StringToObject("bm90IGFuIG9iamVjdA=="));      // Base64, but not a serialized object

        // The same charset name is given on both sides. Greek text shows that it is used for the
        // bytes both before encoding and after decoding.
        assertEquals("Καλημέρα", Serializer.DecodeBase64(Serializer.EncodeBase64("Καλημέρα", "UTF-8"), "UTF-8"));
        File file = File.createTempFile("b64", ".txt");
        LocalFiles.WriteStringToFile(file, "hello");
        // The output is trimmed, so a line break at the end of the encoder output does not fail
        // the comparison.
        assertEquals("aGVsbG8=", Serializer.EncodeBase64(file).trim());
        // A missing file gives null, which callers can tell apart from the Base64 of an empty
        // file.
        assertNull(Serializer.EncodeBase64(new File(file.getPath() + ".missing")));
    }

    @Test
    public void bitmapRoundTrip() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        int[] pixels = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        bitmap.setPixels(pixels, 0, 2, 0, 0, 2, 2);
        Bitmap back = Serializer.StringToBitmap(Serializer.BitmapToString(bitmap));
        int[] read = new int[4];
        back.getPixels(read, 0, 2, 0, 0, 2, 2);
        // Exact equality for all four colours requires a lossless encoding inside BitmapToString.
        assertArrayEquals(pixels, read);
        assertNull(Serializer.StringToBitmap("aGVsbG8="));                   // not a bitmap
    }

    @Test
    public void resultCarriesDataToItsCallback() {
        Result[] completed = new Result[1];
        // The lambda stores the Result it receives, so the test can read back what the callback
        // saw.
        Result result = new Result(r -> completed[0] = r);
        ArrayList<String> payload = new ArrayList<>(Arrays.asList("x", "y"));
        result.SetData("id-1", "done", "E0", payload, true);
        result.events.OnComplete(result);
        assertEquals("done", completed[0].GetMessage());
        // The payload is held in serialized form, and deserializing it gives back a list equal to
        // the original.
        assertEquals(payload, Serializer.StringToObject(completed[0].GetObjectSerialized()));
    }
}
