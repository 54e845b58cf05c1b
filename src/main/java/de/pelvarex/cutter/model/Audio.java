/*
 * Holds an audio URL together with start and end times kept as strings. equals and hashCode cover
 * all three fields, and the getClass check means an instance is never equal to a subclass
 * instance, so equal values hash alike in sets and maps.
 */
package de.pelvarex.cutter.model;

import java.util.Objects;

public class Audio {
	private final String url;
	private final String startTime;
	private final String endTime;

	public Audio(String url, String startTime, String endTime) {
		this.url = url;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Audio audio = (Audio) o;
		return Objects.equals(this.startTime, audio.startTime) && Objects.equals(this.endTime, audio.endTime) && Objects.equals(this.url, audio.url);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.url, this.startTime, this.endTime);
	}

	public String url() {
		return this.url;
	}

	public String startTime() {
		return this.startTime;
	}

	public String endTime() {
		return this.endTime;
	}
}
