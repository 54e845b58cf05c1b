package de.pelvarex.cutter.model;

import java.io.File;

public record AudioData(File audioFile, double[] beatPositions) {
}
