/*
 * Holds one photo's location, identifiers, title and orientation, and ranks photos by num from
 * highest to lowest through both its Comparator and its natural ordering.
 */
package com.lansatec.lwwp;

import android.net.Uri;

import java.io.Serializable;
import java.util.Comparator;

public class Photo implements Comparator<Photo>, Comparable<Photo>,  Serializable {
	public static final long serialVersionUID = 1L;
	public Uri uri;
	public String path;
	public String id;
	public float num;
	public String url;
	public String title;
	public int orientation;
	
	/**
	 * Sorts by num descending: num 0.5 comes before 0.3, and equal nums compare as 0.
	 */
	public int compare(Photo p1, Photo p2) {
		return Float.compare(p2.num, p1.num);
	}
	
	@Override
	public int compareTo(Photo another) {
		// Same descending order as compare, so Collections.sort on a list of photos puts the
		// highest num first.
		return Float.compare(another.num, num);
	}
	
	public String toString() {
		return "id:"+id+", uri: "+uri+", path:"+path+", "+orientation;
	}
}
