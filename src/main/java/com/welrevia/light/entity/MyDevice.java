/*
 * Holds the data saved for one lamp as plain fields with getters and setters, plus a public
 * isSelected flag that the group picker toggles. ControllerTest shows how three fields are used:
 * mode1 holds an edited slot's name, for example "Party", color1 that slot's colour, and
 * currentcolor the colour last sent to the lamp. The two timers are stored as two parallel groups
 * of fields.
 */
package com.welrevia.light.entity;

/**
 * One saved lamp: a row of the imgic_device table as DeviceDao maps it.
 */
public class MyDevice {
	/** Marked in the group member picker. */
	public boolean isSelected;
	/**
	 * The key that DeviceListAdapter and the tests use to match lamps, always compared with String
	 * equals.
	 */
	private String address;
	/**
	 * May be null for a lamp that was saved without a name; DeviceListAdapter then shows the
	 * address.
	 */
	private String name;
	/**
	 * Three slot pairs: each mode field holds a slot's name and the colour field next to it holds
	 * that slot's colour.
	 */
	private String mode1;
	private int color1;
	private String mode2;
	private int color2;
	private String mode3;
	private int color3;
	/**
	 * First timer; start and duration are stored as strings, and the on state as an int rather
	 * than the boolean that Timing uses.
	 */
	private String timingmode1;
	private String start1;
	private String dur1;
	private int state1;
	/**
	 * Second timer, with the same layout as the first.
	 */
	private String timingmode2;
	private String start2;
	private String dur2;
	private int state2;
	/**
	 * An ARGB int. ControllerTest waits for it to equal the colour just sent, and a reopened
	 * controller reads it back.
	 */
	private int currentcolor;
	private String mainstate;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMode1() {
		return mode1;
	}

	public void setMode1(String mode1) {
		this.mode1 = mode1;
	}

	public int getColor1() {
		return color1;
	}

	public void setColor1(int color1) {
		this.color1 = color1;
	}

	public String getMode2() {
		return mode2;
	}

	public void setMode2(String mode2) {
		this.mode2 = mode2;
	}

	public int getColor2() {
		return color2;
	}

	public void setColor2(int color2) {
		this.color2 = color2;
	}

	public String getMode3() {
		return mode3;
	}

	public void setMode3(String mode3) {
		this.mode3 = mode3;
	}

	public int getColor3() {
		return color3;
	}

	public void setColor3(int color3) {
		this.color3 = color3;
	}

	public String getTimingmode1() {
		return timingmode1;
	}

	public void setTimingmode1(String timingmode1) {
		this.timingmode1 = timingmode1;
	}

	public String getStart1() {
		return start1;
	}

	public void setStart1(String start1) {
		this.start1 = start1;
	}

	public String getDur1() {
		return dur1;
	}

	public void setDur1(String dur1) {
		this.dur1 = dur1;
	}

	public int getState1() {
		return state1;
	}

	public void setState1(int state1) {
		this.state1 = state1;
	}

	public String getTimingmode2() {
		return timingmode2;
	}

	public void setTimingmode2(String timingmode2) {
		this.timingmode2 = timingmode2;
	}

	public String getStart2() {
		return start2;
	}

	public void setStart2(String start2) {
		this.start2 = start2;
	}

	public String getDur2() {
		return dur2;
	}

	public void setDur2(String dur2) {
		this.dur2 = dur2;
	}

	public int getState2() {
		return state2;
	}

	public void setState2(int state2) {
		this.state2 = state2;
	}

	public int getCurrentcolor() {
		return currentcolor;
	}

	public void setCurrentcolor(int currentcolor) {
		this.currentcolor = currentcolor;
	}

	public String getMainstate() {
		return mainstate;
	}

	public void setMainstate(String mainstate) {
		this.mainstate = mainstate;
	}
}
