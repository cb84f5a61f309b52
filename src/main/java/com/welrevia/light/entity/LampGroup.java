/*
 * Holds a named list of devices, starting empty, and a closed flag.
 */
package com.welrevia.light.entity;

import java.util.ArrayList;
import java.util.List;

public class LampGroup {
	public String groupName;
	public boolean isClosed;
	public List<MyDevice> devices = new ArrayList<MyDevice>();
}
