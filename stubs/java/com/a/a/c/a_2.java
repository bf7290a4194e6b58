// Stand-in for the JSON library's type token (obfuscated name a_2): the type argument of its subclass.
package com.a.a.c;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

// Used as new a_2<List<X>>(){}.b(): the anonymous subclass carries the type argument.
public class a_2<T> {
    private final Type type;

    protected a_2() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type b() {
        return type;
    }
}
