package de.pelvarex.cutter.cli;

import de.pelvarex.cutter.VideoCutterMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import picocli.CommandLine;

public class Main implements Runnable {

    @CommandLine.Option(names = "--beat", required = true)
    private Collection<Double> beatStamps;

    @CommandLine.Option(names = "--videos", required = true)
    private String videosPath;

    @CommandLine.Option(names = "--audio", required = true)
    private String audioPath;

    @CommandLine.Option(names = "--output", required = true)
    private String outputPath;

    @CommandLine.Option(names = "--image_overlay")
    private String imageOverlayPath;

    @CommandLine.Option(names = "ffmpeg")
    private String ffmpegPath;

    @Override
    public void run() {
        if (ffmpegPath != null && !ffmpegPath.isEmpty()) {
            VideoCutterMain.INSTANCE.setFfmpegBin(ffmpegPath);
        }
        VideoCutterMain.INSTANCE.cut(videosPath, new File(audioPath), outputPath, imageOverlayPath, new ArrayList<>(beatStamps));
    }

    public static void main(String[] args) {
        int exitCode = new CommandLine(new Main()).execute(args);
        System.exit(exitCode);
    }
}
