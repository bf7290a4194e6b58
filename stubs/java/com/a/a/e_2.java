// Stand-in for the JSON library's parser (obfuscated name e_2): hands on to Gson.
package com.a.a;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class e_2 {
    private final Gson gson = new Gson();

    // fromJson into a class
    public <T> T a(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    // fromJson into a generic type taken from com.a.a.c.a_2
    public <T> T a(String json, Type type) {
        return gson.fromJson(json, type);
    }

    // toJson
    public String a(Object src) {
        return gson.toJson(src);
    }
}
