/*
 * Checks that a new ConfigHelper creates video_bot.properties in user.home when the file is
 * absent, and that a value written into the file is read back by a later instance.
 */
package de.pelvarex.cutter.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigHelperTest {

    @Test
    void createsSettingsFileWhenMissingAndReadsIt() throws Exception {
        // the build points user.home of the test JVM at a folder under target/
        File home = new File(System.getProperty("user.home"));
        // This stops the test before anything is deleted unless user.home sits directly inside a
        // folder named target.
        assertEquals("target", home.getParentFile().getName());
        home.mkdirs();
        File settings = new File(home, "video_bot.properties");
        // The settings file is deleted first, so the creation path runs on every test run.
        settings.delete();

        new ConfigHelper();
        assertTrue(settings.exists());
        assertFalse(new ConfigHelper().getConfiguration().containsKey("bot.token"));

        Files.writeString(settings.toPath(), "bot.token=abc\n");
        assertEquals("abc", new ConfigHelper().getConfiguration().getProperty("bot.token"));
    }
}
