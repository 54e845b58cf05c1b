/*
 * Builds a 1080x1920 portrait video by giving each beat duration a random stretch of one of the
 * input videos and then joining those stretches in order. The constructor measures every video
 * with ffmpeg and stores each one as a single scene. cut then uses up a queue of durations and
 * adds one trimmed scene per beat to scenesForBeats. finalize must come after that: it crops and
 * concatenates those scenes, adds the audio, and can overlay an image, with each step writing a
 * new temporary file that the next step reads, before copying the result into the output
 * directory.
 */
package de.pelvarex.cutter.helper;

import com.github.kokorin.jaffree.LogLevel;
import com.github.kokorin.jaffree.ffmpeg.FFmpeg;
import com.github.kokorin.jaffree.ffmpeg.NullOutput;
import com.github.kokorin.jaffree.ffmpeg.UrlInput;
import com.github.kokorin.jaffree.ffmpeg.UrlOutput;
import com.github.kokorin.jaffree.ffprobe.FFprobe;
import com.github.kokorin.jaffree.ffprobe.FFprobeResult;
import com.github.kokorin.jaffree.ffprobe.Stream;

import de.pelvarex.cutter.VideoCutterMain;
import de.pelvarex.cutter.util.FileUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoCutter {

	private static final Logger LOGGER = LoggerFactory.getLogger(VideoCutter.class);

	private static final Pattern PTS_TIME_PATTERN = Pattern.compile("pts_time:([0-9.]*) ");

	/**
	 * Filled once in the constructor and only read after that, holding one full-length scene per
	 * video.
	 */
	private final Map<File, List<Scene>> videoSceneMap = new HashMap<>();

	/**
	 * Input index i of the concat command is scene i of this list, so the order here is the order
	 * of the output.
	 */
	private final List<Scene> scenesForBeats = new ArrayList<>();

	/**
	 * Holds the original scenes from videoSceneMap. Scene does not override equals, so contains
	 * compares by identity.
	 */
	private final List<Scene> usedScenes = new ArrayList<>();

	public VideoCutter(List<File> videos) {
		LOGGER.info("Extracting scenes from video(s).");

		for (File video : videos) {
			List<Scene> scenes = this.grabScenes(video);
			this.videoSceneMap.put(video, scenes);
		}
	}

	/**
	 * Files.copy is called without replace options, so it throws if a file with the generated name
	 * is already in outputDir.
	 */
	public void finalize(File audio, File outputDir, File imageOverlay) {

		File concat = this.concatAndCrop();
		File overlay = this.overlayAudio(concat, audio);

		if (imageOverlay != null) {
			overlay = this.overlayImage(overlay, imageOverlay);

		}

		try {
			final String fileName = FileUtil.sanitizeWindows(Date.from(Instant.now()).toString()) + ".mp4";
			final Path target = Files.copy(overlay.toPath(), new File(outputDir, fileName).toPath());
			LOGGER.info("File saved {}.", target);

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private File concatAndCrop() {
		LOGGER.info("Concatenating scenes. ");
		LOGGER.debug("Scenes: {}", this.scenesForBeats);

		final File tempFile = FileUtil.getTemporaryFile(VideoCutterMain.SCENES_DIRECTORY);

		FFmpeg ffmpeg = FFmpeg.atPath(VideoCutterMain.INSTANCE.ffmpegPath());

		// Positions and durations are given in milliseconds, and the cast truncates them; for
		// example, an offset of 2.3456 s becomes 2345 ms.
		for (final Scene scene : this.scenesForBeats) {
			ffmpeg.addInput(UrlInput.fromPath(scene.file.toPath())
					.setPosition((long) (scene.offset * 1000))
					.setDuration((long) (scene.duration * 1000)));
		}

		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < this.scenesForBeats.size(); i++) {
			builder.append("[").append(i).append(":v]");

			final Scene scene = this.scenesForBeats.get(i);
			Dimension dim = this.getVideoDimensions(scene.file);

			// This is the width a full-height 9:16 crop would need. For 1920x1080, 1080*9/16=607
			// fits in 1920, so the width is cropped. For 600x1280, 720 is more than 600, so the
			// full width is kept and the height is cropped to iw*16/9.
			int crop = dim.height * 9 / 16;

			builder.append(crop <= dim.width ? "crop=ih*(9/16):ih" : "crop=iw:iw*(16/9)")
					.append(",")
					.append("scale=1080:1920, setdar=9/16 [c_v").append(i).append("];");
		}

		//This builds the inputs of the concat filter from the cropped streams
		for (int i = 0; i < this.scenesForBeats.size(); i++) {
			builder.append("[c_v").append(i).append("]");
		}

		// Joins the n cropped streams as video only, so any source audio is dropped, and the
		// result is the label that -map selects.
		builder.append("concat=n=").append(this.scenesForBeats.size()).append(":v=1:a=0[outv]");

		ffmpeg.setComplexFilter(builder.toString())
				.addArguments("-map", "[outv]")
				// clips of other frame rates leave the concat output without one: keep their timestamps, dup no frames
				.addArguments("-fps_mode", "vfr")
				.addOutput(UrlOutput.toPath(tempFile.toPath()))
				.execute();

		return tempFile;
	}

	/**
	 * The image (input 1) is scaled to the full frame and drawn at the top-left corner over the
	 * video (input 0).
	 */
	private File overlayImage(File input, File imageOverlay) {
		LOGGER.info("Overlaying image.");

		File tempFile = FileUtil.getTemporaryFile(VideoCutterMain.SCENES_DIRECTORY);

		FFmpeg.atPath(VideoCutterMain.INSTANCE.ffmpegPath())
				.addInput(UrlInput.fromPath(input.toPath()))
				.addInput(UrlInput.fromPath(imageOverlay.toPath()))
				.setComplexFilter("[1]scale=1080:1920[v1];[0][v1]overlay=x=0:y=0")
				.addOutput(UrlOutput.toPath(tempFile.toPath()))
				.execute();

		return tempFile;
	}

	/**
	 * The video is copied without re-encoding and the audio is taken from the second input.
	 * -shortest ends the output with the shorter stream, so longer music is cut to the video's
	 * length.
	 */
	public File overlayAudio(File input, File audio) {
		LOGGER.info("Overlaying audio.");

		File tempFile = FileUtil.getTemporaryFile(VideoCutterMain.SCENES_DIRECTORY);

		FFmpeg.atPath(VideoCutterMain.INSTANCE.ffmpegPath())
				.addInput(UrlInput.fromPath(input.toPath()))
				.addInput(UrlInput.fromPath(audio.toPath()))
				.addArguments("-map", "0:v")
				.addArguments("-map", "1:a")
				.addArguments("-c:v", "copy")
				.addArgument("-shortest")
				.addOutput(UrlOutput.toPath(tempFile.toPath()))
				.execute();

		return tempFile;
	}

	/**
	 * Durations come in milliseconds and are stored in seconds, so 500 becomes 0.5. The loop
	 * empties the queue, and an empty queue adds nothing.
	 */
	public void cut(Queue<Double> beatDurations) {
		while (beatDurations.peek() != null) {
			final double duration = beatDurations.poll() / 1000;
			final Scene randomScene = this.getRandomScene(duration);

			this.scenesForBeats.add(randomScene);
		}
	}

	/**
	 * Gathers the unused scenes from every video that are at least as long as the beat. reduce
	 * appends into the first list, which is a new list built by collect.
	 */
	private Scene getRandomScene(double duration) {

		List<Scene> possibleScenes = this.videoSceneMap
				.values()
				.stream()
				.map(scenes -> scenes.stream()
						.filter(scene -> !this.usedScenes.contains(scene) && scene.duration >= duration)
						.collect(Collectors.toList())
				)
				.reduce((scenes, scenes2) -> {
					scenes.addAll(scenes2);
					return scenes;
				})
				.orElse(new ArrayList<>());

		Collections.shuffle(possibleScenes);

		final Scene randomScene;
		// When every scene that fits has been used, any scene that is long enough may be used
		// again. orElseThrow throws NoSuchElementException when no video is as long as the beat.
		if (possibleScenes.isEmpty()) {
			randomScene = this.videoSceneMap
					.values()
					.stream()
					.map(scenes -> scenes.stream().filter(scene -> scene.duration >= duration).collect(Collectors.toList()))
					.filter(scenes -> !scenes.isEmpty())
					.findAny()
					.map(scenes -> {
						Collections.shuffle(scenes);
						return scenes.get(0);
					})
					.orElseThrow();
		} else {
			randomScene = possibleScenes.get(0);
		}

		this.usedScenes.add(randomScene);

		// The random start stays within the slack, so the clip ends inside the scene. For a 10 s
		// scene and a 0.5 s beat, the offset is in [0, 9.5).
		final double diff = Math.abs(randomScene.duration - duration);
		// nextDouble requires a positive bound
		final double offset = diff > 0 ? ThreadLocalRandom.current().nextDouble(diff) : 0;

		return new Scene(randomScene.offset + offset, duration, randomScene.file);
	}

	/**
	 * Offset and duration are passed in seconds as text. The UUID-named file is deleted when the
	 * JVM exits.
	 */
	private File cutScene(File video, Scene scene) {
		LOGGER.info("Cutting scene {} from video {}. ", scene, video);

		File tempFile = new File(VideoCutterMain.SCENES_DIRECTORY, UUID.randomUUID() + ".mp4");
		tempFile.deleteOnExit();

		FFmpeg.atPath(VideoCutterMain.INSTANCE.ffmpegPath())
				.addInput(UrlInput.fromPath(video.toPath()))
				.addArguments("-ss", String.valueOf(scene.offset))
				.addArguments("-t", String.valueOf(scene.duration))
				.addOutput(UrlOutput.toPath(tempFile.toPath()))
				.execute();

		return tempFile;
	}

	private List<Scene> grabScenes(File videoFile) {
		// The whole video is treated as a single scene
		List<Scene> scenes = new ArrayList<>();
		scenes.add(new Scene(0, getVideoLength(videoFile), videoFile));
		return scenes;
	}

	/**
	 * Decodes the whole file to a null output. The listener keeps overwriting the value with the
	 * latest reported time, so after execute it holds the last position in milliseconds, which is
	 * returned in seconds. The lambda needs a final holder, which is why AtomicLong is used.
	 */
	private double getVideoLength(File videoFile) {
		final AtomicLong durationMillis = new AtomicLong();

		FFmpeg.atPath(VideoCutterMain.INSTANCE.ffmpegPath())
				.addInput(UrlInput.fromPath(videoFile.toPath()))
				.setLogLevel(LogLevel.QUIET)
				.addOutput(new NullOutput())
				.setProgressListener(progress -> durationMillis.set(progress.getTimeMillis()))
				.execute();

		return durationMillis.get() / 1000D;
	}

	private Dimension getVideoDimensions(File videoFile) {
		FFprobeResult result = FFprobe.atPath(VideoCutterMain.INSTANCE.ffmpegPath())
				.setInput(com.github.kokorin.jaffree.ffprobe.UrlInput.fromPath(videoFile.toPath()))
				.setShowStreams(true)
				.setLogLevel(LogLevel.QUIET)
				.execute();

		Integer width = null, height = null;
		for (final Stream stream : result.getStreams()) {
			// Both variables are assigned again for each stream, and the loop only stops at a
			// stream that reports both width and height, so streams without dimensions are
			// skipped.
			if ((width = stream.getWidth()) != null && (height = stream.getHeight()) != null)
				break;
		}

		if (width == null || height == null) {
			throw new IllegalStateException("FUUUCK");
		}

		return new Dimension(width, height);
	}

	/**
	 * A span of a file in seconds, starting at offset and lasting duration.
	 */
	private static class Scene {
		private final double offset;
		private final double duration;
		private final File file;

		protected Scene(double offset, double duration, File file) {
			this.offset = offset;
			this.duration = duration;
			this.file = file;
		}

		@Override
		public String toString() {
			return "Scene{" +
					"offset=" + this.offset +
					", duration=" + this.duration +
					", file=" + this.file +
					'}';
		}
	}
}
