/*
 * Reads one JSON value into a list of a given item class. It accepts a bare array, an object that
 * wraps the array under a response key, or a single object, which becomes a one-item list. Gson
 * uses it for List types through the factory in this package. write is empty, so a list written
 * with this adapter produces no output.
 */
package com.zenvenia.redrabbit.parsers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AwareIMArrayAdapter<T> extends TypeAdapter<List<T>> {
  /**
   * The class that each JSON item is converted to.
   */
  private Class<T> itemClass;

  public AwareIMArrayAdapter(Class<T> itemClass) {
    this.itemClass = itemClass;
  }

  @Override
  public void write(JsonWriter out, List<T> value) throws IOException {
      /*
       * writing is not supported; nothing is written
       */
  }

  @Override
  public List<T> read(JsonReader reader) throws IOException {
    // A new plain Gson converts the items, so adapters registered on the calling Gson do not apply
    // to them.
    Gson gson = new Gson();
    TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

    List<T> list = new ArrayList<>();
    // When the reader has nothing left, or the field holds JSON null, the method returns null
    // rather than an empty list.
    if (reader.hasNext()) {
      // Reads the whole next value as a tree so its shape can be checked before any item is
      // converted.
      JsonElement element = elementAdapter.read(reader);
      if (element != null && !element.isJsonNull()) {
        if (element.isJsonArray()) {
          JsonArray jsonArray = element.getAsJsonArray();
          for (JsonElement je : jsonArray) {
            list.add(gson.fromJson(je, itemClass));
          }
        } else if (element.isJsonObject()) {
          // Example: {"response":[{...},{...}]} gives two items, and {"id":1} with no response key
          // gives a one-item list. A response value that is not an array makes getAsJsonArray
          // throw.
          if (element.getAsJsonObject().get("response") != null) {
            JsonArray jsonArray = element.getAsJsonObject().get("response").getAsJsonArray();
            for (JsonElement je : jsonArray) {
              list.add(gson.fromJson(je, itemClass));
            }
          } else {
            list.add(gson.fromJson(element, itemClass));
          }
        } else {
          // Strings, numbers and booleans end up here.
          throw new RuntimeException("Unexpected JSON type: " + element.getClass());
        }

        return list;
      }
    }
    return null;
  }
}
