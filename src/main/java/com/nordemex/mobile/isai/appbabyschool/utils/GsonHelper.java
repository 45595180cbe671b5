/*
 * Gives callers one Gson whose Date fields are both read and written with a single fixed pattern.
 */
package com.nordemex.mobile.isai.appbabyschool.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {

    /**
     * Dates travel as "yyyy-MM-dd HH:mm:ss".
     */
    public static Gson createGson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }
}
