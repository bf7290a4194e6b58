// Stand-in for the HTTP client's request headers (HttpHeaders): names and values in order.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaders {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    // sets a header, replacing one of the same name
    public void put(String name, String value) {
        values.put(name, value);
    }

    public void remove(String name) {
        values.remove(name);
    }

    public Map<String, String> all() {
        return values;
    }
}
