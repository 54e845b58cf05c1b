/*
 * Reads the command-line options into the annotated fields through picocli and hands them to the
 * shared VideoCutterMain instance, which does the cutting. The main method builds the parser, runs
 * it, and then exits with the code that picocli returns.
 */
package de.pelvarex.cutter.cli;

import de.pelvarex.cutter.VideoCutterMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import picocli.CommandLine;
import picocli.CommandLine.Option;

public class Main implements Runnable {

	/**
	 * Options with repeated values are gathered into this collection, and run copies it into a
	 * list before cutting.
	 */
	@Option(names = "--beat", required = true)
	private Collection<Double> beatStamps;

	@Option(names = "--videos", required = true)
	private String videosPath;

	@Option(names = "--audio", required = true)
	private String audioPath;

	@Option(names = "--output", required = true)
	private String outputPath;

	@Option(names = "--image_overlay")
	private String imageOverlayPath;

	@Option(names = {"--ffmpeg", "ffmpeg"})
	private String ffmpegPath;

	@Override
	public void run() {
		// The ffmpeg binary is only overridden when a non-empty path is given, so otherwise the
		// instance keeps its own setting.
		if (this.ffmpegPath != null && !this.ffmpegPath.isEmpty()) {
			VideoCutterMain.INSTANCE.setFfmpegBin(this.ffmpegPath);
		}
		VideoCutterMain.INSTANCE.cut(this.videosPath, new File(this.audioPath), this.outputPath, this.imageOverlayPath, new ArrayList<>(this.beatStamps));
	}

	public static void main(String[] args) {
		// execute parses and checks the required options, calls run, and turns parse errors or
		// exceptions into a non-zero exit code instead of throwing.
		int exitCode = new CommandLine(new Main()).execute(args);
		System.exit(exitCode);
	}
}
