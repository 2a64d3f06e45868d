/*
 * Turns a JSON reply into a list of images. The reply may be a plain array, an object wrapping the
 * array under response, or one image object, which is wrapped as a single-item list. Items go
 * through the deserialization context, so Image adapters registered on the same Gson are used.
 */
package com.zenvenia.redrabbit.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.zenvenia.redrabbit.model.Image;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ImageDeserializer implements JsonDeserializer<List<Image>> {

  @Override
  public List<Image> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    List<Image> list = new ArrayList<>();

    // Example: [{...}] gives one image, and [] gives an empty list, not null.
    if (json.isJsonArray()) {
      JsonArray jsonArray = json.getAsJsonArray();
      for (JsonElement je : jsonArray) {
        list.add(context.deserialize(je, Image.class));
      }
    } else if (json.isJsonObject()) {
      if (json.getAsJsonObject().get("response") != null) {
        JsonArray jsonArray = json.getAsJsonObject().get("response").getAsJsonArray();
        for (JsonElement je : jsonArray) {
          list.add(context.deserialize(je, Image.class));
        }
      } else {
        list.add(context.deserialize(json, Image.class));
      }
    } else {
      // Primitives and JSON null reach this throw. A response key whose value is not an array
      // throws earlier, from getAsJsonArray.
      throw new RuntimeException("Unexpected JSON type: " + json.getClass());
    }

    return list;
  }
}
