/*
 * Holds one local music file's name, path and album picture as plain mutable fields with getters
 * and setters; nothing is set on construction, so each starts null until its setter runs.
 */
package com.zalvavex.phone.treadmill.bean;

import android.graphics.Bitmap;

/**
 * A local music file.
 */
public class MusicInfo {

	private String name;
	private String path;
	private Bitmap albumBitmap;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Bitmap getAlbumBitmap() {
		return albumBitmap;
	}

	public void setAlbumBitmap(Bitmap albumBitmap) {
		this.albumBitmap = albumBitmap;
	}
}
