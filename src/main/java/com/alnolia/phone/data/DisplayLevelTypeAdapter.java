/*
 * Converts a DisplayLevel to and from a bare JSON number for Gson, so the level is stored as a
 * plain int and not as an object with a value field.
 */
package com.alnolia.phone.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DisplayLevelTypeAdapter implements JsonDeserializer<DisplayLevel>, JsonSerializer<DisplayLevel> {
    @Override
    public DisplayLevel deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        int value = 0;
        try {
            // A numeric element such as 720, or the string "720", gives 720. A non-numeric string
            // throws NumberFormatException and leaves the value at 0. Any other exception that
            // getAsInt throws is not caught here and propagates.
            value = jsonElement.getAsInt();
        } catch (NumberFormatException ex) {
            // non-numeric values fall back to 0
        }

        return new DisplayLevel(value);
    }

    @Override
    public JsonElement serialize(DisplayLevel displayLevel, Type type, JsonSerializationContext jsonSerializationContext) {
        // Writes only the int, which matches what deserialize reads.
        return new JsonPrimitive(displayLevel.getValue());
    }
}
