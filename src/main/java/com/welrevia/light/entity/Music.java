package com.welrevia.light.entity;

/**
 * One track of the phone's media store; time is its length in milliseconds.
 */
public class Music {
	/**
	 * The music tab row shows only name; author, path and time are not drawn there.
	 */
	private String name;
	private String author;
	private String path;
	private long time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
