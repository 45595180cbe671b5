/*
 * Robolectric tests for the app's media activities: picture picking, video trimming and recording,
 * audio recording, the image gallery and the video player. Most start from an edit screen's
 * button, build the started activity, answer that activity's own system request, then feed its
 * result back to the editor with receiveResult. result round-trips the result intent through a
 * Parcel, so extras must survive marshalling as they would between real activities. inCache
 * asserts that returned files sit directly in the app's cache dir, and picture registers a content
 * Uri that streams the seed PNG.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.nordemex.mobile.isai.appbabyschool.AppTestBase;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter.Item;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

public class MediaTest extends AppTestBase {

    /** PickPicActivity, from add_pic_btn: the picked picture is cached and joins the upload grid. */
    @Test
    public void pickedPictureJoinsUploadGrid() throws Exception {
        // Parent review mode on the first comm book; its add_pic_btn starts PickPicActivity for a
        // result.
        CommBookEditActivity c = commBook();
        c.findViewById(R.id.add_pic_btn).performClick();
        Intent start = shadowOf(c).getNextStartedActivityForResult().intent;
        PickPicActivity p = build(PickPicActivity.class, start);
        // PickPicActivity asks the system picker in turn, and gets back a single content Uri.
        answer(p, new Intent().setData(picture("1")));
        shadowOf(c).receiveResult(start, RESULT_OK, result(p));
        // The picked content is copied into the cache dir, and the grid item's path points at that
        // copy.
        assertArrayEquals(seed("photo1.png"), Files.readAllBytes(inCache(gridItem(c).imgPath).toPath()));
    }

    /** PickPicActivity: a multiple pick stops at the max count with a toast. */
    @Test
    public void pickerStopsAtMaxCount() throws Exception {
        // Nine Items already selected with a maximum of ten leaves room for only one of the two
        // clips.
        ArrayList<Item> given = new ArrayList<>();
        for (int i = 0; i < 9; i++) given.add(new Item());
        PickPicActivity p = build(PickPicActivity.class, new Intent(mApp, PickPicActivity.class)
                .putExtra("EXTRA_NAME_MAX_SELECT_COUNT", 10).putExtra("EXTRA_NAME_SELECTED_IMAGE_IDS", given));
        ClipData clip = ClipData.newRawUri("", picture("1"));
        clip.addItem(new ClipData.Item(picture("2")));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(p, data);
        // The result holds ten Items: the nine given plus one picked, with the second dropped.
        assertEquals(10, ((ArrayList<Item>) result(p).getSerializableExtra("EXTRA_NAME_SELECTED_PICS")).size());
        assertEquals(mApp.getString(R.string.over_select_limit, 10), ShadowToast.getTextOfLatestToast());
    }

    /** VideoTrimActivity: the video is copied into a cache file, returned as a file: Uri. */
    @Test
    public void trimmedVideoComesBackFromCache() throws Exception {
        // Registers one video track for "/v" so that the trimmer can read that path; the copied
        // cache file must be non-empty.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/v"), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[8]);
        assertTrue(inCache(result(trim("/v")).getData().toString()).length() > 0);
    }

    /** VideoTrimActivity: an unreadable video cancels with a toast. */
    @Test
    public void unreadableVideoCancelsTrim() throws Exception {
        // "/x" has no registered track, so the trimmer cancels and shows the upload-failure toast.
        VideoTrimActivity t = trim("/x");
        assertEquals(RESULT_CANCELED, shadowOf(t).getResultCode());
        assertEquals(mApp.getString(R.string.code_error_upload_file_fail), ShadowToast.getTextOfLatestToast());
    }

    /** VideoRecordingActivity: the camera writes a cache file, returned as a file: Uri. */
    @Test
    public void recordedVideoComesBackFromCache() {
        VideoRecordingActivity v = build(VideoRecordingActivity.class, new Intent(mApp, VideoRecordingActivity.class));
        // The recorder starts the system video capture right away on creation.
        Intent camera = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(v).receiveResult(camera, RESULT_OK, null);
        File f = inCache(result(v).getData().toString());
        // The file Uri returned and the FileProvider Uri handed to the camera must name the same
        // cache file, under the package's ".fileprovider" authority.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), FileProvider.getUriForFile(mApp, mApp.getPackageName() + ".fileprovider", f));
    }

    /** AudioRecordingActivity, from add_audio_btn: the recording becomes the upload's audio item. */
    @Test
    public void recordedAudioJoinsUploadGrid() throws Exception {
        // The microphone feature and the RECORD_AUDIO grant are both needed before add_audio_btn
        // starts the recorder.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CommBookEditActivity c = commBook();
        c.findViewById(R.id.add_audio_btn).performClick();
        Intent start = shadowOf(c).getNextStartedActivityForResult().intent;
        AudioRecordingActivity r = build(AudioRecordingActivity.class, start);
        // The first click starts recording and the second stops it and returns the result.
        r.findViewById(R.id.audio_recording_btn).performClick();
        r.findViewById(R.id.audio_recording_btn).performClick();
        shadowOf(c).receiveResult(start, RESULT_OK, result(r));
        assertEquals("audio/mpeg", gridItem(c).mimeType);
        // Called only for its assertion that the recording lies in the cache dir.
        inCache(gridItem(c).imgPath);
    }

    /** ImageGalleryActivity, from a contact book: pages its pictures, downloads the shown one. */
    @Test
    public void galleryPagesAndDownloads() throws Exception {
        User u = signIn("parent");
        // No selected index is given, so the editor shows the default record of the parent's list,
        // whose preview button opens a two-picture gallery.
        ContactBookEditActivity.mContactBookList = ApiHelper.getApiService().getContactBookList(u.userId, u.schoolId, u.apiToken.token).toBlocking().first();
        ContactBookEditActivity c = build(ContactBookEditActivity.class, new Intent(mApp, ContactBookEditActivity.class));
        c.findViewById(R.id.contact_book_edit_image_preview_btn).performClick();
        ImageGalleryActivity g = build(ImageGalleryActivity.class, shadowOf(c).getNextStartedActivity());
        TextView index = g.findViewById(R.id.image_gallery_index_tv);
        assertEquals("1/2", index.getText().toString());
        g.findViewById(R.id.image_gallery_next_btn).performClick();
        assertEquals("2/2", index.getText().toString());
        g.findViewById(R.id.image_gallery_download_btn).performClick();
        // The download button enqueues a DownloadManager request for the picture shown, here the
        // second one.
        DownloadManager.Request req = shadowOf(mApp.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(ApiHelper.getImgUrl("seed/photo1.png"), shadowOf(req).getUri().toString());
    }

    /** VideoPlayerActivity, from a comm book's class video: plays it once prepared. */
    @Test
    public void playerPlaysStoredVideo() throws Exception {
        // Setting fileType 2 on record 201's first class file makes common_file_btn open the video
        // player instead of the image gallery.
        record("commBooks", "schoolRecord_id", 201).getAsJsonArray("commFileList").get(0).getAsJsonObject().addProperty("fileType", 2);
        CommBookEditActivity c = commBook();
        c.findViewById(R.id.common_file_btn).performClick();
        VideoPlayerActivity v = build(VideoPlayerActivity.class, shadowOf(c).getNextStartedActivity());
        ShadowVideoView vv = shadowOf((VideoView) v.findViewById(R.id.video_player_vv));
        assertEquals(ApiHelper.getQiniuUrl("seed/class1.png"), vv.getVideoURIString());
        // Firing the prepared listener by hand stands for the player becoming ready; the player
        // must then start playback.
        vv.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, vv.getCurrentVideoState());
    }

    /**
     * Opens record 0 of the parent's comm books in review mode and waits until the struct has
     * drawn the form.
     */
    private CommBookEditActivity commBook() throws Exception {
        User u = signIn("parent");
        CommBookEditActivity.mCommBookList = ApiHelper.getApiService().getCommBookList(u.userId, u.schoolId, u.apiToken.token).toBlocking().first();
        CommBookEditActivity c = build(CommBookEditActivity.class, new Intent(mApp, CommBookEditActivity.class)
                .putExtra(CommBookEditActivity.EXTRA_NAME_IS_PARENT_REVIEW, true));
        waitFor(() -> ((ViewGroup) c.findViewById(R.id.comm_book_edit_teacher_layout)).getChildCount() > 0);
        return c;
    }

    /**
     * Each test adds one file, so the grid's first item is the new one.
     */
    private static Item gridItem(Activity c) {
        return (Item) ((GridView) c.findViewById(R.id.upload_file_gv)).getAdapter().getItem(0);
    }

    /**
     * Trimming runs to completion on its own, so the helper waits until the activity finishes.
     */
    private VideoTrimActivity trim(String path) throws Exception {
        VideoTrimActivity t = build(VideoTrimActivity.class, new Intent(mApp, VideoTrimActivity.class)
                .putExtra("VIDEO_FILE_PATH", path).putExtra("TRIM_MAX_DURATION", 300));
        waitFor(t::isFinishing);
        return t;
    }

    private static <T extends Activity> T build(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /**
     * Answers the last activity this one started for a result, with RESULT_OK.
     */
    private static void answer(Activity a, Intent data) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK, data);
    }

    /**
     * Asserts that the activity finished with RESULT_OK, then returns a copy unmarshalled from a
     * Parcel rather than the original intent.
     */
    private static Intent result(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        Parcel p = Parcel.obtain();
        shadowOf(a).getResultIntent().writeToParcel(p, 0);
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    /**
     * Strips a leading "file:/" so that both file Uris and plain paths can be checked against the
     * cache dir.
     */
    private File inCache(String path) {
        File f = new File(path.replaceFirst("file:/", ""));
        assertEquals(mApp.getCacheDir(), f.getParentFile());
        return f;
    }

    /**
     * Each id gives its own content Uri, and every one of them streams the seed picture's bytes.
     */
    private Uri picture(String id) {
        Uri uri = Uri.parse("content://gallery/" + id);
        shadowOf(mApp.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(seed("photo1.png")));
        return uri;
    }

    private byte[] seed(String name) {
        return Base64.getDecoder().decode(mServer.state().getAsJsonObject("files").get("seed/" + name).getAsString());
    }
}
