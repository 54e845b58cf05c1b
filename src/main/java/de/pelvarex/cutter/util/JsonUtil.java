/*
 * Holds one shared Gson instance and reads a file as JSON, returning its top-level array.
 */
package de.pelvarex.cutter.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;

public class JsonUtil {

    public static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static JsonArray loadArrayFromFile(File file){
        JsonElement jsonElement = JsonParser.parseString(FileUtil.readToString(file));
        if (jsonElement.isJsonArray()){
            return jsonElement.getAsJsonArray();
        }
        // A top-level value that is not an array gives a new empty array, which looks the same to
        // callers as an empty file array.
        return new JsonArray();
    }
}
