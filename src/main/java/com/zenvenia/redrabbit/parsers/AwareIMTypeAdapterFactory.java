/*
 * Makes Gson read every List type with AwareIMArrayAdapter, passing it the list's element class.
 * For any other type it returns null, so Gson falls back to its other adapters.
 */
package com.zenvenia.redrabbit.parsers;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public class AwareIMTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      TypeAdapter<T> customTypeAdapter = null;
        try {
            if (type.getRawType() == List.class) {
              // A raw List with no type argument, or an argument that is not a plain Class, makes
              // a cast throw here. The exception is printed and null is returned, so Gson's own
              // list handling is used instead.
              Class<T> clazz = (Class<T>) ((ParameterizedType)type.getType()).getActualTypeArguments()[0];
              customTypeAdapter = (TypeAdapter<T>) new AwareIMArrayAdapter<>(clazz);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customTypeAdapter;
    }
}
