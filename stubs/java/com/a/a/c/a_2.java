// Stand-in for the JSON library's type token (obfuscated name a_2): Gson's TypeToken reads the type.
package com.a.a.c;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

// Used as new a_2<List<X>>(){}.b(): the anonymous subclass carries the type argument.
public class a_2<T> {
    private final Type type;

    protected a_2() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("a_2 needs a type argument");
        }
        type = TypeToken.get(((ParameterizedType) superclass).getActualTypeArguments()[0]).getType();
    }

    public Type b() {
        return type;
    }
}
