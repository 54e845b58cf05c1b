/*
 * Caches beat positions and downloaded audio on disk for each Audio value, keyed by its hashCode.
 * Beat data goes in DATA_DIRECTORY as a .bin file of raw doubles; saveAudioData writes it and
 * loadSaveFile reads it back. Audio goes in DOWNLOAD_DIRECTORY as a .wav, fetched through the
 * shared downloader only when that file is not already there.
 */
package de.pelvarex.cutter.helper;

import de.pelvarex.cutter.VideoCutterMain;
import de.pelvarex.cutter.model.Audio;
import de.pelvarex.cutter.model.AudioData;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(AudioLoader.class);

    private AudioLoader() {
    }

    /**
     * Returns an empty beat array both when no save file exists and when reading fails, so a
     * caller cannot tell the two cases apart.
     */
    public static AudioData loadSaveFile(Audio audioIn, File audioFile) {

        if (audioIn == null || audioIn.url().isEmpty()) {
            throw new IllegalArgumentException("The supplied audio url is null or empty.");
        }

        File saveFile = new File(VideoCutterMain.DATA_DIRECTORY, audioIn.hashCode() + ".bin");

        if (!saveFile.exists()) {
            return new AudioData(audioFile, new double[0]);
        }

        try (DataInputStream dis = new DataInputStream(new FileInputStream(saveFile))) {
            List<Double> beatPositions = new ArrayList<>();
            // Reads 8-byte doubles until the stream reports nothing left; for example, a 24-byte
            // file yields three positions.
            while (dis.available() > 0) {
                beatPositions.add(dis.readDouble());
            }

            return new AudioData(audioFile,
                    beatPositions.stream()
                            .mapToDouble(Double::doubleValue)
                            .toArray());
        } catch (IOException e) {
            LOGGER.error("Error occurred while loading in a audio save file.", e);
            return new AudioData(audioFile, new double[0]);
        }
    }

    public static void saveAudioData(Audio audio, List<Double> beatPositions) {
        // An empty list writes no file, so loadSaveFile keeps returning no beats for this audio.
        if (beatPositions.isEmpty()) {
            return;
        }

        File output = new File(VideoCutterMain.DATA_DIRECTORY, audio.hashCode() + ".bin");
        // Overwrites any earlier file with the same hash name and writes the values in list order.
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
            for (double beatPosition : beatPositions) {
                dos.writeDouble(beatPosition);
            }
            dos.flush();
        } catch (IOException e) {
            LOGGER.error("Error occurred while saving a audio save file.", e);
        }
    }

    public static File loadAudio(Audio audioIn) {

        if (audioIn == null || audioIn.url().isEmpty()) {
            throw new IllegalArgumentException("The supplied audio url is null or empty.");
        }

        LOGGER.info("Attempting to download requested audio.");
        return downloadFromYoutube(audioIn).orElseThrow(() -> new IllegalStateException("Could not download audio from url. Check previous logs."));
    }


    /**
     * An existing .wav with the same hash name is reused as it is, with no new download.
     */
    private static Optional<File> downloadFromYoutube(Audio audio) {


        int audioHash = audio.hashCode();

        String fileName = audioHash + ".wav";

        File audioFile = new File(VideoCutterMain.DOWNLOAD_DIRECTORY, fileName);
        if (audioFile.exists()) {
            LOGGER.info("File {} exists - ok!", audioFile);
            return Optional.of(audioFile);
        }

        LOGGER.info("Downloading video from url {} with file-name {}", audio.url(), fileName);

        try {
            // Asks yt-dlp for wav audio and passes the trim flags on to ffmpeg; for example, a
            // start time of 10 with an empty end time gives ffmpeg: -ss 10, and a non-empty end
            // time adds -to followed by that value.
            VideoCutterMain.INSTANCE.getDownloader().download(audio.url(), audioFile, "--extract-audio",
                    "--audio-format", "wav",
                    "--postprocessor-args", "ffmpeg: -ss " + audio.startTime() + (audio.endTime().isEmpty() ? "" : " -to " + audio.endTime()));
        } catch (InterruptedException | IOException e) {
            // Only an exception gives an empty result; otherwise the file is returned without
            // checking that the process produced it.
            LOGGER.error("Error occurred while downloading using Yt-DLP", e);
            return Optional.empty();
        }

        return Optional.of(audioFile);

    }

}
