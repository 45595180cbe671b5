package com.nordemex.mobile.isai.appbabyschool.utils;

import com.nordemex.mobile.isai.appbabyschool.R;

/**
 * Maps a server result code to its message: above 0 success, -1 invalid token, -2 record not
 * found, -3 bad data.
 */
public class ResultCodeTable {

    public static int getMsgResId(int code) {
        if (code > 0) return R.string.code_success;
        switch (code) {
            case -1:
                return R.string.code_error_token;
            case -2:
                return R.string.code_error_not_found;
            case -3:
                return R.string.code_error_params;
            default:
                return R.string.code_error_general;
        }
    }
}
