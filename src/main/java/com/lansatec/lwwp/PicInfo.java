package com.lansatec.lwwp;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;

/**
 * Class to hold information for one image.
 * 
 */

public class PicInfo {
    public Photo photo;
    public List<Photo> photos;
    public Bitmap b;
    /**
     * Black unless a caller assigns another background color.
     */
    public int bgColor = Color.BLACK;
    public int collage_layout_num;
    public List<Rct> rcts;
}
