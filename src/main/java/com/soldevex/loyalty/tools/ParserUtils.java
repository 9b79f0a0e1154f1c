/*
 * Turns a JSON array string into instances of a given class by reflection. Each entry must be a
 * JSON object. The class may offer a static modify(JsonObject) hook that adjusts the object first,
 * and it must have a public constructor taking a JsonObject.
 */
package com.soldevex.loyalty.tools;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ParserUtils {

    /**
     * Parses a Json array into instances of the element class, letting the element class modify each Json Object first
     * @param elementClass The class where the Json Objects and elements are derived
     * @param elements The container of the elements
     * @param data The data to be used by the respective elementClasses
     */
    public static void parse(Class<?> elementClass, ArrayList elements, String data) {
        parse(elementClass, elements, data, null);
    }

    private static void parse(Class<?> elementClass, ArrayList elements, String data, Method method) {
        try {
            JsonArray jsonArray = toJsonArray(data);
            // Cleared first, so invalid or non-array input leaves the list empty; a failure midway
            // keeps the elements already added and is only logged.
            elements.clear();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                    try {
                        Method modify = elementClass.getMethod("modify", JsonObject.class);
                        // Invoked with a null receiver, so the hook must be static; a class
                        // without it is parsed unchanged.
                        modify.invoke(null, jsonObject);
                    } catch (NoSuchMethodException nsme) {

                    }
                    if (method != null) {
                        // When a selector method is given, the class of its result replaces
                        // elementClass for this entry and every later one.
                        elementClass = method.invoke(null, jsonObject).getClass();
                    }
                    Constructor constructor = elementClass.getConstructor(JsonObject.class);
                    Object element = constructor.newInstance(jsonObject);
                    elements.add(element);
                }
            }
        } catch(Exception e) {
            Log.i("ParserUtils", null, e);
        }
    }

    public static JsonArray toJsonArray(String data) {
        JsonArray result;
        try {
            JsonParser jsonParser = new JsonParser();
            // Any parse failure or non-array input yields null.
            result = jsonParser.parse(data).getAsJsonArray();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
}
