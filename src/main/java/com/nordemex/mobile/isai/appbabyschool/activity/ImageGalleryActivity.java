/*
 * Pages through server pictures one at a time, with an optional title per picture and an "n of
 * total" counter. The image paths, titles and start index come from the intent extras. showImage
 * is the only place that changes mIndex; it also sets the prev and next buttons. With the download
 * flag set, a button queues the shown picture in the system DownloadManager.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;

/**
 * Shows the stored pictures of "EXTRA_NAME_IMAGES" one at a time, with their titles, and
 * downloads the shown one when "EXTRA_NAME_ENABLE_DOWNLOAD" is set.
 */
public class ImageGalleryActivity extends BaseActivity {
    private TextView mTitleTv, mIndexTv;
    private ImageView mImageIv;
    private Button mPrevBtn, mNextBtn;
    private String[] mImages, mTitles;
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        // Both arrays are read before showImage runs, since it indexes them. mImages must be
        // non-null; mTitles may be null but, if set, needs an entry for each picture.
        mImages = getIntent().getStringArrayExtra("EXTRA_NAME_IMAGES");
        mTitles = getIntent().getStringArrayExtra("EXTRA_NAME_TITLES");
        initView();
        // The start index must lie within mImages; it is used without a range check.
        showImage(getIntent().getIntExtra("EXTRA_NAME_IMAGE_INDEX", 0));
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(getString(R.string.title_activity_image_gallery));
        hiddenHeaderRightBtn();
        mTitleTv = (TextView) findViewById(R.id.image_gallery_title_tv);
        mIndexTv = (TextView) findViewById(R.id.image_gallery_index_tv);
        mImageIv = (ImageView) findViewById(R.id.image_gallery_iv);
        mPrevBtn = (Button) findViewById(R.id.image_gallery_prev_btn);
        mNextBtn = (Button) findViewById(R.id.image_gallery_next_btn);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prev and next buttons are enabled only when the neighbour exists, which
                // keeps mIndex in range.
                showImage(mIndex - 1);
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mIndex + 1);
            }
        });
        Button downloadBtn = (Button) findViewById(R.id.image_gallery_download_btn);
        // Without the flag the download button keeps the visibility the layout gives it and gets
        // no listener.
        if (getIntent().getBooleanExtra("EXTRA_NAME_ENABLE_DOWNLOAD", false)) {
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download();
                }
            });
        }
    }

    private void showImage(int index) {
        mIndex = index;
        mTitleTv.setText(mTitles != null ? mTitles[index] : null);
        // The counter is 1-based: index 0 of 3 pictures reads as 1 of 3.
        mIndexTv.setText(getString(R.string.image_gallery_index_format, index + 1, mImages.length));
        mPrevBtn.setEnabled(index > 0);
        // Next is enabled only below the last index, e.g. for index 0 and 1 of 3.
        mNextBtn.setEnabled(index < mImages.length - 1);
        // Paths are turned into full URLs by ApiHelper.getImgUrl and loaded by Glide into the
        // single image view.
        Glide.with(this).load(ApiHelper.getImgUrl(mImages[index])).into(mImageIv);
    }

    private void download() {
        // The download uses the same URL that is shown, for the picture at mIndex.
        Uri uri = Uri.parse(ApiHelper.getImgUrl(mImages[mIndex]));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to this app's external Downloads dir under the URL's last path segment, so
        // the same name overwrites or clashes.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        Tool.toastMsg(this, R.string.image_gallery_download_started);
    }
}
