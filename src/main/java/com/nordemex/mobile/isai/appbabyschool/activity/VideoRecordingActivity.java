package com.nordemex.mobile.isai.appbabyschool.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.nordemex.mobile.isai.appbabyschool.utils.Tool;

import java.io.File;

/**
 * Records at most VIDEO_MAX_DURATION seconds with the camera app into the cache dir and returns
 * the file as a file: Uri.
 */
public class VideoRecordingActivity extends BaseActivity {
    private static final int REQUEST_CAPTURE = 1;
    /** Static like CommBookEditActivity.mTakeFile: this activity may be recreated while the camera runs. */
    private static File mVideoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        mVideoFile = new File(Tool.getCacheDir(this), "video_" + System.currentTimeMillis() + ".mp4");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_MAX_DURATION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mVideoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mVideoFile)));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
