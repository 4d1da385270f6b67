/*
 * A File that also carries a start and an end value, both 0 until setInterval sets them; the
 * constructors only pass their arguments to File.
 */
package com.privaria.gallery;

import java.io.File;
import java.net.URI;

class AudioFile extends File {
	private long start = 0;
	private long end = 0;

	public AudioFile(File dir, String name) {
		super(dir, name);
	}

	public AudioFile(String path) {
		super(path);
	}

	public AudioFile(String dirPath, String name) {
		super(dirPath, name);
	}

	public AudioFile(URI uri) {
		super(uri);
	}

	public void setInterval(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}
}
