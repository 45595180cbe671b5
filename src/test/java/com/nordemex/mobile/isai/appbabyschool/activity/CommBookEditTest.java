/*
 * Robolectric tests that drive CommBookEditActivity as teacher and as parent, then check what
 * reached the shared record list and the server's JSON state. The helper open either fetches the
 * list and hands it to the activity through the static CommBookEditActivity.mCommBookList, or
 * clears that field and passes a record id. show then builds the activity and waits until the
 * teacher form has children, which is the sign that the record's struct has loaded. Form inputs
 * are located by view tag: a dropdown carries its option list, and other inputs carry their struct
 * key as a string. Pictures enter either through the camera path (takePicture, which waits for the
 * upload key) or through the picker path (attach); confirm presses the header button and then the
 * dialog's positive button.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import static com.nordemex.mobile.isai.appbabyschool.activity.CommBookEditActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.nordemex.mobile.isai.appbabyschool.AppTestBase;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter.Item;
import com.nordemex.mobile.isai.appbabyschool.fragment.ParentCommBookReviewFragment;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.vo.CommBookStruct;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordCommBook;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommBookEditTest extends AppTestBase {
    /**
     * The same list object the activity edits in place; share sets it and open sets it to null
     * when opening by id. Paging writes the current inputs into their record, so tests read saved
     * values from here after pressing next or prev.
     */
    private List<SchoolRecordCommBook> mList;

    /** Dropdowns write their keys and draw follow-ups; inputs are saved on paging; leave hides the teacher part. */
    @Test
    public void teacherFillsForm() throws Exception {
        // Teacher mode on index 0 of the shared list, with the form editable.
        CommBookEditActivity a = open("teacher", 0, intent().putExtra(EXTRA_NAME_FOR_MGR, true));
        View form = a.findViewById(R.id.comm_book_edit_teacher_layout);
        // The dropdown whose first option has id 111; choosing row 2 replaces stored key 111 with
        // the chosen option's key and draws its follow-up field, tagged 114.
        dropdown(form, 111).performClick();
        pick(AlertDialog.BUTTON_POSITIVE, 2);
        dropdown(form, 131).performClick();
        // Toggling rows 1 and 0 of the second dropdown; the assertions below expect keys 132 and
        // 133 stored and 131 gone afterwards.
        pick(AlertDialog.BUTTON_POSITIVE, 1, 0);
        ((EditText) find(form, "114"::equals)).setText("不餓");
        ((EditText) find(form, "141"::equals)).setText("37.2");
        // Clicking the input tagged 142 is expected to store "1".
        find(form, "142"::equals).performClick();
        // The tagged time view has no click listener of its own, so the loop climbs to the first
        // ancestor that has one.
        View time = find(form, "121"::equals);
        while (!time.hasOnClickListeners()) time = (View) time.getParent();
        time.performClick();
        // Runs the main looper so the time-picker DialogFragment is added before it is looked up.
        idle();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        // Nine hours five minutes must be saved zero-padded as "09:05".
        picker.updateTime(9, 5);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ticking leave hides the whole teacher form, yet the values typed before stay in the
        // record.
        a.findViewById(R.id.common_book_leave_cb).performClick();
        assertEquals(View.GONE, form.getVisibility());
        // Paging forward is what saves record 0, so every assertion below reads mList.get(0).
        a.findViewById(R.id.comm_book_edit_next_btn).performClick();

        Map<String, String> data = mList.get(0).getData();
        assertFalse(data.containsKey("111"));
        assertEquals("不餓", data.get("114"));
        assertTrue(data.containsKey("113") && !data.containsKey("131") && data.containsKey("132") && data.containsKey("133"));
        assertEquals("37.2", data.get("141"));
        assertEquals("1", data.get("142"));
        assertEquals("09:05", data.get("121"));
        assertEquals(1, mList.get(0).isLeave);
        // The name shown is now the next record's, and its form is visible again because only
        // record 0 was marked as on leave.
        assertEquals("王小美", ((TextView) a.findViewById(R.id.comm_book_edit_student_name)).getText().toString());
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    /** A dropdown with no stored choice stores its first option; Cancel writes nothing. */
    @Test
    public void dropdownDefaultsAndCancel() throws Exception {
        // Removing key 111 from server record 201 before opening leaves that dropdown with no
        // stored choice when the activity loads it.
        record("commBooks", "schoolRecord_id", 201).getAsJsonObject("data").remove("111");
        CommBookEditActivity a = open("teacher", 0, intent().putExtra(EXTRA_NAME_FOR_MGR, true));
        View form = a.findViewById(R.id.comm_book_edit_teacher_layout);
        // The dropdown's first child shows the first option's text even though nothing was chosen.
        assertEquals("吃完", ((TextView) ((ViewGroup) dropdown(form, 111)).getChildAt(0)).getText().toString());
        dropdown(form, 111).performClick();
        // Cancel after touching row 2 must leave the first option's key, which was written when
        // the form was drawn, with no key 113 and no follow-up field.
        pick(AlertDialog.BUTTON_NEGATIVE, 2);

        Map<String, String> data = mList.get(0).getData();
        assertTrue(data.containsKey("111"));
        assertFalse(data.containsKey("113"));
        assertNull(find(form, "114"::equals));
    }

    /** A camera picture goes up to the stand-in and into the record's fileList. */
    @Test
    public void teacherUploadsCameraPicture() throws Exception {
        // The record at index 0 already holds one file, so the camera picture becomes the second
        // entry.
        CommBookEditActivity a = open("teacher", 0, intent().putExtra(EXTRA_NAME_FOR_MGR, true));
        byte[] png = seedPng();
        String key = takePicture(a, png);
        // Pressing next saves the new file into the record.
        a.findViewById(R.id.comm_book_edit_next_btn).performClick();

        assertEquals(2, mList.get(0).fileList.size());
        assertEquals(key, mList.get(0).fileList.get(1).filePath);
        // Downloads the image back by its key to prove that the uploaded bytes match the seed
        // picture.
        try (java.io.InputStream in = new URL(ApiHelper.getImgUrl(key)).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    /** A parent's review uploads the reply picture first, then carries its key and the note; the screen closes. */
    @Test
    public void parentReviewsWithReplyFile() throws Exception {
        // The parent reaches the editor through the review list, which supplies the intent and the
        // shared list.
        signIn("parent");
        CommBookEditActivity a = show(tapFirstReviewRecord(ParentCommBookReviewFragment.class));
        File pic = new File(mApp.getCacheDir(), "reply.png");
        Files.write(pic.toPath(), seedPng());
        // Opening marks the record read on the server; the test waits until parentReviewTime no
        // longer starts with 1900 before sending the reply.
        waitFor(() -> !record("commBooks", "schoolRecord_id", 201).get("parentReviewTime").getAsString().startsWith("1900"));
        // Attaches a real cache file so that the reply upload succeeds.
        attach(a, pic);
        ((EditText) a.findViewById(R.id.comm_book_edit_parent_note)).setText("謝謝老師");
        ((EditText) find(a.findViewById(R.id.comm_book_edit_parent_layout), "211"::equals)).setText("稀飯");
        // After confirm, the picture goes up first; its key then becomes parentReplyMsg and the
        // first parentReplyFileList path.
        confirm(a);
        waitFor(a::isFinishing);

        JsonObject rec = record("commBooks", "schoolRecord_id", 201);
        String key = rec.get("parentReplyMsg").getAsString();
        assertTrue(key.startsWith("img_2001_"));
        assertEquals(key, rec.getAsJsonArray("parentReplyFileList").get(0).getAsJsonObject().get("filePath").getAsString());
        // The server keeps uploaded files as Base64 text under their key.
        assertEquals(Base64.getEncoder().encodeToString(seedPng()), mServer.state().getAsJsonObject("files").get(key).getAsString());
        assertEquals("謝謝老師", rec.get("parentNote").getAsString());
        assertEquals("稀飯", rec.getAsJsonObject("data").get("211").getAsString());
    }

    /** Without parent uploads: the recorded reply goes up and its key arrives as the record's parentReplyMsg. */
    @Test
    public void parentReviewsWithRecordedReply() throws Exception {
        // Turns off parent uploads on struct 11, so the reply comes from the audio recorder
        // instead of the picture grid.
        record("commBookStructs", "commBookStruct_id", 11).addProperty("enableParentUpload", 0);
        // The microphone feature must be present for the record button to start the recorder.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        CommBookEditActivity a = open("parent", 0, intent().putExtra(EXTRA_NAME_IS_PARENT_REVIEW, true)
                .putExtra(EXTRA_NAME_SUBMIT_BTN_NAME, R.string.signed_review));
        File audio = new File(mApp.getCacheDir(), "reply.m4a");
        Files.write(audio.toPath(), new byte[]{1, 2, 3});
        a.findViewById(R.id.comm_book_edit_parent_audio_record_btn).performClick();
        // Answers the recorder with a file Uri that points at the three-byte cache file.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        ((EditText) a.findViewById(R.id.comm_book_edit_parent_note)).setText("謝謝老師");
        confirm(a);
        waitFor(a::isFinishing);

        JsonObject rec = record("commBooks", "schoolRecord_id", 201);
        String key = rec.get("parentReplyMsg").getAsString();
        assertTrue(key.startsWith("audio_2001_"));
        // "AQID" is the Base64 form of the bytes 1, 2, 3 written above.
        assertEquals("AQID", mServer.state().getAsJsonObject("files").get(key).getAsString());
        assertEquals("謝謝老師", rec.get("parentNote").getAsString());
    }

    /** A record the teacher has not reviewed (review time zero) offers the parent the upload row. */
    @Test
    public void parentUploadRowShowsForUnreviewedRecord() throws Exception {
        // The epoch formatted in the local zone gives a review time that the activity reads as
        // zero, meaning the teacher has not reviewed the record.
        record("commBooks", "schoolRecord_id", 201).addProperty("teacherReviewTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0)));
        CommBookEditActivity a = open("parent", 0, intent().putExtra(EXTRA_NAME_IS_PARENT_REVIEW, true));
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_file_ll).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.upload_file_gv).getVisibility());
    }

    /** Error path: when the reply file cannot go up, no review is sent and the screen stays. */
    @Test
    public void failedReplyUploadSendsNoReview() throws Exception {
        CommBookEditActivity a = open("parent", 0, intent().putExtra(EXTRA_NAME_IS_PARENT_REVIEW, true)
                .putExtra(EXTRA_NAME_SUBMIT_BTN_NAME, R.string.signed_review));
        // The file was never written, so the reply upload fails before any review is sent.
        attach(a, new File(mApp.getCacheDir(), "gone.png"));
        ((EditText) a.findViewById(R.id.comm_book_edit_parent_note)).setText("謝謝老師");
        confirm(a);
        // The upload-failure toast is the signal that the error path ran; the screen stays open
        // and parentNote remains empty on the server.
        waitFor(() -> mApp.getString(R.string.code_error_upload_file_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("", record("commBooks", "schoolRecord_id", 201).get("parentNote").getAsString());
    }

    /** Review windows: a parent can no longer sign once the teacher replied or a day after the last reply day; a teacher six days after. */
    @Test
    public void reviewClosesOutsideItsWindow() throws Exception {
        // Record 201 gets a teacher review today, which closes the parent's window on it.
        record("commBooks", "schoolRecord_id", 201).addProperty("teacherReviewTime", LocalDate.now() + " 00:00:00");
        // Record 202 is moved to three days ago, past the parent's window of one day after the
        // last reply day.
        record("commBooks", "schoolRecord_id", 202).addProperty("issueTime", LocalDate.now().minusDays(3) + " 08:00:00");
        // Indexes 0 and 1 open those two records in turn, and both must be closed to the parent.
        for (int i = 0; i < 2; i++) {
            CommBookEditActivity a = open("parent", 0, intent().putExtra(EXTRA_NAME_IS_PARENT_REVIEW, true)
                    .putExtra(EXTRA_NAME_SELECTED_INDEX, i).putExtra(EXTRA_NAME_SUBMIT_BTN_NAME, R.string.signed_review));
            assertNotEquals(View.VISIBLE, a.findViewById(R.id.header_right_btn).getVisibility());
            assertFalse(a.findViewById(R.id.comm_book_edit_parent_note).isFocusable());
        }
        // Record 203, opened by id, must already be outside the teacher's six-day window.
        CommBookEditActivity a = open("teacher", 203, intent());
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.header_right_btn).getVisibility());
        assertFalse(a.findViewById(R.id.comm_book_edit_teacher_reply).isFocusable());
    }

    /** Pictures taken on one record are not carried into the next record's files. */
    @Test
    public void picturesDoNotCarryOverWhenPaging() throws Exception {
        // Starts on index 1: one picture is taken there, the test pages to index 2, takes another
        // there, then pages back so that index 2 is saved too.
        CommBookEditActivity a = open("teacher", 0, intent().putExtra(EXTRA_NAME_FOR_MGR, true).putExtra(EXTRA_NAME_SELECTED_INDEX, 1));
        takePicture(a, seedPng());
        a.findViewById(R.id.comm_book_edit_next_btn).performClick();
        String key = takePicture(a, seedPng());
        a.findViewById(R.id.comm_book_edit_prev_btn).performClick();

        // Each record ends with exactly one file, and record 2's file is the second picture, so
        // nothing from index 1 leaked into it.
        assertEquals(1, mList.get(1).fileList.size());
        assertEquals(1, mList.get(2).fileList.size());
        assertEquals(key, mList.get(2).fileList.get(0).filePath);
    }

    /** Leaving the screen before the record's struct arrives saves nothing into the record and does not crash. */
    @Test
    public void pauseBeforeStructLoadsKeepsRecord() throws Exception {
        // An unknown struct id makes the struct load fail; the toast waited for below marks that
        // point.
        share("teacher").get(0).commBookStructId = 999;
        String note = mList.get(0).teacherNote;
        ActivityController<CommBookEditActivity> c = Robolectric.buildActivity(CommBookEditActivity.class, intent().putExtra(EXTRA_NAME_FOR_MGR, true)).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Pausing with no struct loaded must not copy empty inputs over the record's teacherNote.
        c.pause();
        assertEquals(note, mList.get(0).teacherNote);
    }

    /** A rotation rebuilds the screen on the same record from the shared list. */
    @Test
    public void rotationKeepsRecord() throws Exception {
        // The static list outlives the activity, so recreate reopens index 1 without fetching
        // again.
        share("teacher");
        ActivityController<CommBookEditActivity> c = Robolectric.buildActivity(CommBookEditActivity.class, intent().putExtra(EXTRA_NAME_FOR_MGR, true).putExtra(EXTRA_NAME_SELECTED_INDEX, 1)).setup();
        c.recreate();
        ViewGroup form = c.get().findViewById(R.id.comm_book_edit_teacher_layout);
        // The rebuilt activity loads its struct again, so the test waits until the form has
        // children.
        waitFor(() -> form.getChildCount() > 0);
        assertEquals(mList.get(1).studentName, ((TextView) c.get().findViewById(R.id.comm_book_edit_student_name)).getText().toString());
    }

    /** The teacher answers the parent's note with a reply and the telephone flag. */
    @Test
    public void teacherRepliesToParentNote() throws Exception {
        // Opening by id clears the shared list, so the activity fetches record 202 itself.
        CommBookEditActivity a = open("teacher", 202, intent());
        ((EditText) a.findViewById(R.id.comm_book_edit_teacher_reply)).setText("會留意晚餐");
        a.findViewById(R.id.comm_book_edit_teacher_reply_tel).performClick();
        confirm(a);
        waitFor(a::isFinishing);

        JsonObject rec = record("commBooks", "schoolRecord_id", 202);
        assertEquals("會留意晚餐", rec.get("teacherReply").getAsString());
        assertEquals(1, rec.get("teacherTelReply").getAsInt());
        // Submitting must stamp a real review time, replacing the 1900-01-01 value.
        assertNotEquals("1900-01-01 00:00:00", rec.get("teacherReviewTime").getAsString());
    }

    /**
     * Every test starts CommBookEditActivity with an explicit component.
     */
    private Intent intent() {
        return new Intent(mApp, CommBookEditActivity.class);
    }

    /**
     * With a positive id, the activity must fetch that record itself, so both the static list and
     * mList are cleared and the id goes in an extra. Otherwise the signed-in account's list is
     * shared, and the selected-index extra, or its default, picks the record.
     */
    private CommBookEditActivity open(String account, long id, Intent intent) throws Exception {
        if (id > 0) {
            signIn(account);
            CommBookEditActivity.mCommBookList = mList = null;
            intent.putExtra("EXTRA_NAME_CONTACT_BOOK_ID", id);
        } else share(account);
        return show(intent);
    }

    /**
     * Signs in, fetches the comm-book list synchronously through the Rx call's first emission, and
     * publishes it to the activity's static field.
     */
    private List<SchoolRecordCommBook> share(String account) {
        User u = signIn(account);
        mList = ApiHelper.getApiService().getCommBookList(u.userId, u.schoolId, u.apiToken.token).toBlocking().first();
        CommBookEditActivity.mCommBookList = mList;
        return mList;
    }

    /**
     * Form children appear only after the struct arrives asynchronously, so show waits for them
     * before returning.
     */
    private CommBookEditActivity show(Intent intent) throws Exception {
        CommBookEditActivity a = Robolectric.buildActivity(CommBookEditActivity.class, intent).setup().get();
        ViewGroup form = a.findViewById(R.id.comm_book_edit_teacher_layout);
        waitFor(() -> form.getChildCount() > 0);
        return a;
    }

    /**
     * The seed picture is stored as Base64 in the server state under "seed/photo1.png".
     */
    private byte[] seedPng() {
        return Base64.getDecoder().decode(mServer.state().getAsJsonObject("files").get("seed/photo1.png").getAsString());
    }

    /**
     * With the camera feature on, add_pic_btn shows a chooser whose row 1 starts the camera. The
     * test writes the bytes where EXTRA_OUTPUT points, using the cache dir and the Uri's last
     * segment, because the camera result carries no data. The new picture is the grid's last item,
     * and its serverPic is set once the upload finishes, so the returned key is the upload key.
     */
    private String takePicture(CommBookEditActivity a, byte[] bytes) throws Exception {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        a.findViewById(R.id.add_pic_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(mApp.getCacheDir(), out.getLastPathSegment()).toPath(), bytes);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Adapter grid = ((GridView) a.findViewById(R.id.upload_file_gv)).getAdapter();
        Item item = (Item) grid.getItem(grid.getCount() - 1);
        waitFor(() -> item.serverPic != null);
        return item.serverPic;
    }

    /**
     * No camera feature is set here, and the click is expected to start the picker directly. The
     * result hands back an ArrayList of one Item under "EXTRA_NAME_SELECTED_PICS"; the path does
     * not need to exist, which lets the failed-upload test pass a missing file.
     */
    private void attach(CommBookEditActivity a, File file) {
        a.findViewById(R.id.add_pic_btn).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Item item = new Item();
        item.imgPath = file.getPath();
        item.mimeType = "image/png";
        ArrayList<Item> items = new ArrayList<>(List.of(item));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("EXTRA_NAME_SELECTED_PICS", items));
    }

    /**
     * The header button asks for confirmation, and only the dialog's positive button sends; idling
     * afterwards lets the result reach the main thread.
     */
    private void confirm(CommBookEditActivity a) {
        a.findViewById(R.id.header_right_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The first idle lets the dialog appear; each row is clicked with its position as both
     * position and id, then the given button closes the dialog.
     */
    private void pick(int button, int... rows) {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int r : rows) d.getListView().performItemClick(null, r, r);
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Advances the main looper clock by 100 ms, running tasks that are due, including delayed
     * posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A dropdown's tag is its option list; it matches when the first option's id equals firstId.
     */
    @SuppressWarnings("unchecked")
    private static View dropdown(View form, long firstId) {
        return find(form, t -> t instanceof List && ((List<CommBookStruct>) t).get(0).commBookStruct_id == firstId);
    }

    /**
     * Depth-first search that tests each view before its children and returns the first match, or
     * null if none matches. Views without a tag pass null to the predicate, which the predicates
     * used here reject.
     */
    private static View find(View v, Predicate<Object> tag) {
        if (tag.test(v.getTag())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }
}
