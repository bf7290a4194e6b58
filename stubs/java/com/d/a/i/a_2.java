// Stand-in for the HTTP client's request headers (obfuscated name a_2): names and values in order.
package com.d.a.i;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    // sets a header, replacing one of the same name
    public void a(String name, String value) {
        values.put(name, value);
    }

    // removes a header
    public void b(String name) {
        values.remove(name);
    }

    public Map<String, String> all() {
        return values;
    }
}
