/*
 * Builds a list of local video files from a text file of entries. A line starting with "dir:" adds
 * every entry of that directory, and any other line is treated as a URL and downloaded into the
 * main program's download directory. Downloads are named after the URL's hash code, so a file that
 * is already there is reused without downloading, and a failed download is logged and left out of
 * the list.
 */
package de.pelvarex.cutter.helper;

import de.pelvarex.cutter.VideoCutterMain;
import de.pelvarex.cutter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(VideoLoader.class);

    private VideoLoader() {
    }

    /**
     * Load videos list.
     *
     * @param filePath the file listing video urls and "dir:" directory entries
     * @return the list
     */
    public static List<File> loadVideos(final String filePath) {
        if ((filePath == null) || (filePath.isEmpty())) {
            throw new IllegalArgumentException("The supplied file path to the video urls is null or empty.");
        }

        List<File> videos = new ArrayList<>();
        LOGGER.info("Attempting to download requested videos.");
        String[] lines = FileUtil.readToArray(new File(filePath));
        if (lines.length == 0){
            LOGGER.warn("Video file has no entries.");
        }
        for (String line : lines) {
            // Lines are used as read, so the prefix must open the line; everything after its four
            // characters is taken as the path.
            if (line.startsWith("dir:")) {
                String path = line.substring(4);
                File directory = new File(path);
                // listFiles returns null when the path is not a readable directory, and such
                // entries are skipped without a warning.
                if (directory.listFiles() != null) {
                    videos.addAll(Arrays.asList(Objects.requireNonNull(directory.listFiles())));
                }
                continue;
            }
            downloadFromYoutube(line).ifPresent(videos::add);
        }
        LOGGER.info("Done loading all the videos.");
        return videos;
    }

    private static Optional<File> downloadFromYoutube(final String url) {
        // The same URL always maps to the same name, for example "<hash>.mp4", which is what lets
        // the existence check below skip repeat downloads.
        int urlHash = url.hashCode();
        String fileName = urlHash + ".mp4";
        File videoFile = new File(VideoCutterMain.DOWNLOAD_DIRECTORY, fileName);
        if (videoFile.exists()) {
            LOGGER.info("File {} exists - ok!", videoFile);
            return Optional.of(videoFile);
        }
        LOGGER.info("Downloading video from url {} with file-name {}", url, fileName);
        try {
            // The extra arguments go to the downloader unchanged, after the URL and the target
            // file.
            VideoCutterMain.INSTANCE.getDownloader().download(url, videoFile, "-S", "res,ext:mp4:m4a");
        } catch (InterruptedException | IOException e) {
            LOGGER.error("Error occurred while downloading using Yt-DLP", e);
            return Optional.empty();
        }
        return Optional.of(videoFile);
    }
}
