/*
 * Checks AudioUtil's millisecond duration readers on a 2 s WAV and a 3 s MP3, both made by ffmpeg,
 * and reads the MP3's sample rate.
 */
package de.pelvarex.cutter.util;

import static de.pelvarex.cutter.TestMedia.ffmpeg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioUtilTest {

    @Test
    void measuresWavAndMp3(@TempDir Path dir) throws Exception {
        File wav = ffmpeg(dir.resolve("song.wav").toFile(), "-f", "lavfi", "-i", "sine=duration=2");
        File mp3 = ffmpeg(dir.resolve("song.mp3").toFile(), "-f", "lavfi", "-i", "sine=duration=3:sample_rate=22050");

        // The WAV length must match exactly, while the MP3 length may be off by up to 100 ms.
        assertEquals(2000, AudioUtil.getAudioLength(wav));
        assertEquals(3000, AudioUtil.getMp3Length(mp3), 100);
        assertEquals(22050, AudioUtil.getMp3SampleRate(mp3));
    }
}
