/*
 * Pairs a path string with an arbitrary task object; a plain holder with no behavior.
 */
package com.lansatec.lwwp;

public class PathTask {
	public String path;
	public Object task;
}
