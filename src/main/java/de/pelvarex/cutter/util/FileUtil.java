package de.pelvarex.cutter.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Replaces the characters Windows forbids in file names.
     *
     * @param fileName the file name
     * @return the file name without \ / : * ? " < > |
     */
    public static String sanitizeWindows(String fileName) {
        // For example, "12:30:00" becomes "12_30_00".
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Gets a new, not yet existing .mp4 file that is deleted on exit.
     *
     * @param directory the directory
     * @return the temporary file
     */
    public static File getTemporaryFile(File directory) {
        File tempFile = new File(directory, UUID.randomUUID() + ".mp4");
        // Only a name is reserved: the file is not created here. It is deleted when the JVM exits
        // normally.
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * IO errors are rethrown as unchecked RuntimeException.
     */
    public static String[] readToArray(File file) {
        try {
            return Files.readAllLines(file.toPath()).toArray(new String[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readToString(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
