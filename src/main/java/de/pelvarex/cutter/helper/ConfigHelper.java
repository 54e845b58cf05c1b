/*
 * Makes sure a video_bot.properties file exists in the user's home folder, then loads it into a
 * PropertyConfiguration when constructed.
 */
package de.pelvarex.cutter.helper;

import de.pelvarex.cutter.config.PropertyConfiguration;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigHelper {

    private static final File CONFIG_FILE = new File(System.getProperty("user.home"), "video_bot.properties");

    private final PropertyConfiguration configuration;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigHelper.class);

    public ConfigHelper() {
        // The file is created before it is loaded. An I/O error in either step is logged and
        // rethrown as an unchecked exception, so no ConfigHelper is built.
        checkFile();
        try {
            this.configuration = new PropertyConfiguration(CONFIG_FILE);
        } catch (IOException e) {
            LOGGER.error("Error creating the configuration file.", e);
            throw new RuntimeException();
        }
    }

    private void checkFile() {
        if (!CONFIG_FILE.exists()) {
            try {
                CONFIG_FILE.createNewFile();
            } catch (IOException e) {
                LOGGER.error("Error while creating a new file.", e);
                throw new RuntimeException();
            }
        }
    }

    public PropertyConfiguration getConfiguration() {
        return configuration;
    }
}
