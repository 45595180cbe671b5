/*
 * Lets the user pick pictures in the system picker and returns a list of PickPicListAdapter items.
 * The list is the items given in the intent, then copies of the picked pictures, up to a limit.
 * The picker opens only on first creation; its result arrives in onActivityResult. That method
 * collects the Uris, copies each one into the cache dir via copyPic and sets the result list. An
 * empty pick cancels.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.content.ClipData;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Picks pictures with the system picker and returns the given selection plus the picked ones
 * (copied into the cache dir) as "EXTRA_NAME_SELECTED_PICS", at most "EXTRA_NAME_MAX_SELECT_COUNT".
 */
public class PickPicActivity extends BaseActivity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker is already open, so it is not started again.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // Multiple picks come as ClipData and a single pick only as getData(), so both are
            // read.
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // A cancelled or empty pick returns RESULT_CANCELED, and the given list is not returned.
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The limit defaults to 10 and covers the given items as well as the new ones.
        int maxCount = getIntent().getIntExtra("EXTRA_NAME_MAX_SELECT_COUNT", 10);
        ArrayList<PickPicListAdapter.Item> selected = new ArrayList<>();
        // The given items are read from "EXTRA_NAME_SELECTED_IMAGE_IDS" as an ArrayList of Items;
        // they stay first and keep their sort.
        ArrayList<PickPicListAdapter.Item> given = (ArrayList<PickPicListAdapter.Item>) getIntent().getSerializableExtra("EXTRA_NAME_SELECTED_IMAGE_IDS");
        if (given != null) {
            selected.addAll(given);
        }
        for (Uri uri : uris) {
            // Example: a limit of 10 with 8 given and 3 picked adds 2, then shows the limit toast
            // and drops the third.
            if (selected.size() >= maxCount) {
                Tool.toastMsg(this, getString(R.string.over_select_limit, maxCount));
                break;
            }
            PickPicListAdapter.Item item = copyPic(uri);
            // A picture that fails to copy is skipped and takes no slot.
            if (item != null) {
                selected.add(item);
                // sort is the item's 1-based place in the whole list, e.g. 9 for the ninth.
                item.sort = selected.size();
            }
        }

        Intent result = new Intent();
        result.putExtra("EXTRA_NAME_SELECTED_PICS", selected);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Copies a picked picture into the cache dir, so imgPath is a local file path.
     */
    private PickPicListAdapter.Item copyPic(Uri uri) {
        // The copy is named by nanoTime, with no extension, so copies do not clash.
        File file = new File(Tool.getCacheDir(this), "pick_" + System.nanoTime());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies 8 KB at a time until read() returns -1 at the end of the stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any open or copy failure makes the item null, which the caller skips.
            return null;
        }

        PickPicListAdapter.Item item = new PickPicListAdapter.Item();
        item.imgPath = file.getAbsolutePath();
        String mimeType = getContentResolver().getType(uri);
        // When the resolver gives no type, image/jpeg is assumed.
        item.mimeType = mimeType != null ? mimeType : "image/jpeg";
        try {
            ExifInterface exif = new ExifInterface(item.imgPath);
            // EXIF rotation is mapped to degrees; normal, flipped or unknown values leave
            // orientation unset.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    item.orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    item.orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    item.orientation = 270;
                    break;
            }
        } catch (Exception e) {
            // An unreadable EXIF still returns the item, just without an orientation.
            e.printStackTrace();
        }
        return item;
    }
}
