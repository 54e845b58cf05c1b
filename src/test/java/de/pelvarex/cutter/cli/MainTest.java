/*
 * Runs the command-line entry point end to end through picocli. It builds clips, a song and an
 * overlay image with ffmpeg, cuts them into one video, and checks that video with ffprobe and a
 * decoded frame. The other two tests only check parsing: a missing required option gives exit code
 * 2, and --ffmpeg is matched as a dashed option.
 */
package de.pelvarex.cutter.cli;

import static de.pelvarex.cutter.TestMedia.ffmpeg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.kokorin.jaffree.ffprobe.FFprobe;
import com.github.kokorin.jaffree.ffprobe.FFprobeResult;
import com.github.kokorin.jaffree.ffprobe.Stream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class MainTest {

    // A relative folder keeps the order of the cutter's scene map fixed: the clip shorter than a beat gap comes first.
    private static final File CLIPS = new File("target/cut-clips");

    /**
     * Three clips of different sizes and rates are cut to beats at 1.2 s and 2.4 s over a 4 s
     * song. The result must be one 1080x1920 mp4 with audio, about 4 s long, whose frame at 2 s is
     * red everywhere.
     */
    @Test
    @Timeout(120)
    void cutsBeatSyncedVerticalVideoWithSongAndOverlay(@TempDir Path dir) throws Exception {
        // mkdirs leaves a folder from an earlier run in place, and ffmpeg's -y overwrites the
        // clips inside it.
        CLIPS.mkdirs();
        // other sizes and frame rates; three beat gaps for two clips that are long enough
        ffmpeg(new File(CLIPS, "landscape.mp4"), "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=3");
        ffmpeg(new File(CLIPS, "portrait.mp4"), "-f", "lavfi", "-i", "testsrc=size=240x426:rate=30:duration=3");
        // At 1 s, this clip is shorter than each gap between beats: 1.2, 1.2 and 1.6 s.
        ffmpeg(new File(CLIPS, "short.mp4"), "-f", "lavfi", "-i", "testsrc=size=320x240:duration=1");
        // The four-second tone sets the 4.0 s duration expected below.
        File song = ffmpeg(dir.resolve("song.wav").toFile(), "-f", "lavfi", "-i", "sine=duration=4");
        // A single red 90x160 frame has the same 9:16 ratio as the 1080x1920 output.
        File overlay = ffmpeg(dir.resolve("logo.png").toFile(), "-f", "lavfi", "-i", "color=c=red:size=90x160", "-frames:v", "1");
        Path videos = Files.writeString(dir.resolve("videos.txt"), "dir:" + CLIPS.getPath() + "\n");
        File output = Files.createDirectory(dir.resolve("out")).toFile();

        // execute returns picocli's exit code instead of exiting the JVM, so the test can assert
        // on it.
        int exitCode = new CommandLine(new Main()).execute("--beat", "1.2", "--beat", "2.4", "--videos", videos.toString(),
                "--audio", song.getPath(), "--output", output.getPath(), "--image_overlay", overlay.getPath());

        assertEquals(0, exitCode);
        // The out folder is created empty, so exactly one written file is expected; only its .mp4
        // suffix is checked, not its name.
        File[] written = output.listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().endsWith(".mp4"));
        FFprobeResult probe = FFprobe.atPath().setShowStreams(true).setShowFormat(true)
                .setInput(written[0].toPath()).execute();
        // A stream that has a width counts as video, and one that has a sample rate counts as
        // audio.
        Stream video = probe.getStreams().stream().filter(stream -> stream.getWidth() != null).findFirst().orElseThrow();
        assertEquals(1080, video.getWidth());
        assertEquals(1920, video.getHeight());
        assertTrue(probe.getStreams().stream().anyMatch(stream -> stream.getSampleRate() != null), "audio stream");
        assertEquals(4.0, probe.getFormat().getDuration(), 0.3);

        // the overlay is scaled over the whole frame
        BufferedImage frame = ImageIO.read(ffmpeg(dir.resolve("frame.png").toFile(), "-ss", "2", "-i", written[0].getPath(), "-frames:v", "1"));
        // Samples the top-left corner, the centre and the bottom-right corner of the 1080x1920
        // frame.
        for (int[] point : new int[][]{{5, 5}, {540, 960}, {1070, 1910}}) {
            int rgb = frame.getRGB(point[0], point[1]);
            // Bits 16-23 of the packed RGB hold red and bits 8-15 hold green. For example,
            // 0xFE1A05 gives red 254 and green 26, which passes; the thresholds allow for
            // compression error.
            assertTrue((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60, "red at " + point[0] + "," + point[1]);
        }
    }

    @Test
    void missingRequiredOptionGivesUsageError() {
        // --audio is left out, so picocli rejects the arguments with its usage-error code 2 before
        // the command runs.
        assertEquals(2, new CommandLine(new Main()).execute("--beat", "1", "--videos", "videos.txt", "--output", "out"));
    }

    @Test
    void ffmpegFolderIsTakenWithDashesLikeEveryOtherOption() {
        // parseArgs only parses and never runs the command, so none of the named files need to
        // exist.
        CommandLine.ParseResult result = new CommandLine(new Main()).parseArgs("--beat", "1", "--videos", "videos.txt",
                "--audio", "song.wav", "--output", "out", "--ffmpeg", "/usr/bin");
        assertEquals("/usr/bin", result.matchedOptionValue("--ffmpeg", null));
    }
}
