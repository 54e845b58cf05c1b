/*
 * Declares an empty helper class with no fields or methods.
 */
package de.pelvarex.cutter.helper;

public class VideoSticher {
}
