/*
 * Checks Strings' plain text helpers on fixed inputs, text width under native graphics, two
 * encryption round trips, and a compress and unzip round trip. EncryptString relies on the install
 * UUID that the app's first Activity loads, so that test builds the Activity before encrypting.
 * Bad input is expected to give "", null or 0, as each assertion states, rather than an exception.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.widget.TextView;

import com.galneno.controls.activities.Activity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** L13 Strings: text helpers, validation, URL parameters, numbers, encryption round trips, compression, MD5. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {

    @Test
    public void textHelpersValidationParamsAndNumbers() {
        // With true, the rest of each word is lowercased as well, so "hELLO" becomes "Hello".
        assertEquals("Hello World", Strings.CapitalizeFirstLetter("hELLO wORLD", true));
        // With true, double quotes are escaped along with the angle brackets.
        assertEquals("a &lt;b&gt; &quot;c&quot;", Strings.HtmlSafe("a <b> \"c\"", true));
        assertEquals("bold", Strings.stripTags("<b>bold</b>"));
        assertEquals("x", Strings.GetTagData("<t><![CDATA[x]]></t>", "t"));
        assertTrue(Strings.isValidEmail("name.last@mail.example.com"));
        assertFalse(Strings.isValidEmail("name@"));
        assertTrue(Strings.isValidPhone("+306912345678"));
        assertFalse(Strings.isValidPhone("12-34"));
        // With true, values are URL-decoded, so %20 becomes a space. A key with no "=" maps to an
        // empty string, not null.
        Map<String, String> params = Strings.UrlParamsToMap("a=1&b=x%20y&c", true);
        assertEquals("x y", params.get("b"));
        assertEquals("", params.get("c"));
        assertEquals("007", Strings.formatNumberWithLeadingZeros(7, 3));
        assertEquals("123", Strings.KeepOnlyDigits("a1b2c3"));
        assertEquals(42, Strings.StringToInt("42"));
        // Two decimal points make the text unparseable, which gives 0.
        assertEquals(0, Strings.StringToInt("4.2.1"));
        // Only digits, the minus sign and points are kept, and a comma becomes a point, so
        // "a|-1,5" gives "-1.5".
        assertEquals("-1.5", Strings.KeepOnlyDigitsAndPoints("a|-1,5"));
        // -4.7 gives -4, which is truncation toward zero; flooring would give -5, and so would
        // rounding.
        assertEquals(-4, Strings.StringToInt("-4.7"));
        // 2,500,000,000 is larger than the int limit of 2,147,483,647, so only the long parser can
        // hold it.
        assertEquals(2500000000L, Strings.StringToLong("2500000000.0"));
        assertEquals(-1.5f, Strings.StringToFloat("-1,5"), 0f);
        // Only path segments are percent-encoded as UTF-8 (é becomes %C3%A9); the query string
        // "?w=1&h=2" passes through unchanged.
        assertEquals("https://img.example/caf%C3%A9/p.png?w=1&h=2", Strings.encodeUrlSegments("https://img.example/café/p.png?w=1&h=2"));
        assertEquals("https://img.example/my%20photo.png", Strings.encodeUrlSegments("https://img.example/my photo.png"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Strings.MD5("hello"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textWidthFollowsTheViewTextSize() {
        TextView small = new TextView(Application.context);
        TextView large = new TextView(Application.context);
        small.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
        large.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        // Width grows with text size. A 4× larger size is only required to give more than 3× the
        // width, which leaves room for rounding.
        assertTrue(Strings.GetTextSize(large, "Eagles") > 3 * Strings.GetTextSize(small, "Eagles"));
    }

    @Test
    public void encryptionRoundTrips() {
        // EncryptString pads with the install UUID, which the first activity of the app loads
        Robolectric.buildActivity(Activity.class).setup();
        String encrypted = Strings.EncryptString("secret text");
        assertNotEquals("", encrypted);
        assertEquals("secret text", Strings.DecryptString(encrypted));
        assertEquals("", Strings.DecryptString("x"));             // too short to hold the padding

        String with_key = Strings.EncryptWithKeyAndSalt("Καλημέρα", "key-1", "salt-1");
        assertNotNull(with_key);
        assertEquals("Καλημέρα", Strings.DecryptWithKeyAndSalt(with_key, "key-1", "salt-1"));
        // A wrong key gives null instead of garbled text.
        assertNull(Strings.DecryptWithKeyAndSalt(with_key, "key-2", "salt-1"));
    }

    @Test
    public void compressAndUnzipRoundTrip() {
        LocalFiles.Initialize();
        // The phrase is repeated 20 times so there is enough repetition to compress. The Greek
        // text shows that characters survive the round trip.
        String text = "Καλημέρα κόσμε, hello world! ".repeat(20);
        String compressed = Strings.compressString(text);
        assertNotNull(compressed);
        assertEquals(text, Strings.unzipString(compressed));
        assertNull(Strings.unzipString("not compressed text"));
        assertNull(Strings.unzipString("just text"));     // valid Base64, but no zip entry
    }
}
