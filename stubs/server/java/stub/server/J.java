/*
 * Stand-in for the app's API server (test code, not part of the app): small JSON helpers on
 * json-simple for the server stand-in.
 */
package stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

/** Builds and reads the JSON values of requests and replies (maps, lists, numbers, strings). */
final class J {

    private J() {
    }

    /** An ordered JSON object from key/value pairs. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A JSON array of the given values. */
    static List<Object> a(Object... values) {
        return new ArrayList<Object>(Arrays.asList(values));
    }

    static String str(Object value) {
        return JSONValue.toJSONString(value);
    }

    /** An int read from a JSON value sent as a number or as a string; def when absent or not numeric. */
    static int i(Map<?, ?> m, String key, int def) {
        Object v = m == null ? null : m.get(key);
        if (v == null) {
            return def;
        }
        try {
            return (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A string value; def when absent or null. */
    static String s(Map<?, ?> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        return v == null ? def : v.toString();
    }

    /** A boolean sent as true/false, 1/0 or "1"/"0". */
    static boolean b(Map<?, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v == null) {
            return false;
        }
        String t = v.toString().trim();
        return t.equalsIgnoreCase("true") || t.equals("1");
    }

    /** A list value (JSON array); empty when absent or not a list. */
    static List<?> l(Map<?, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<?>) v : new ArrayList<Object>();
    }

    /** Escapes a string for an SQL literal. */
    static String sql(String s) {
        return "'" + s.replace("'", "''") + "'";
    }
}
