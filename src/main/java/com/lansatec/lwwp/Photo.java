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
	 * Sorts by num descending in steps of 0.01: num 0.5 against 0.3 gives -20. Differences under
	 * 0.01 give 1, never 0.
	 */
	public int compare(Photo p1, Photo p2) {
		int i = -(int)( (p1.num-p2.num)*100);
		if (i == 0) i = 1;
		return i;
	}
	
	@Override
	public int compareTo(Photo another) {
		int i = -(int)( (num-another.num)*100);
		if (i == 0) i = 1;
		return i;
	}
	
	public String toString() {
		return "id:"+id+", uri: "+uri+", path:"+path+", "+orientation;
	}
}
