/*
 * Checks the library's Json and Xml helpers: typed getters that follow nested paths, key checks,
 * and the values returned for missing, unparsable or "null" entries. Json.delimiter is a static
 * setting, so the JSON test sets the dot form and puts the old value back in finally. This keeps
 * the path parsing of any later test unchanged.
 */
package com.galneno.controls.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** L8 Json and L9 Xml typed getters, paths and defaults. */
@RunWith(RobolectricTestRunner.class)
public class JsonXmlTest {

    @Test
    public void jsonTypedGettersPathsAndDefaults() {
        // a.n holds the string "5" and is read as the int 5, a.f holds the number 1.5, and s holds
        // the text "null".
        JsonObject json = Json.ParseAsObject("{\"a\":{\"b\":\"x\",\"n\":\"5\",\"f\":1.5,\"t\":true,\"arr\":[1,2]},\"s\":\"null\"}");
        String old_delimiter = Json.delimiter;
        // With the dot delimiter, a path such as "a.b" reads key b inside object a.
        Json.delimiter = Json.DELIMITER_DOT;
        try {
            assertEquals("x", Json.asString(json, "a.b"));
            assertEquals(5, Json.asInt(json, "a.n"));
            assertEquals(1.5f, Json.asFloat(json, "a.f"), 0f);
            assertTrue(Json.asBoolean(json, "a.t"));
            assertEquals(2, Json.asArray(json, "a.arr").size());
            // asForceString turns the number 1.5 into the text "1.5".
            assertEquals("1.5", Json.asForceString(json, "a.f"));
            assertTrue(Json.hasKey(json, "a.b"));
            assertFalse(Json.hasKey(json, "a.zz"));
            // Missing keys and "null" strings take the defaults
            assertNull(Json.asString(json, "s", false, false));
            // Only the third argument differs from the call above, and it turns the "null" text
            // into "" instead of null.
            assertEquals("", Json.asString(json, "s", true, false));
            assertEquals("", Json.asString(json, "a.zz", true, true));
            assertEquals(0, Json.asInt(json, "zz"));
            // For a missing key, a true third argument gives 0 and a false one gives null.
            assertEquals(Integer.valueOf(0), Json.asForceInt(json, "zz", true, false));
            assertNull(Json.asForceInt(json, "zz", false, false));
        } finally {
            Json.delimiter = old_delimiter;
        }
    }

    @Test
    public void xmlTypedGettersAndDefaults() throws Exception {
        // The b element holds "on", which getBoolean reads as true; the two item elements are told
        // apart by index.
        Element root = Xml.parse("<r><name>abc</name><n>7</n><b>on</b><item id=\"1\"/><item id=\"2\"/></r>");
        assertEquals("abc", Xml.getString(root, "name"));
        assertEquals(7, Xml.getInt(root, "n"));
        assertTrue(Xml.getBoolean(root, "b"));
        assertEquals(2, Xml.getElements(root, "item").length);
        // Index 1 is the second item, whose id is "2".
        assertEquals("2", Xml.getAttribute(Xml.getElement(root, "item", 1), "id"));
        assertTrue(Xml.hasKey(root, "name"));
        assertFalse(Xml.hasKey(root, "missing"));
        // Missing or unparsable values take the defaults
        assertEquals(9, Xml.getInt(root, "name", 9));
        assertEquals(3.5d, Xml.getDouble(root, "missing", 3.5d), 0d);
        assertNull(Xml.getString(root, "missing", false, false));
        // Only the fourth argument differs from the call above, and it gives "" instead of null
        // for a missing key.
        assertEquals("", Xml.getString(root, "missing", false, true));
        // There are only two items, at indexes 0 and 1, so index 2 gives null.
        assertNull(Xml.getElement(root, "item", 2));
    }
}
