/*
 * Tracks one color cluster: the seed color, running RGB sums and a member count. distanceTo
 * measures Euclidean RGB distance to the seed only, since add updates the sums and count but never
 * color.
 */
package com.lansatec.lwwp;

import android.graphics.Color;

class ColorX {
		int[] sum = new int[3];
		int color;
		int num ;
		
		public ColorX(int c) {
			sum[0] = Color.red(c);
			sum[1] = Color.green(c);
			sum[2] = Color.blue(c);
			color = c;
			num = 1;
		}
		
		public double distanceTo(int c) {
			return Math.sqrt(Math.pow(Color.red(c)-Color.red(color), 2) + Math.pow(Color.green(c)-Color.green(color), 2) + Math.pow(Color.blue(c)-Color.blue(color), 2));
		}
		
		public void add(int c) {
			sum[0] += Color.red(c);
			sum[1] += Color.green(c);
			sum[2] += Color.blue(c);
			num++;
		}
		
		public String toString() {
			return Color.red(color) +" "+Color.green(color)+" "+ Color.blue(color) +" "+ num;
		}
	}
