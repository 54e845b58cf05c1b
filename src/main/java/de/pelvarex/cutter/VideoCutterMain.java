/*
 * Holds the single shared instance that creates the temp folders, owns the yt-dlp downloader and
 * the ffmpeg path, and drives a cut. A cut loads the clips, turns the beat timestamps (in seconds)
 * into a queue of millisecond gaps, passes that queue to VideoCutter, and then finalizes with the
 * audio, the output file and an optional overlay.
 */
package de.pelvarex.cutter;

import de.pelvarex.cutter.downloader.Downloader;
import de.pelvarex.cutter.helper.VideoCutter;
import de.pelvarex.cutter.helper.VideoLoader;
import de.pelvarex.cutter.util.AudioUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoCutterMain {

    private static final Logger LOGGER = LoggerFactory.getLogger(VideoCutterMain.class);

    /**
     * The path is relative, so every folder below is created under temp in the process's current
     * directory.
     */
    public static final File WORKING_DIRECTORY = new File("temp");

    public static final File DOWNLOAD_DIRECTORY = new File(WORKING_DIRECTORY, "downloaded");

    public static final File SCENES_DIRECTORY = new File(WORKING_DIRECTORY, "scenes");

    public static final File RESOURCES_DIRECTORY = new File(WORKING_DIRECTORY, "resources");

    public static final File DATA_DIRECTORY = new File(WORKING_DIRECTORY, "data");

    public static final VideoCutterMain INSTANCE;

    static {
        // The parent folder is made before its children, and the results are ignored, so a folder
        // that cannot be created only fails later when it is used.
        if (!WORKING_DIRECTORY.exists()) {
            //noinspection ResultOfMethodCallIgnored
            WORKING_DIRECTORY.mkdir();
        }
        if (!RESOURCES_DIRECTORY.exists()) {
            //noinspection ResultOfMethodCallIgnored
            RESOURCES_DIRECTORY.mkdirs();
        }
        if (!DOWNLOAD_DIRECTORY.exists()) {
            //noinspection ResultOfMethodCallIgnored
            DOWNLOAD_DIRECTORY.mkdirs();
        }
        if (!SCENES_DIRECTORY.exists()) {
            //noinspection ResultOfMethodCallIgnored
            SCENES_DIRECTORY.mkdirs();
        }
        if (!DATA_DIRECTORY.exists()) {
            //noinspection ResultOfMethodCallIgnored
            DATA_DIRECTORY.mkdirs();
        }
        // INSTANCE is assigned after every folder exists, so the downloader field is built once
        // the resources folder is in place.
        INSTANCE = new VideoCutterMain();
    }

    private final Downloader downloader = new Downloader(RESOURCES_DIRECTORY);

    /**
     * Stays null until setFfmpegBin is called.
     */
    private Path ffmpegPath;

    private VideoCutterMain() {
    }

    public void cut(String videosPath, File audio, String outputPath, List<Double> beatTimestamps) {
        cut(videosPath, audio, outputPath, null, beatTimestamps);
    }

    /**
     * A null imageOverlay is passed to finalize as a null overlay file.
     */
    public void cut(String videosPath, File audio, String outputPath, String imageOverlay, List<Double> beatTimestamps) {
        final List<File> videos = VideoLoader.loadVideos(videosPath);

        final Queue<Double> beatTimes = new ArrayDeque<>();

        final long audioLength = AudioUtil.getAudioLength(audio);
        // Sorts the caller's list in place, so the list must be mutable; this order keeps every
        // gap non-negative.
        beatTimestamps.sort(Comparator.comparingDouble(value -> value));
        double lastTimeStamp = 0.0D;
        // Each entry becomes the gap in ms since the previous beat; for example, beats at 0.5 and
        // 1.2 give 500 and then 700.
        for (double beatTimestamp : beatTimestamps) {
            final double beatTimeStampMs = beatTimestamp * 1000;
            double msDiff = beatTimeStampMs - lastTimeStamp;
            beatTimes.add(msDiff);
            lastTimeStamp = beatTimeStampMs;
        }

        // The final gap runs from the last beat to audioLength, so with the beats above it is
        // audioLength minus 1200; with no beats it is the whole audioLength.
        beatTimes.add(audioLength - lastTimeStamp);

        if (beatTimes.isEmpty()) {
            LOGGER.error("No beats could be found, try decreasing the peak threshold.");
            return;
        }

        LOGGER.info("Beat times: {}", beatTimes);

        final VideoCutter videoCutter = new VideoCutter(videos);
        videoCutter.cut(beatTimes);
        videoCutter.finalize(audio, new File(outputPath), imageOverlay == null ? null : new File(imageOverlay));
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public void setFfmpegBin(String ffmpegPath) {
        this.ffmpegPath = new File(ffmpegPath).toPath();
    }

    public Path ffmpegPath() {
        return ffmpegPath;
    }
}
