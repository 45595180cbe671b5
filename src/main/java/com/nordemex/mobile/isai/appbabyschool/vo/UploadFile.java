/*
 * Groups attached items of one file type and lists, for each item, its server key if it has one,
 * else its local path.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter;

import java.util.ArrayList;

/**
 * A set of attached files of one type: 1 picture, 2 video, 3 audio.
 */
public class UploadFile {
    public int fileType;
    public ArrayList<PickPicListAdapter.Item> imageList = new ArrayList<>();

    public String[] getImagePathList() {
        String[] paths = new String[imageList.size()];
        for (int i = 0; i < paths.length; i++) {
            PickPicListAdapter.Item item = imageList.get(i);
            // The server key wins over the local path: an item uploaded as "img_42_…_0.jpg" gives
            // that key even if imgPath is still set.
            paths[i] = item.serverPic != null ? item.serverPic : item.imgPath;
        }
        return paths;
    }

    public String[] getVideoPathList() {
        // Videos are kept in the same list, so this gives exactly the same array as
        // getImagePathList.
        return getImagePathList();
    }
}
