package com.nordemex.mobile.isai.appbabyschool.adapter;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PickPicListAdapter {

    /**
     * One picked or attached file: a local path (imgPath) until it is uploaded, then the server
     * key (serverPic).
     */
    public static class Item implements Serializable {
        public long imageId;
        public String imgPath, serverPic, mimeType;
        public int orientation, sort;
        public transient Bitmap videoFrame;
    }
}
