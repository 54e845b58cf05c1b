/*
 * Tests VideoLoader and AudioLoader over HTTP against stubs/DownloadServer.java, which runs as a
 * separate java process on a free loopback port. The server serves a temporary folder holding a
 * copy of the local yt-dlp plus two fixtures made with ffmpeg. The cutter.ytdlp.releases property
 * points the yt-dlp release lookup at that server. The tests cover installing yt-dlp, loading
 * videos from a URL and a folder, cutting downloaded audio, and saving and reading back beat
 * positions.
 */
package de.pelvarex.cutter.helper;

import static de.pelvarex.cutter.TestMedia.ffmpeg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelvarex.cutter.VideoCutterMain;
import de.pelvarex.cutter.model.Audio;
import de.pelvarex.cutter.util.AudioUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2 to 5 against the download stand-in of stubs/, started the way the README runs it.
 */
class DownloadTest {

    /**
     * The field is static, so JUnit creates the folder once for the whole class, before the server
     * is started on it.
     */
    @TempDir
    static Path served;

    /**
     * The server's JVM process, which stopAll destroys after the last test.
     */
    private static Process server;

    /**
     * The base URL ends with a slash, so a file name or route can be appended directly.
     */
    private static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Looks for an executable named yt-dlp in each PATH entry in order; orElseThrow fails the
        // setup if none is found.
        Path ytDlp = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(dir -> Path.of(dir, "yt-dlp"))
                .filter(Files::isExecutable).findFirst().orElseThrow();
        // Stored as yt-dlp_linux, the name the first test later expects to find installed in the
        // resources directory.
        Files.copy(ytDlp, served.resolve("yt-dlp_linux"));
        ffmpeg(served.resolve("clip.mp4").toFile(), "-f", "lavfi", "-i", "testsrc=size=320x240:duration=2");
        ffmpeg(served.resolve("song.wav").toFile(), "-f", "lavfi", "-i", "sine=duration=5");

        int port;
        // Binding port 0 lets the OS choose a free port. The socket is closed at once so the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server source file directly with the tests' own java binary; the relative
        // stubs/ path depends on the working directory being the project root.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/DownloadServer.java", String.valueOf(port), served.toString()).inheritIO().start();
        url = "http://127.0.0.1:" + port + "/";
        System.setProperty("cutter.ytdlp.releases", url + "repos/yt-dlp/yt-dlp/releases/latest");
        // Polls until the server accepts a connection: up to 101 attempts 200 ms apart, about 20 s
        // in total. After that, the last connection error is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStandIn() {
        // destroy asks the process to end but does not wait for it to exit.
        server.destroy();
    }

    @Test
    void loadsVideosFromUrlAndFolderInstallingYtDlpFirst(@TempDir Path dir) throws Exception {
        // The installed yt-dlp is deleted first, so loading the list must install it again before
        // handling the URL entry.
        File ytDlp = new File(VideoCutterMain.RESOURCES_DIRECTORY, "yt-dlp_linux");
        ytDlp.delete();
        File folder = Files.createDirectory(dir.resolve("clips")).toFile();
        File local = ffmpeg(new File(folder, "local.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1");
        // A URL line followed by a dir: line; the folder holds only local.mp4, so two files are
        // expected, in the order of the list.
        Path list = Files.writeString(dir.resolve("videos.txt"), url + "clip.mp4\ndir:" + folder + "\n");

        List<File> videos = VideoLoader.loadVideos(list.toString());

        assertTrue(ytDlp.canExecute());
        assertEquals(2, videos.size());
        assertTrue(videos.get(0).length() > 0, "downloaded clip");
        assertEquals(local, videos.get(1));
    }

    @Test
    void loadsAudioCutFromStartToEnd() {
        Audio audio = new Audio(url + "song.wav", "1", "3");
        // The cached cut is named after the Audio's hashCode; deleting it makes the download and
        // cut run again. Cutting 1 to 3 s from the 5 s tone should give 2000 ms, within 100 ms.
        new File(VideoCutterMain.DOWNLOAD_DIRECTORY, audio.hashCode() + ".wav").delete();

        File wav = AudioLoader.loadAudio(audio);

        assertEquals(2000, AudioUtil.getAudioLength(wav), 100);
        assertThrows(IllegalArgumentException.class, () -> AudioLoader.loadAudio(new Audio("", "1", "3")));
    }

    /**
     * Beats saved for one URL come back for that URL, while another URL yields an empty array
     * instead of an error. The song path is passed but never created.
     */
    @Test
    void savedBeatsComeBack(@TempDir Path dir) {
        File song = dir.resolve("song.wav").toFile();
        Audio audio = new Audio(url + "song.wav", "0", "");
        AudioLoader.saveAudioData(audio, List.of(0.5, 1.25, 3.0));

        assertArrayEquals(new double[]{0.5, 1.25, 3.0}, AudioLoader.loadSaveFile(audio, song).beatPositions());
        assertEquals(0, AudioLoader.loadSaveFile(new Audio(url + "other.wav", "0", ""), song).beatPositions().length);
    }
}
