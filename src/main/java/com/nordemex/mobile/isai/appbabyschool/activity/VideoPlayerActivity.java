/*
 * Plays one stored media file, picked from the path array and index in the intent extras. The path
 * is turned into a URL by ApiHelper.getQiniuUrl and played in a VideoView with the standard media
 * controls. Playback starts as soon as the player is prepared.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;

/**
 * Plays the stored video or audio file of "EXTRA_NAME_IMAGES" at "EXTRA_NAME_IMAGE_INDEX".
 */
public class VideoPlayerActivity extends BaseActivity {
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        initView();

        String[] files = getIntent().getStringArrayExtra("EXTRA_NAME_IMAGES");
        int index = getIntent().getIntExtra("EXTRA_NAME_IMAGE_INDEX", 0);
        // The path array must be present and the index must be within it.
        mVideoView.setVideoURI(Uri.parse(ApiHelper.getQiniuUrl(files[index])));
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(getString(R.string.title_activity_video_player));
        hiddenHeaderRightBtn();
        mVideoView = (VideoView) findViewById(R.id.video_player_vv);
        // The MediaController provides play, pause and seek for the video view.
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // start() is called once the player is prepared, so playback begins without a tap.
                mVideoView.start();
            }
        });
    }
}
