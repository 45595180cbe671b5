/*
 * Cuts a video to its first TRIM_MAX_DURATION seconds without re-encoding and returns the new MP4
 * as a file: Uri. onCreate shows the processing dialog and runs trimVideo on a new thread.
 * trimVideo copies compressed samples from a MediaExtractor to a MediaMuxer. The result goes back
 * to the UI thread, which dismisses the dialog, sets RESULT_OK or RESULT_CANCELED and finishes.
 * Both ends of the copy are released on every path.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Copies the first video and audio track of "VIDEO_FILE_PATH" into a new MP4 in the cache dir,
 * cut to "TRIM_MAX_DURATION" seconds, and returns it as a file: Uri.
 */
public class VideoTrimActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = getIntent().getStringExtra("VIDEO_FILE_PATH");
        // The limit is in seconds and defaults to VIDEO_MAX_DURATION.
        final int maxDuration = getIntent().getIntExtra("TRIM_MAX_DURATION", VIDEO_MAX_DURATION);

        showProgressDialog(R.string.processing);
        // The copy runs off the main thread because reading and writing the whole file blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File outFile = trimVideo(path, maxDuration);
                // Results, dialogs and finish() all have to run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (outFile == null) {
                            Tool.toastMsg(VideoTrimActivity.this, R.string.code_error_upload_file_fail);
                            setResult(RESULT_CANCELED);
                        } else {
                            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(outFile)));
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * @return the new file, or null when the video can't be read
     */
    private File trimVideo(String path, int maxDuration) {
        File outFile = new File(Tool.getCacheDir(this), "trim_" + System.currentTimeMillis() + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(this, Uri.parse(path), null);
            muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // source track -> muxer track, for the first video and the first audio track
            SparseIntArray trackMap = new SparseIntArray();
            boolean hasVideo = false, hasAudio = false;
            int bufferSize = 1024 * 1024;
            // Example: tracks video, audio, audio map source 0 and 1 to the muxer and skip 2; a
            // second video track is skipped too.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if ((!hasVideo && mime.startsWith("video/")) || (!hasAudio && mime.startsWith("audio/"))) {
                    if (mime.startsWith("video/")) hasVideo = true;
                    else hasAudio = true;
                    extractor.selectTrack(i);
                    // Every track must be added before muxer.start(), which is why this loop runs
                    // first.
                    trackMap.put(i, muxer.addTrack(format));
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        // The buffer must hold the largest sample: 1 MB, or the track's declared
                        // maximum input size if larger.
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (!hasVideo) {
                // Throwing here reaches the catch, which deletes the empty output and returns
                // null.
                throw new IllegalArgumentException("no video track: " + path);
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, Uri.parse(path));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            if (rotation != null) {
                // The source rotation is copied as a hint so the video plays upright; it must be
                // set before start().
                muxer.setOrientationHint(Integer.parseInt(rotation));
            }

            muxer.start();
            // Seconds to microseconds as a long: 300 becomes 300000000, which does not overflow
            // int math here.
            long endUs = maxDuration * 1000000L;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                // A negative size means every selected track has run out of samples.
                if (info.size < 0) break;
                info.presentationTimeUs = extractor.getSampleTime();
                // The first sample of any selected track past the limit ends the copy for all
                // tracks.
                if (info.presentationTimeUs > endUs) break;
                // MediaExtractor.SAMPLE_FLAG_SYNC has the value of MediaCodec.BUFFER_FLAG_KEY_FRAME
                info.flags = extractor.getSampleFlags();
                // trackMap turns the extractor's track index into the muxer's index for that
                // track.
                muxer.writeSampleData(trackMap.get(extractor.getSampleTrackIndex()), buffer, info);
                extractor.advance();
            }
            // stop() writes the MP4 header and makes the file playable.
            muxer.stop();
            return outFile;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure deletes the partial output, so a null result leaves no stray file.
            outFile.delete();
            return null;
        } finally {
            // The extractor is released whether the copy succeeded or not.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException e) {
                    // release() stops a started muxer, which throws after a failed write
                    e.printStackTrace();
                }
            }
        }
    }
}
