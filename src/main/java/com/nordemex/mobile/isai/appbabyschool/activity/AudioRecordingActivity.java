/*
 * Records microphone audio to an m4a file in the cache dir and returns it as a file: Uri. One
 * button toggles between states: mRecorder being non-null means a recording is running. A tap then
 * stops it, otherwise it starts, asking for RECORD_AUDIO first if needed and starting once
 * granted. A MediaRecorder info callback stops it at AUDIO_MAX_DURATION seconds. Stopping sets the
 * result, releases the recorder and finishes; onDestroy releases a recorder that is still running.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;

import java.io.File;

/**
 * Records at most AUDIO_MAX_DURATION seconds from the microphone into the cache dir; the button
 * starts, then stops, and the file comes back as a file: Uri.
 */
public class AudioRecordingActivity extends BaseActivity {
    private static final int REQUEST_PERMISSION = 1;

    private Chronometer mStatusTv;
    private Button mRecordBtn;
    private MediaRecorder mRecorder;
    private File mAudioFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recording);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(getString(R.string.title_activity_audio_recording));
        hiddenHeaderRightBtn();
        mStatusTv = (Chronometer) findViewById(R.id.audio_recording_status_tv);
        // Before recording, the chronometer only shows a hint with the limit in seconds; its
        // format is swapped in startRecording.
        mStatusTv.setText(getString(R.string.audio_recording_hint, AUDIO_MAX_DURATION));
        mRecordBtn = (Button) findViewById(R.id.audio_recording_btn);
        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startRecording nulls mRecorder on failure and stopRecording always nulls it, so
                // non-null means a recording is running.
                if (mRecorder != null) {
                    stopRecording();
                } else if (ContextCompat.checkSelfPermission(AudioRecordingActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    ActivityCompat.requestPermissions(AudioRecordingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, since this is the only request made. A cancelled dialog
        // gives an empty grantResults and falls to the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            Tool.toastMsg(this, R.string.media_permission_denied);
        }
    }

    private void startRecording() {
        // The name carries the current time in milliseconds, so each recording gets its own file.
        mAudioFile = new File(Tool.getCacheDir(this), "audio_" + System.currentTimeMillis() + ".m4a");
        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder, in this order
        // before prepare().
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // setMaxDuration takes milliseconds: the default 300 seconds becomes 300000.
        mRecorder.setMaxDuration(AUDIO_MAX_DURATION * 1000);
        mRecorder.setOutputFile(mAudioFile.getAbsolutePath());
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching the limit ends the screen just as a tap on stop does, returning what
                // was recorded.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            Tool.toastMsg(this, R.string.code_error_general);
            return;
        }
        mStatusTv.setFormat(getString(R.string.audio_recording_elapsed_format));
        // Setting the base to now makes the chronometer count from zero when recording starts.
        mStatusTv.setBase(SystemClock.elapsedRealtime());
        mStatusTv.start();
        mRecordBtn.setText(R.string.audio_recording_stop);
    }

    private void stopRecording() {
        mStatusTv.stop();
        try {
            mRecorder.stop();
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mAudioFile)));
        } catch (RuntimeException e) {
            // stop() right after start() has no data to write
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        // The recorder is released in both branches, and the screen finishes either way.
        mRecorder.release();
        mRecorder = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving mid-recording releases the recorder without stop(), and no result is set.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        super.onDestroy();
    }
}
