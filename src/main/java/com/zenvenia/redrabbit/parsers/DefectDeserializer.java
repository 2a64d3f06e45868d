/*
 * Turns a JSON reply into a list of defects. The reply may be a bare array, an object holding the
 * array under a response key, or a single defect object. Each item is converted through the
 * deserialization context, so adapters registered on the same Gson also apply to Defect.
 */
package com.zenvenia.redrabbit.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.zenvenia.redrabbit.model.Defect;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DefectDeserializer implements JsonDeserializer<List<Defect>> {

  @Override
  public List<Defect> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    List<Defect> list = new ArrayList<>();

    // Example: [{...},{...}] gives two defects, and an empty array gives an empty list, not null.
    if (json.isJsonArray()) {
      JsonArray jsonArray = json.getAsJsonArray();
      for (JsonElement je : jsonArray) {
        list.add(context.deserialize(je, Defect.class));
      }
    } else if (json.isJsonObject()) {
      if (json.getAsJsonObject().get("response") != null) {
        JsonArray jsonArray = json.getAsJsonObject().get("response").getAsJsonArray();
        for (JsonElement je : jsonArray) {
          list.add(context.deserialize(je, Defect.class));
        }
      } else {
        list.add(context.deserialize(json, Defect.class));
      }
    } else {
      // Primitives and JSON null reach this throw. A response key whose value is not an array
      // throws earlier, from getAsJsonArray.
      throw new RuntimeException("Unexpected JSON type: " + json.getClass());
    }

    return list;
  }
}
