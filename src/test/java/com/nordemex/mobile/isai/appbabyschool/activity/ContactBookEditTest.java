/*
 * Robolectric tests of ContactBookEditActivity as teacher and as parent: paging and saving edits,
 * review and reply windows, submission results on the server, and the message flow into
 * AddMsgActivity and ReplyMsgActivity. The list helper fetches an account's records and stores
 * them in the static ContactBookEditActivity.mContactBookList, which the activity reads by
 * selected index. A test therefore calls list (or opens the review fragment) before open, and open
 * idles the main looper so that startup posts have run. submit, started and set wrap the confirm
 * dialog, the wait for the next started activity, and the check that a server time is no longer
 * its 1900 value.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import static com.nordemex.mobile.isai.appbabyschool.activity.ContactBookEditActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nordemex.mobile.isai.appbabyschool.AppTestBase;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.fragment.ParentContactBookReviewFragment;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordContactBook;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

public class ContactBookEditTest extends AppTestBase {

    /**
     * Returns the same list object the activity will edit, so tests can assert on records after
     * paging or submitting.
     */
    private List<SchoolRecordContactBook> list(String account) {
        User u = signIn(account);
        ContactBookEditActivity.mContactBookList = ApiHelper.getApiService().getContactBookList(u.userId, u.schoolId, u.apiToken.token).toBlocking().first();
        return ContactBookEditActivity.mContactBookList;
    }

    private ContactBookEditActivity open(Intent intent) {
        ContactBookEditActivity a = Robolectric.buildActivity(ContactBookEditActivity.class, intent).setup().get();
        // Runs work posted during setup before the test touches any view.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private Intent at(int index) {
        return new Intent(mApp, ContactBookEditActivity.class).putExtra(EXTRA_NAME_SELECTED_INDEX, index);
    }

    /**
     * Parent review mode with the signed-review label on the submit button.
     */
    private Intent review(int index) {
        return at(index).putExtra(EXTRA_NAME_IS_PARENT_REVIEW, true).putExtra(EXTRA_NAME_SUBMIT_BTN_NAME, R.string.signed_review);
    }

    /**
     * Typed as TextView so that tests can call setText and getText on edit fields and buttons
     * alike.
     */
    private static TextView view(BaseActivity a, int id) {
        return a.findViewById(id);
    }

    private void submit(BaseActivity a) {
        view(a, R.id.header_right_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits by peeking, so the intent is consumed only once it exists.
     */
    private Intent started(BaseActivity a) throws InterruptedException {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Times that have not been set start with "1900" in the server JSON.
     */
    private static boolean set(JsonObject rec, String time) {
        return !rec.get(time).getAsString().startsWith("1900");
    }

    /** A teacher pages the class list; statuses, notes and leave are saved into the records. */
    @Test
    public void teacherPagesClassListSavingEdits() {
        // The teacher list has three records; the visibility of prev and next follows the
        // position, and prev is only INVISIBLE, keeping its space, on index 0.
        List<SchoolRecordContactBook> books = list("teacher");
        ContactBookEditActivity a = open(at(0).putExtra(EXTRA_NAME_FOR_MGR, true));
        View prev = a.findViewById(R.id.contact_book_edit_prev_btn), next = a.findViewById(R.id.contact_book_edit_next_btn);
        // The image row shows on record 0 and is gone on record 1.
        View files = a.findViewById(R.id.contact_book_edit_image_layout);
        assertEquals(View.VISIBLE, files.getVisibility());
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        view(a, R.id.contact_book_edit_toilet_status_abnormal).performClick();
        view(a, R.id.contact_book_edit_sleep_status_normal).performClick();
        view(a, R.id.contact_book_edit_toilet_note).setText("尿濕一次");
        view(a, R.id.contact_book_edit_teacher_note).setText("很乖");
        // Pressing next saves record 0's inputs before showing record 1.
        next.performClick();
        assertEquals(View.GONE, files.getVisibility());
        // Leave hides the toilet status group on record 1.
        view(a, R.id.contact_book_leave_cb).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.contact_book_edit_toilet_status_layout).getVisibility());
        // At index 2, the last record, next becomes INVISIBLE.
        next.performClick();
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        // Going back redraws each record from its saved data: the leave tick on 1, then the status
        // and note on 0.
        prev.performClick();
        assertTrue(((CheckBox) view(a, R.id.contact_book_leave_cb)).isChecked());
        prev.performClick();
        assertTrue(((RadioButton) view(a, R.id.contact_book_edit_toilet_status_abnormal)).isChecked());
        assertEquals("尿濕一次", view(a, R.id.contact_book_edit_toilet_note).getText().toString());
        SchoolRecordContactBook.ContactBook d = books.get(0).getData();
        // Choosing abnormal stores "1" and choosing normal stores "0", as these assertions expect.
        assertEquals("1", d.toilet);
        assertEquals("0", d.sleep);
        assertEquals("尿濕一次", d.toiletNote);
        assertEquals("很乖", d.teacherNote);
        assertEquals(0, books.get(0).isLeave);
        assertEquals(1, books.get(1).isLeave);
    }

    /** A rotation rebuilds the screen on the same record from the shared list. */
    @Test
    public void rotationKeepsRecord() {
        List<SchoolRecordContactBook> books = list("teacher");
        // Recreation must reopen index 1 from the static list and keep the header button working.
        ActivityController<ContactBookEditActivity> c = Robolectric.buildActivity(ContactBookEditActivity.class, at(1).putExtra(EXTRA_NAME_FOR_MGR, true)).setup();
        c.recreate();
        assertEquals(books.get(1).studentName, view(c.get(), R.id.contact_book_edit_student_name).getText().toString());
        c.get().findViewById(R.id.header_right_btn).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A parent opens a record from the review list: read mark sent, then the signed note submitted. */
    @Test
    public void parentReviewMarksReadAndSubmitsNote() throws Exception {
        signIn("parent");
        Intent edit = tapFirstReviewRecord(ParentContactBookReviewFragment.class);
        // The review fragment published the list while producing the intent; holding it lets the
        // test check the in-memory record as well.
        List<SchoolRecordContactBook> books = ContactBookEditActivity.mContactBookList;
        ContactBookEditActivity a = open(edit);
        // Opening marks the record read; both the server time and the local time must be set
        // before the note is sent.
        waitFor(() -> set(record("contactBooks", "schoolRecord_id", 101), "parentReviewTime") && books.get(0).parentReviewTime.getTime() > 0);
        assertEquals("", record("contactBooks", "schoolRecord_id", 101).getAsJsonObject("data").get("parentNote").getAsString());
        view(a, R.id.contact_book_edit_parent_note).setText("今晚早點睡");
        submit(a);
        waitFor(a::isFinishing);
        assertEquals("今晚早點睡", record("contactBooks", "schoolRecord_id", 101).getAsJsonObject("data").get("parentNote").getAsString());
        assertEquals("今晚早點睡", books.get(0).getData().parentNote);
    }

    /** Once the parent's reply window has passed, the note is read-only and there is no submit. */
    @Test
    public void parentCannotSignAfterReplyWindow() {
        // Even with the teacher's review time reset to zero, record 2 is past the parent's window,
        // so its existing note stays read-only with no submit.
        list("parent").get(2).teacherReviewTime = new Date(0);
        ContactBookEditActivity a = open(review(2));
        assertEquals("謝謝老師，回家會繼續練習。", view(a, R.id.contact_book_edit_parent_note).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.header_right_btn).getVisibility());
        assertFalse(a.findViewById(R.id.contact_book_edit_parent_note).isFocusable());
    }

    /** A review the server rejects leaves the record unsigned and the screen open. */
    @Test
    public void rejectedParentReviewKeepsScreen() throws Exception {
        SchoolRecordContactBook book = list("parent").get(0);
        // An id the server does not know makes the review call fail with the not-found error.
        book.schoolRecordId = 999;
        ContactBookEditActivity a = open(review(0));
        view(a, R.id.contact_book_edit_parent_note).setText("x");
        submit(a);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.code_error_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A failed review must not stamp the local review time or copy the note into the record.
        assertTrue(book.parentReviewTime.getTime() <= 0);
        assertEquals("", book.getData().parentNote);
    }

    /** A teacher replies to the parent's note with the tel flag. */
    @Test
    public void teacherRepliesWithTel() throws Exception {
        SchoolRecordContactBook book = list("teacher").get(1);
        ContactBookEditActivity a = open(at(1).putExtra(EXTRA_NAME_FOR_MGR, true));
        Button header = a.findViewById(R.id.header_right_btn);
        // Record 1 is replyable, so the header shows the signed-review label.
        assertEquals(a.getString(R.string.signed_review), header.getText().toString());
        view(a, R.id.contact_book_edit_teacher_reply).setText("會多留意");
        view(a, R.id.contact_book_edit_teacher_reply_tel).performClick();
        submit(a);
        waitFor(a::isFinishing);
        JsonObject rec = record("contactBooks", "schoolRecord_id", 102);
        assertEquals("會多留意", rec.getAsJsonObject("data").get("teacherReply").getAsString());
        assertEquals(1, rec.getAsJsonObject("data").get("teacherReplyTel").getAsInt());
        // The server fills in the replying teacher's name from the signed-in account.
        assertEquals("張美華", rec.getAsJsonObject("data").get("teacherReplyUser").getAsString());
        assertTrue(set(rec, "teacherReviewTime"));
        // A successful reply also updates the in-memory record.
        assertEquals(1, book.getData().teacherReplyTel);
        assertTrue(book.teacherReviewTime.getTime() > 0);
    }

    /** Six days after the reply period starts, the teacher can no longer reply. */
    @Test
    public void teacherCannotReplyAfterSixDays() {
        list("teacher");
        // Record 2 is beyond the six-day reply window, so the teacher reply is read-only.
        ContactBookEditActivity a = open(at(2).putExtra(EXTRA_NAME_FOR_MGR, true));
        assertEquals(View.GONE, a.findViewById(R.id.header_right_btn).getVisibility());
        assertFalse(a.findViewById(R.id.contact_book_edit_teacher_reply).isFocusable());
    }

    /** A record opened by id is loaded read-only. */
    @Test
    public void openedByIdIsReadOnly() throws Exception {
        signIn("teacher");
        // Clearing the static list forces the activity to load record 101 by id, an id given as a
        // long.
        ContactBookEditActivity.mContactBookList = null;
        ContactBookEditActivity a = open(new Intent(mApp, ContactBookEditActivity.class).putExtra("EXTRA_NAME_CONTACT_BOOK_ID", 101L));
        // The load is asynchronous, so the test waits until the student name arrives.
        waitFor(() -> view(a, R.id.contact_book_edit_student_name).getText().toString().equals("王小明"));
        assertEquals("今天在學校很開心，午餐吃得很乾淨。", view(a, R.id.contact_book_edit_teacher_note).getText().toString());
        assertFalse(a.findViewById(R.id.contact_book_edit_teacher_note).isFocusable());
        assertFalse(a.findViewById(R.id.contact_book_edit_toilet_status_abnormal).isEnabled());
        assertFalse(a.findViewById(R.id.contact_book_edit_sleep_status_good).isEnabled());
        assertFalse(a.findViewById(R.id.contact_book_leave_cb).isEnabled());
    }

    /** A record without a message starts a new one from AddMsgActivity; the record then opens its thread. */
    @Test
    public void newMessageThenThreadOpens() throws Exception {
        list("parent");
        // With the send label on the submit button, the header button starts messaging; record 0
        // has no message yet, so AddMsgActivity opens.
        ContactBookEditActivity a = open(at(0).putExtra(EXTRA_NAME_SUBMIT_BTN_NAME, R.string.add_msg_send));
        view(a, R.id.header_right_btn).performClick();
        Intent add = started(a);
        assertEquals(AddMsgActivity.class.getName(), add.getComponent().getClassName());
        AddMsgActivity m = Robolectric.buildActivity(AddMsgActivity.class, add).setup().get();
        assertEquals(m.getString(R.string.add_msg_to_format, "張美華"), view(m, R.id.add_msg_to_tv).getText().toString());
        view(m, R.id.header_right_btn).performClick();
        // An empty message is refused with a toast and nothing is sent.
        assertEquals(m.getString(R.string.add_msg_content_empty), ShadowToast.getTextOfLatestToast());
        view(m, R.id.add_msg_content_et).setText("請問明天要帶什麼？");
        view(m, R.id.header_right_btn).performClick();
        waitFor(m::isFinishing);
        // Sending links the new message to record 101; the server assigns id 502.
        long msgId = record("contactBooks", "schoolRecord_id", 101).get("msg_id").getAsLong();
        assertEquals(502, msgId);
        // The same header button now opens the thread, so the open editor has picked up the new
        // message id.
        view(a, R.id.header_right_btn).performClick();
        Intent thread = started(a);
        assertEquals(ReplyMsgActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(msgId, thread.getLongExtra("EXTRA_NAME_SUBJECT_ID", 0));
        ReplyMsgActivity r = Robolectric.buildActivity(ReplyMsgActivity.class, thread).setup().get();
        waitFor(() -> view(r, R.id.reply_msg_content_tv).getText().toString().equals("請問明天要帶什麼？"));
        assertEquals(a.getString(R.string.contact_book_comment_format, "王小明", "向日葵班"), view(r, R.id.reply_msg_title_tv).getText().toString());
    }

    /** A msgId the server does not know shows the pending-review toast instead of a thread. */
    @Test
    public void unknownMessageShowsPending() throws Exception {
        // A message id the server does not know makes the thread lookup fail; the editor shows the
        // pending-review toast and starts nothing.
        list("parent").get(0).msgId = 999;
        ContactBookEditActivity a = open(at(0).putExtra(EXTRA_NAME_SUBMIT_BTN_NAME, R.string.add_msg_send));
        view(a, R.id.header_right_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.msg_pending_review), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
