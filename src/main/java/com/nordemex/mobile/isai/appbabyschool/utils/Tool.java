/*
 * Static helpers for Android screens and media: dp-to-pixel conversion, keyboard and clipboard,
 * toasts, date text, paths of picked files, and bitmaps decoded from disk or fetched from a URL.
 */
package com.nordemex.mobile.isai.appbabyschool.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tool {

    public static int transDP2PX(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 2.625 is 7.875,
        // plus 0.5 gives 8.375, so 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A read-only EditText keeps its text, long-press and look, but takes no focus or typing.
     */
    public static void setEditTextEnable(EditText editText, boolean enable) {
        editText.setFocusable(enable);
        editText.setFocusableInTouchMode(enable);
        editText.setCursorVisible(enable);
    }

    public static CharSequence formatIssueTime(Date date) {
        // A new formatter is made on each call; it uses the device's default time zone and locale.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so the call does nothing.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Where a picked file can be read: a file: Uri's path, else the Uri itself, which the content
     * resolver opens (other apps' media paths are not readable without a storage permission).
     */
    public static String getRealPathFromURI(Context context, Uri uri, boolean isVideo) {
        if (uri == null) return null;
        // Returns null for a null Uri. The isVideo flag does not change the result.
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    public static void toastMsg(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toastMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * Decodes a local picture at about width x height and turns it by orientation degrees.
     */
    public static Bitmap decodeImage(String path, int width, int height, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the picture's size into options and returns no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Null means the file could not be decoded. With orientation 0 the decoded bitmap is
        // returned as is.
        if (bitmap == null || orientation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getBitmapFromURL(String src) {
        try {
            // Does blocking network I/O on the calling thread; on any exception the trace is
            // printed and null is returned.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
