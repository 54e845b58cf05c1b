/*
 * Checks that JsonUtil.loadArrayFromFile parses a file holding a JSON array, and returns an empty
 * array when the file holds an object.
 */
package de.pelvarex.cutter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonUtilTest {

    @Test
    void loadsArrayAndGivesEmptyArrayForAnythingElse(@TempDir Path dir) throws Exception {
        // Files.writeString returns the path it wrote, so each fixture is written and handed to
        // the loader in one expression.
        JsonArray array = JsonUtil.loadArrayFromFile(Files.writeString(dir.resolve("list.json"), "[\"a\", 2]").toFile());
        assertEquals(2, array.size());
        assertEquals("a", array.get(0).getAsString());

        assertTrue(JsonUtil.loadArrayFromFile(Files.writeString(dir.resolve("object.json"), "{\"a\": 1}").toFile()).isEmpty());
    }
}
