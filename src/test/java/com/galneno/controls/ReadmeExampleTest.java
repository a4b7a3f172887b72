package com.galneno.controls;

import static org.junit.Assert.assertEquals;

import com.eclipsesource.json.JsonObject;
import com.galneno.controls.objects.Json;
import com.galneno.controls.statics.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library example of the README, line for line. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExampleTest {

    @Test
    public void example() {
        JsonObject team = Json.ParseAsObject("{\"name\":\"Eagles\",\"sets\":3}");
        String name = Json.asString(team, "name");                           // "Eagles"
        int sets = Json.asInt(team, "sets");                                 // 3
        String secret = Strings.EncryptWithKeyAndSalt(name, "key", "salt");
        String back = Strings.DecryptWithKeyAndSalt(secret, "key", "salt");  // "Eagles"

        assertEquals("Eagles", name);
        assertEquals(3, sets);
        assertEquals(name, back);
    }
}
