/*
 * Static helpers that read typed values out of minimal-json JsonObject trees, parse JSON text, and
 * turn Java objects into JSON text with Gson. Every getter first looks the name up as a direct
 * key. Only when that key is absent does it split the name on the shared static delimiter and
 * recurse into the child object named by the first segment, so with DELIMITER_DOT "a.b.c" resolves
 * as a, then b, then c. The static delimiter, null_to_empty and missing_to_empty fields are global
 * state that every call reads, so changing them affects all callers at once. Failures are
 * swallowed: reference-returning getters give null or an empty value depending on the flags, and
 * primitive getters give 0 or false.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;

public class Json {
    /**
     * Escaped as a regex because String.split treats its argument as one; SplitKeyPath strips the
     * backslash to get the literal "." it uses for contains and for rejoining.
     */
    public static final String DELIMITER_DOT = "\\.";
    public static final String DELIMITER_SLASH = "/";
    /**
     * Shared path separator for every lookup. While it is null, SplitKeyPath returns null and
     * names match only as literal keys of the object passed in.
     */
    public static String delimiter = null;
    /**
     * Default for the overloads without flags: picks the empty value over null for an absent
     * non-path key and, in the getters that check for them, for the text "null" or a failed parse.
     */
    public static boolean null_to_empty = false;
    /**
     * Default for the overloads without flags: picks the empty value over null when the lookup
     * throws, for example on a null object or on a value of the wrong JSON type.
     */
    public static boolean missing_to_empty = false;

    // region | JSON |
    // Splits a delimited key path into its first segment and the remaining path
    private static String[] SplitKeyPath(String name){
        String del_clean = (delimiter == null ? null : delimiter.replace("\\",""));
        // Names of two characters or fewer are never split, since a path needs at least one
        // character on each side of a separator.
        if (name == null || name.length() <= 2 || delimiter == null) return null;
        else{
            if (name.contains(del_clean)){
                StringBuilder sb = new StringBuilder();
                String[] segments = name.split(delimiter);
                // Rejoins every segment after the first with the literal delimiter. With
                // DELIMITER_DOT, "a.b.c" splits to [a, b, c] and returns [a, b.c], so each
                // recursion peels off one level.
                for (int i = 1; i < segments.length; i++) sb.append(sb.length() > 0 ? del_clean : "").append(segments[i]);
                return new String[]{segments[0], sb.toString()};
            }else return null;
        }
    }

    /**
     * Returns true for a direct key; otherwise splits off the first path segment and recurses into
     * that child. For example, "user.id" is found when json has key "user" whose object has key
     * "id". Any exception gives false.
     */
    public static boolean hasKey(JsonObject json, String name) {
        try {
            if (json == null || Strings.isEmptyOrNull(name)) return false;
            else if (json.names() == null) return false;
            else if (json.names().contains(name)) return true;
            else{
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return false;
                // A missing or non-object child comes back from asObject as null or an empty
                // object, and either case ends in false.
                return hasKey(Json.asObject(json, key_path[0]), key_path[1]);
            }
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * This and the other two-argument overloads below pass the static null_to_empty and
     * missing_to_empty flags.
     */
    public static String asString(JsonObject json, String name){ return asString(json, name, null_to_empty, missing_to_empty); }
    /**
     * Returns only JSON string values: a number, boolean, literal null, array or object makes
     * jsv.asString() throw, and the catch answers by missing_to_empty. A string equal to "null" in
     * any letter case is treated like an absent key.
     */
    public static String asString(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue jsv = json.get(name);
            if (jsv == null){
                // For an absent key the name is tried as a path. The child object is fetched with
                // the global flags, while the rest of the path keeps the flags passed in.
                String[] key_path = SplitKeyPath(name);
                // An absent key that is not a path follows null_to_empty, not missing_to_empty.
                if (key_path == null) return null_to_empty ? "" : null;
                else return asString(Json.asObject(json, key_path[0]), key_path[1] , null_to_empty, missing_to_empty);
            }else if (jsv.asString().toLowerCase().equals("null")) return null_to_empty ? "" : null;
            else return jsv.asString();
        } catch (Exception e) {
            // Reached on a null json, including a parent that did not resolve, or on a non-string
            // value. For example, with missing_to_empty true, reading "n" from {"n": 5} gives "".
            return missing_to_empty ? "" : null;
        }
    }

    public static String asForceString(JsonObject json, String name){ return asForceString(json, name, null_to_empty, missing_to_empty); }
    /**
     * Like asString, but a non-string value comes back as its JSON text, so the number 5 gives "5"
     * and true gives "true". Only string values are compared against "null".
     */
    public static String asForceString(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return null_to_empty ? "" : null;
                else return asForceString(Json.asObject(json, key_path[0]), key_path[1], null_to_empty, missing_to_empty);
            }else if (jsv == null) return null_to_empty ? "" : null;
            else if (!jsv.isString()){ return jsv.toString(); }
            else if (jsv.asString().toLowerCase().equals("null")) return null_to_empty ? "" : null;
            else return jsv.asString();
        } catch (Exception e) {
            // Reached mainly when json is null, for example after a path segment did not resolve
            // to an object.
            return missing_to_empty ? "" : null;
        }
    }

    public static JsonArray asArray(JsonObject json, String name){ return asArray(json, name, null_to_empty, missing_to_empty); }
    /**
     * Returns the value only when it is a JSON array. Any other type makes asArray() throw, and
     * the catch picks null or a new empty JsonArray by missing_to_empty.
     */
    public static JsonArray asArray(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                // Each empty default is a new instance, so a caller may add to it without
                // affecting other results.
                if (key_path == null) return null_to_empty ? new JsonArray() : null;
                else return asArray(Json.asObject(json, key_path[0]), key_path[1], null_to_empty, missing_to_empty);
            }else return jsv.asArray();
        } catch (Exception e) {
            return missing_to_empty ? new JsonArray() : null;
        }
    }

    public static JsonObject asObject(JsonObject json, String name){ return asObject(json, name, null_to_empty, missing_to_empty); }
    /**
     * Also used by every path lookup in this class to step down one level. A non-object value
     * throws inside value.asObject() and is handled by the catch.
     */
    public static JsonObject asObject(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue value = json.get(name);
            if (value == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return null_to_empty ? new JsonObject() : null;
                else return asObject(Json.asObject(json, key_path[0]), key_path[1], null_to_empty, missing_to_empty);
            }else return value.asObject();
        } catch (Exception e) {
            return missing_to_empty ? new JsonObject() : null;
        }
    }

    /**
     * Takes no flags: absent keys, wrong types and parse failures all give 0. Non-string values go
     * through jsv.asFloat(), which throws for anything but a number.
     */
    public static float asFloat(JsonObject json, String name) {
        // Declared outside the first try so the second try can still parse the value once the
        // first block falls through.
        JsonValue jsv;
        try {
            jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return 0;
                else return asFloat(Json.asObject(json, key_path[0]), key_path[1]);
            }else if (!jsv.isString()) return jsv.asFloat();
        } catch (Exception e) {
            return 0;
        }
        // Reached only for JSON strings: "2.5" gives 2.5f and "abc" gives 0.
        try {
            return Float.parseFloat(jsv.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static Float asForceFloat(JsonObject json, String name){ return asForceFloat(json, name, null_to_empty, missing_to_empty); }
    /**
     * Accepts JSON numbers and numeric strings, with double quotes removed before parsing, so the
     * string "\"12.5\"" gives 12.5f. The text "null" or a failed parse follows null_to_empty;
     * errors outside the inner parses follow missing_to_empty.
     */
    public static Float asForceFloat(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return null_to_empty ? 0f : null;
                else return asForceFloat(Json.asObject(json, key_path[0]), key_path[1], null_to_empty, missing_to_empty);
            }else if (jsv.isString() && jsv.asString().toLowerCase().equals("null")) return null_to_empty ? 0f : null;
            else if (!jsv.isString()){
                // Booleans, arrays, objects and literal null land here. Their asString() throws,
                // so this branch ends in the null_to_empty result.
                if (!jsv.isNumber()){
                    try{ return Float.parseFloat(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0f : null; }
                }else return jsv.asFloat();
            }
            // Reached only for string values.
            try{ return Float.parseFloat(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0f : null; }
        } catch (Exception e) {
            return missing_to_empty ? 0f : null;
        }
    }

    /**
     * Same flow as asFloat, with int. A string with a fraction such as "12.5" fails
     * Integer.parseInt and gives 0.
     */
    public static int asInt(JsonObject json, String name) {
        JsonValue jsv;
        try {
            jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return 0;
                else return Json.asInt(Json.asObject(json, key_path[0]), key_path[1]);
            }else if (!jsv.isString()) return jsv.asInt();
        } catch (Exception e) {
            return 0;
        }
        try {
            return Integer.parseInt(jsv.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static Integer asForceInt(JsonObject json, String name){ return asForceInt(json, name, null_to_empty, missing_to_empty); }
    /**
     * Same flow as asForceFloat, with Integer. Strings with a fraction or outside int range fail
     * parsing and follow null_to_empty.
     */
    public static Integer asForceInt(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return null_to_empty ? 0 : null;
                else return asForceInt(Json.asObject(json, key_path[0]), key_path[1], null_to_empty, missing_to_empty);
            }else if (jsv.isString() && jsv.asString().toLowerCase().equals("null")) return null_to_empty ? 0 : null;
            else if (!jsv.isString()){
                if (!jsv.isNumber()){
                    try{ return Integer.parseInt(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0 : null; }
                }else return jsv.asInt();
            }
            try{ return Integer.parseInt(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0 : null; }
        } catch (Exception e) {
            return missing_to_empty ? 0 : null;
        }
    }

    /**
     * Same flow as asInt, with long. Strings are read by Long.parseLong, so "12.5" gives 0.
     */
    public static long asLong(JsonObject json, String name) {
        JsonValue jsv;
        try {
            jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return 0;
                else return Json.asLong(Json.asObject(json, key_path[0]), key_path[1]);
            }else if (!jsv.isString()) return jsv.asLong();
        } catch (Exception e) {
            return 0;
        }
        try {
            return Long.parseLong(jsv.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static Long asForceLong(JsonObject json, String name){ return asForceLong(json, name, null_to_empty, missing_to_empty); }
    /**
     * Same flow as asForceInt, with Long; quote stripping lets "\"42\"" parse to 42.
     */
    public static Long asForceLong(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return null_to_empty ? 0l : null;
                else return asForceLong(Json.asObject(json, key_path[0]), key_path[1], null_to_empty, missing_to_empty);
            }else if (jsv.isString() && jsv.asString().toLowerCase().equals("null")) return null_to_empty ? 0l : null;
            else if (!jsv.isString()){
                if (!jsv.isNumber()){
                    try{ return Long.parseLong(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0l : null; }
                }else return jsv.asLong();
            }
            try{ return Long.parseLong(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0l : null; }
        } catch (Exception e) {
            return missing_to_empty ? 0l : null;
        }
    }

    /**
     * Same flow as asFloat, with double precision.
     */
    public static double asDouble(JsonObject json, String name) {
        JsonValue jsv;
        try {
            jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return 0;
                else return Json.asDouble(Json.asObject(json, key_path[0]), key_path[1]);
            }else if (!jsv.isString()) return jsv.asDouble();
        } catch (Exception e) {
            return 0;
        }
        try {
            return Double.parseDouble(jsv.asString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static Double asForceDouble(JsonObject json, String name){ return asForceDouble(json, name, null_to_empty, missing_to_empty); }
    /**
     * Same flow as asForceFloat, with Double.
     */
    public static Double asForceDouble(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
        try {
            JsonValue jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return null_to_empty ? 0d : null;
                else return asForceDouble(Json.asObject(json, key_path[0]), key_path[1], null_to_empty, missing_to_empty);
            }else if (jsv.isString() && jsv.asString().toLowerCase().equals("null")) return null_to_empty ? 0d : null;
            else if (!jsv.isString()){
                if (!jsv.isNumber()){
                    try{ return Double.parseDouble(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0d : null; }
                }else return jsv.asDouble();
            }
            try{ return Double.parseDouble(jsv.asString().replace("\"", "")); } catch (Exception e) { return null_to_empty ? 0d : null; }
        } catch (Exception e) {
            return missing_to_empty ? 0d : null;
        }
    }

    /**
     * Strings go through Boolean.parseBoolean, which gives true only for "true" in any letter
     * case, so "yes" or "1" give false. A JSON number makes asBoolean() throw, which also gives
     * false.
     */
    public static boolean asBoolean(JsonObject json, String name) {
        JsonValue jsv;
        try {
            jsv = json.get(name);
            if (jsv == null){
                String[] key_path = SplitKeyPath(name);
                if (key_path == null) return false;
                else return Json.asBoolean(Json.asObject(json, key_path[0]), key_path[1]);
            }else if (!jsv.isString()) return jsv.asBoolean();
        } catch (Exception e) {
            return false;
        }
        try {
            return Boolean.parseBoolean(jsv.asString());
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Serializes by the runtime class, so the fields of subclasses are included. A new Gson is
     * built on each call, and a null object gives null rather than the text "null".
     */
    public static String ObjectToJson(Object object, boolean pretty_print) {
        if (object == null) return null;
        else if (pretty_print) return new GsonBuilder().setPrettyPrinting().create().toJson(object, object.getClass());
        else return new GsonBuilder().create().toJson(object, object.getClass());
    }

    /**
     * The casts throw ClassCastException when the top-level value is of the other kind, for
     * example ParseAsObject on "[1]". Parse errors are not caught here, unlike in the getters.
     */
    public static JsonObject ParseAsObject(String string){ return (JsonObject) Parse(string); }
    public static JsonArray ParseAsArray(String string){ return (JsonArray) Parse(string); }
    public static JsonValue Parse(String string){ return com.eclipsesource.json.Json.parse(string); }
    public static JsonObject ParseAsObject(Reader reader) throws IOException{ return (JsonObject) Parse(reader); }
    public static JsonArray ParseAsArray(Reader reader) throws IOException{ return (JsonArray) Parse(reader); }
    /**
     * The Reader overloads also let IOException from reading propagate to the caller.
     */
    public static JsonValue Parse(Reader reader) throws IOException{ return com.eclipsesource.json.Json.parse(reader); }
    // endregion JSON
}
