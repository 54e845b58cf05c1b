/*
 * Loads a properties file into this object when constructed; the buffered reader is closed again
 * even if loading fails.
 */
package de.pelvarex.cutter.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

public class PropertyConfiguration extends Properties {

    public PropertyConfiguration(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            load(reader);
        }
    }
}
