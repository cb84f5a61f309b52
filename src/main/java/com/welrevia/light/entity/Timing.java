package com.welrevia.light.entity;

/**
 * One lamp timer: mode is an index into the timer tab's mode list, starttime "HH:MM", duration
 * the fade in seconds ("1", "60" or "600"), state whether it is on.
 */
public class Timing {
	/**
	 * Parsed as an int and sent as one byte.
	 */
	private String mode;
	/**
	 * putTiming splits on ':' and parses both parts.
	 */
	private String starttime;
	/**
	 * Sent in two bytes, so it must stay below 65536.
	 */
	private String duration;
	private boolean state;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
