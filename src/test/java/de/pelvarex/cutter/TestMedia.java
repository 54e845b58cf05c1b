/*
 * Runs the ffmpeg found on PATH to create test media, and fails the calling test if ffmpeg exits
 * with a non-zero code.
 */
package de.pelvarex.cutter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the tests' clips, songs and images with ffmpeg.
 */
public final class TestMedia {

    private TestMedia() {
    }

    public static File ffmpeg(File output, String... arguments) throws Exception {
        // -v error limits ffmpeg's output to errors and -y overwrites existing outputs so tests
        // can be rerun; the output path goes last, after the caller's arguments.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(arguments));
        command.add(output.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), "ffmpeg " + command);
        return output;
    }
}
