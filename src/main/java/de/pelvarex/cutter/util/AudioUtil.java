package de.pelvarex.cutter.util;

import com.github.kokorin.jaffree.ffmpeg.FFmpeg;
import com.github.kokorin.jaffree.ffmpeg.NullOutput;
import com.github.kokorin.jaffree.ffmpeg.UrlInput;
import com.github.kokorin.jaffree.ffprobe.FFprobe;
import com.github.kokorin.jaffree.ffprobe.FFprobeResult;
import com.github.kokorin.jaffree.ffprobe.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Reads audio properties in three ways: Java Sound for the length of formats it can parse, a full
 * ffmpeg decode for mp3 duration, and ffprobe for the sample rate.
 */
public class AudioUtil {

    /**
     * Gets audio length.
     *
     * @param audio the audio
     * @return the audio length
     */
    public static long getAudioLength(File audio) {
        try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(audio.toPath()));
             AudioInputStream stream = AudioSystem.getAudioInputStream(inputStream);) {
            long frames = stream.getFrameLength();
            // Frames divided by frames per second gives seconds, and times 1000 gives
            // milliseconds. For example, 88200 frames at 44100 Hz gives 2.0 s, so 2000 is
            // returned. If the length is unknown, getFrameLength returns -1, which gives 0 at
            // common rates.
            return (long) ((frames / stream.getFormat().getFrameRate()) * 1000f);
        } catch (UnsupportedAudioFileException | IOException e) {
            // Unreadable or unsupported files surface as an unchecked exception instead of a
            // return value.
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets mp 3 length.
     *
     * @param audio the audio
     * @return the mp 3 length
     */
    public static long getMp3Length(File audio) {
        AtomicLong durationMillis = new AtomicLong();

        // Decodes the whole file into a null output. Each progress report overwrites the stored
        // time, so the last one reported stands as the duration.
        FFmpeg.atPath()
                .addInput(
                        UrlInput.fromPath(audio.toPath())
                )
                .addOutput(
                        new NullOutput())
                .setProgressListener(
                        progress -> {
                            durationMillis.set(progress.getTimeMillis());
                        }
                )
                .execute();
        // Stays 0 if ffmpeg never reported progress.
        return durationMillis.get();
    }

    /**
     * Gets sample rate.
     *
     * @param audio the audio
     * @return the mp 3 sample rate
     */
    public static int getMp3SampleRate(File audio) {
        FFprobeResult result = FFprobe.atPath()
                .setShowStreams(true)
                .setInput(com.github.kokorin.jaffree.ffprobe.UrlInput.fromPath(audio.toPath()))
                .execute();
        // Returns the rate of the first stream that has one, so a file without any audio stream
        // yields -1.
        for (Stream stream : result.getStreams()) {
            if (stream.getSampleRate() != null){
                 return stream.getSampleRate();
            }
        }
        return -1;
    }
}
