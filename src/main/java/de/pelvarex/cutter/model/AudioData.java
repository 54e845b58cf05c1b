/*
 * Pairs an audio file with its beat positions; the array is stored and returned as is, so callers
 * share it.
 */
package de.pelvarex.cutter.model;

import java.io.File;

public class AudioData {
	private final File audioFile;
	private final double[] beatPositions;

	public AudioData(File audioFile, double[] beatPositions) {
		this.audioFile = audioFile;
		this.beatPositions = beatPositions;
	}

	public File audioFile() {
		return this.audioFile;
	}

	public double[] beatPositions() {
		return this.beatPositions;
	}
}
