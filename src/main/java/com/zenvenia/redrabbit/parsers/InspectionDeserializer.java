/*
 * Turns a JSON reply into a list of inspections. The reply may be a plain array, an object with
 * the array under a response key, or a single inspection object. Each element is converted through
 * the deserialization context, so the Gson's registered Inspection handling applies.
 */
package com.zenvenia.redrabbit.parsers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.zenvenia.redrabbit.model.Inspection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InspectionDeserializer implements JsonDeserializer<List<Inspection>> {

  @Override
  public List<Inspection> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    List<Inspection> list = new ArrayList<>();

    // Example: an array of three objects gives three inspections, and an empty array gives an
    // empty list.
    if (json.isJsonArray()) {
      JsonArray jsonArray = json.getAsJsonArray();
      for (JsonElement je : jsonArray) {
        list.add(context.deserialize(je, Inspection.class));
      }
    } else if (json.isJsonObject()) {
      if (json.getAsJsonObject().get("response") != null) {
        JsonArray jsonArray = json.getAsJsonObject().get("response").getAsJsonArray();
        for (JsonElement je : jsonArray) {
          list.add(context.deserialize(je, Inspection.class));
        }
      } else {
        list.add(context.deserialize(json, Inspection.class));
      }
    } else {
      // Primitives and JSON null throw here. A response key whose value is not an array throws
      // earlier, from getAsJsonArray.
      throw new RuntimeException("Unexpected JSON type: " + json.getClass());
    }

    return list;
  }
}
