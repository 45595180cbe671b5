/*
 * Shows one daily contact-book record for a student and lets staff or parents edit the parts their
 * role allows: toilet, dining and sleep status with notes, the teacher note, the class note, the
 * parent note, the teacher reply and a preview of attached images. The record is taken from the
 * shared static list at an index from the intent, or, when none is bound, fetched by id from the
 * API and marked read-only. init binds the record to the views and decides from user level, review
 * flags, review times and the reply period what is visible and editable. Radio changes are written
 * into the record at once. Text fields are copied back by saveInput on pause and before prev/next.
 * The header right button submits a review, opens the record's message thread or starts a new
 * message.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter;
import com.nordemex.mobile.isai.appbabyschool.fragment.ParentContactBookReviewFragment;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.utils.ResultCodeTable;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.view.PreviewImageDialog;
import com.nordemex.mobile.isai.appbabyschool.vo.BodyParam;
import com.nordemex.mobile.isai.appbabyschool.vo.MsgSubject;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecord;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordContactBook;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactBookEditActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, View.OnLongClickListener {
    public static final String EXTRA_NAME_COMM_BOOK_STRUCT = "EXTRA_NAME_FOR_MGR";
    /**
     * Index into mContactBookList of the record to show first; validView clamps it into the list's
     * bounds, so an out-of-range value shows the first or last record.
     */
    public static final String EXTRA_NAME_SELECTED_INDEX = "EXTRA_NAME_SELECTED_INDEX";
    /**
     * String resource id for the header right button's label; zero, negative or missing hides the
     * button.
     */
    public static final String EXTRA_NAME_SUBMIT_BTN_NAME = "EXTRA_NAME_SUBMIT_BTN_NAME";
    /**
     * Serializable ArrayList of picked items. When it is non-empty it wins over web images, both
     * for the thumbnail and for what the preview button opens.
     */
    public static final String EXTRA_NAME_LOCAL_IMAGE = "EXTRA_NAME_LOCAL_IMAGE";
    /**
     * String array of server file paths, used for the preview only while no local images are given
     * and the record itself has no file list.
     */
    public static final String EXTRA_NAME_WEB_IMAGE = "EXTRA_NAME_WEB_IMAGE";
    /**
     * True when a parent opens the record to review it: the parent note can be written until the
     * teacher has reviewed, and an unreviewed record is reported as read on first bind.
     */
    public static final String EXTRA_NAME_IS_PARENT_REVIEW = "EXTRA_NAME_IS_PARENT_REVIEW";
    public static final String EXTRA_NAME_FOR_MGR = "EXTRA_NAME_FOR_MGR";

    private RadioGroup mToiletStatusRg, mDineStatusRg, mSleepStatusRg;
    private View mToiletStatusLayout, mDineStatusLayout, mSleepStatusLayout;
    private EditText mToiletNoteEt, mDineNoteEt, mSleepNoteEt;
    private TextView mStudentNameTv;
    private Button mPrevBtn, mNextBtn, mClassFileBtn, mStudentFileBtn;
    private CheckBox mIsLeaveCb;
    private EditText mTeacherNoteEt, mParentNoteEt, mTeacherReplyEt;
    private CheckBox mTeacherReplyTelCb;
    private TextView mTeacherNoteTv, mParentNoteTv, mTeacherReplyTv, mClassNoteTv, mClassNoteTitleTv;
    private ScrollView mScrollView;
    private View mParentNoteLabel, mTeacherReplyLabel, mClassNoteLabel;
    private LinearLayout mImgPreviewLl;
    private FrameLayout mImgPreviewBtn;
    private ImageView mImgPreviewIv;
    private TextView mImgPreviewTv;
    private ArrayList<PickPicListAdapter.Item> mLocalImageList;
    /**
     * Server file paths for the preview, taken from the intent or replaced by the record's own
     * file list in createUrlFileArrayData, and passed as-is to the gallery screen.
     */
    private String[] mUrlFileArr;
    /**
     * sdfMonthDay builds the reply period text shown above the parent note, in month/day form.
     */
    private SimpleDateFormat sdf, sdfMonthDay;
    private DecimalFormat df;
    /**
     * Shared with the launching screen by reference. Edits made here change the caller's objects
     * directly. It is cleared in onDestroy when the screen finishes, so a caller must set it again
     * before every launch.
     */
    public static List<SchoolRecordContactBook> mContactBookList;
    /**
     * The record on screen, either an element of mContactBookList or one fetched by id; the radio
     * handler and saveInput write into this object directly, so edits reach the shared list.
     */
    private SchoolRecordContactBook mContactBook;
    /**
     * mForMgr and mIsParentReview come from the intent; mIsTeacherReview is worked out again in
     * init for each record bound.
     */
    private boolean mForMgr, mIsParentReview, mIsTeacherReview;
    private int mCurrentIndex;
    /**
     * Kept so a second tap on the preview button closes the earlier dialog before a new one is
     * shown.
     */
    private Dialog mPreviewDialog;

    public ContactBookEditActivity() {
        // SimpleDateFormat uses the device's default locale and time zone, which sets how the
        // reply period dates read.
        sdf = new SimpleDateFormat("yyyyMMdd");
        sdfMonthDay = new SimpleDateFormat("MM/dd");
        df = new DecimalFormat("00");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_book_edit);

        // Views must be looked up before any record is bound, because init writes into them; the
        // launch intent then goes through the same path as later intents.
        initView();
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Read before validView, since init uses it to enable the leave checkbox and to decide
        // whether prev/next stay visible.
        mForMgr = intent.getBooleanExtra(EXTRA_NAME_FOR_MGR, false);
        int submitBtnNameId = intent.getIntExtra(EXTRA_NAME_SUBMIT_BTN_NAME, 0);
        if (submitBtnNameId > 0) {
            showHeaderRightBtn(submitBtnNameId);
        } else {
            hiddenHeaderRightBtn();
        }

        // These three are set before validView because init's image preview reads them;
        // createUrlFileArrayData may still replace mUrlFileArr with the record's own files.
        mIsParentReview = intent.getBooleanExtra(EXTRA_NAME_IS_PARENT_REVIEW, false);
        mLocalImageList = (ArrayList<PickPicListAdapter.Item>) intent.getSerializableExtra(EXTRA_NAME_LOCAL_IMAGE);
        mUrlFileArr = intent.getStringArrayExtra(EXTRA_NAME_WEB_IMAGE);

        // With a shared list the record is picked from it by index. Without one, mContactBook
        // keeps whatever it held, which is null on first launch.
        if (mContactBookList != null) {
            mCurrentIndex = intent.getIntExtra(EXTRA_NAME_SELECTED_INDEX, 0);
            validView();
        }

        // Loads by id only when no record is bound yet. A missing or non-positive id loads nothing
        // and leaves the screen unbound.
        if (mContactBook == null) {
            long contactBookId = intent.getLongExtra("EXTRA_NAME_CONTACT_BOOK_ID", 0L);
            if (contactBookId > 0) {
                showProgressDialog(R.string.processing);
                ApiHelper.getApiService().getContactBook(contactBookId, getUser().apiToken.token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<SchoolRecordContactBook>(getApplicationContext(), true) {
                            @Override
                            public void onNext(SchoolRecordContactBook contactBookWeb) {
                                // A null response leaves the screen unbound; no record means init
                                // never runs.
                                if (contactBookWeb == null) return;
                                mContactBook = contactBookWeb;
                                // A record fetched this way is marked disabled, so the status rows
                                // and teacher note are read-only and saveInput writes nothing back
                                // into it.
                                mContactBook.disabled = true;
                                ContactBookEditActivity.this.init();
                            }
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A parent review that is the task's only activity goes back to the main screen showing
        // the parent review list, rather than closing the task.
        if (isTaskRoot() && mIsParentReview) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("EXTRA_NAME_SHOW_CONTENT", ParentContactBookReviewFragment.class.getName());
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Styles the header right button as the blue action and routes its clicks to onClick, which
     * picks submit, reply or new message from the current state.
     */
    private void showHeaderRightBtn(int submitBtnNameId) {
        mHeaderRightBtn.setBackgroundResource(R.drawable.common_header_right_btn_blue_bg);
        mHeaderRightBtn.setText(submitBtnNameId);
        mHeaderRightBtn.setTextColor(getResources().getColor(R.color.common_header_right_btn_text_color_white));
        mHeaderRightBtn.setVisibility(View.VISIBLE);
        mHeaderRightBtn.setOnClickListener(this);
    }

    private void init() {

        // parentReviewTime, teacherReviewTime and issueTime must be non-null here, since getTime
        // is called on them. A teacher or higher gets the review button only after the parent has
        // reviewed and left a note.
        if (getUser().userLevel >= User.LEVEL_TEACHER && mContactBook.parentReviewTime.getTime() > 0 && !TextUtils.isEmpty(mContactBook.getData().parentNote)) {
            showHeaderRightBtn(R.string.signed_review);
            mIsTeacherReview = true;
        } else {
            mIsTeacherReview = false;
        }

        // Each file button appears only when the record has a path for it.
        mClassFileBtn.setVisibility(TextUtils.isEmpty(mContactBook.classFile) ? View.GONE : View.VISIBLE);
        mStudentFileBtn.setVisibility(TextUtils.isEmpty(mContactBook.studentFile) ? View.GONE : View.VISIBLE);
        mStudentNameTv.setText(mContactBook.studentName);
        mTeacherNoteTv.setText(Html.fromHtml(getString(R.string.contact_book_teacher_note_format, mContactBook.studentName)));

        // Below teacher level the class note title and teacher note heading use the parent wording
        // instead.
        if (getUser().userLevel < User.LEVEL_TEACHER) {
            mClassNoteTitleTv.setText(getString(R.string.contact_book_class_note_label_parent));
            mTeacherNoteTv.setText(Html.fromHtml(getString(R.string.contact_book_teacher_note_format_parent, mContactBook.studentName)));
        }

        // In a parent review, empty class and teacher notes are hidden, and a whole section goes
        // only when both its text and its file button are hidden.
        if (mIsParentReview) {
            if (TextUtils.isEmpty(mContactBook.commonNote)) {
                mClassNoteTv.setVisibility(View.GONE);
            }
            if (mClassNoteTv.getVisibility() == View.GONE && mClassFileBtn.getVisibility() == View.GONE) {
                findViewById(R.id.contact_book_class_note_layout).setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(mContactBook.teacherNote)) {
                mTeacherNoteEt.setVisibility(View.GONE);
            }
            if (mTeacherNoteEt.getVisibility() == View.GONE && mStudentFileBtn.getVisibility() == View.GONE) {
                findViewById(R.id.contact_book_teacher_note_layout).setVisibility(View.GONE);
            }
        }

        SchoolRecordContactBook.ContactBook data = mContactBook.getData();
        // Any non-zero isLeave ticks the box and hides the status rows and their notes.
        mIsLeaveCb.setChecked(mContactBook.isLeave != 0);
        setStatusItemsEnabled(mContactBook.isLeave != 0);
        // Status codes: "1" is abnormal and "2" is good (sleep only). Null or any other value
        // shows as normal. Each group is cleared first so check() always fires onCheckedChanged,
        // which writes the code back into the record and shows or hides the matching note field.
        mToiletStatusRg.clearCheck();
        mDineStatusRg.clearCheck();
        mSleepStatusRg.clearCheck();
        if (data.toilet != null && data.toilet.equals("1")) {
            mToiletStatusRg.check(R.id.contact_book_edit_toilet_status_abnormal);
        } else {
            mToiletStatusRg.check(R.id.contact_book_edit_toilet_status_normal);
        }

        if (data.dine != null && data.dine.equals("1")) {
            mDineStatusRg.check(R.id.contact_book_edit_dine_status_abnormal);
        } else {
            mDineStatusRg.check(R.id.contact_book_edit_dine_status_normal);
        }

        if (data.sleep != null && data.sleep.equals("1")) {
            mSleepStatusRg.check(R.id.contact_book_edit_sleep_status_abnormal);
        } else if (data.sleep != null && data.sleep.equals("2")) {
            mSleepStatusRg.check(R.id.contact_book_edit_sleep_status_good);
        } else {
            mSleepStatusRg.check(R.id.contact_book_edit_sleep_status_normal);
        }

        mToiletNoteEt.setText(data.toiletNote);
        mDineNoteEt.setText(data.dineNote);
        mSleepNoteEt.setText(data.sleepNote);

        mParentNoteEt.setText(data.parentNote);

        // A reply user value X gives the label followed by (X); a null or empty value adds
        // nothing.
        String replyUser = data.teacherReplyUser != null && data.teacherReplyUser.length() > 0
                ? "(" + data.teacherReplyUser + ")" : "";
        mTeacherReplyTv.setText(getText(R.string.contact_book_teacher_reply_label) + replyUser);
        mTeacherReplyEt.setText(data.teacherReply);
        // Only the value 1 ticks the call-back checkbox; any other value leaves it clear.
        mTeacherReplyTelCb.setChecked(data.teacherReplyTel == 1);

        mTeacherNoteEt.setText(data.teacherNote);
        mClassNoteTv.setText(mContactBook.commonNote);
        mClassNoteLabel.setVisibility(View.VISIBLE);
        mClassNoteTv.setVisibility(View.VISIBLE);

        // The record's own files must be loaded before the preview is refreshed, or the preview
        // would show the previous record's files.
        createUrlFileArrayData();
        refreshImageReader();

        // The parent note and reply sections follow whether a parent note exists; the review
        // checks further down may show them again.
        if (TextUtils.isEmpty(data.parentNote)) {
            mParentNoteLabel.setVisibility(View.GONE);
            mParentNoteTv.setVisibility(View.GONE);
            mParentNoteEt.setVisibility(View.GONE);
            mTeacherReplyLabel.setVisibility(View.GONE);
            mTeacherReplyEt.setVisibility(View.GONE);
            mTeacherReplyTelCb.setVisibility(View.GONE);
        } else {
            mParentNoteLabel.setVisibility(View.VISIBLE);
            mParentNoteTv.setVisibility(View.VISIBLE);
            mParentNoteEt.setVisibility(View.VISIBLE);
            mTeacherReplyLabel.setVisibility(View.VISIBLE);
            mTeacherReplyEt.setVisibility(View.VISIBLE);
            mTeacherReplyTelCb.setVisibility(View.VISIBLE);
        }

        // Status radios, status notes and the teacher note follow the record's disabled flag; the
        // leave checkbox also needs manager mode.
        boolean canEdit = !mContactBook.disabled;
        mIsLeaveCb.setEnabled(mForMgr && canEdit);
        for (View v : mToiletStatusRg.getTouchables()) {
            v.setEnabled(canEdit);
        }

        for (View v : mDineStatusRg.getTouchables()) {
            v.setEnabled(canEdit);
        }

        for (View v : mSleepStatusRg.getTouchables()) {
            v.setEnabled(canEdit);
        }

        mToiletNoteEt.setEnabled(canEdit);
        mDineNoteEt.setEnabled(canEdit);
        mSleepNoteEt.setEnabled(canEdit);
        Tool.setEditTextEnable(mTeacherNoteEt, canEdit);

        // The parent note and teacher reply start read-only for every record; only the review
        // branches below reopen one of them.
        Tool.setEditTextEnable(mParentNoteEt, false);
        Tool.setEditTextEnable(mTeacherReplyEt, false);
        mTeacherReplyTelCb.setClickable(false);

        // In manager mode an editable record gets isChceked set once it is shown; outside manager
        // mode prev/next are hidden.
        if (mForMgr) {
            if (!mContactBook.disabled) {
                mContactBook.isChceked = true;
            }
        } else {
            mPrevBtn.setVisibility(View.GONE);
            mNextBtn.setVisibility(View.GONE);
        }

        if (mIsParentReview) {
            // A parent can write a note only while the teacher has not reviewed; once the teacher
            // has, the submit button is hidden.
            if (mContactBook.teacherReviewTime.getTime() <= 0) {
                Tool.setEditTextEnable(mParentNoteEt, true);
                mParentNoteEt.requestFocus();
            } else {
                mHeaderRightBtn.setVisibility(View.GONE);
            }
            // The first time a parent opens an unreviewed record, a review with no comment is
            // sent. On a positive code parentReviewTime is set locally, so binding the same record
            // again does not repeat the call.
            if (mContactBook.parentReviewTime.getTime() <= 0) {
                BodyParam.ContactBookReview review = new BodyParam.ContactBookReview();
                review.userId = getUser().userId;
                review.apiToken = getUser().apiToken.token;
                review.isParentReview = 1;
                review.schoolRecordIdList = Arrays.asList(mContactBook.schoolRecordId);
                ApiHelper.getApiService().putContactBookReview(review)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<RequestResult<String>>(getApplicationContext(), false) {
                            @Override
                            public void onNext(RequestResult<String> requestResult) {
                                if (requestResult.code > 0) {
                                    mContactBook.parentReviewTime = new Date();
                                }
                            }
                        });
            }
        } else if (mIsTeacherReview) {
            Tool.setEditTextEnable(mTeacherReplyEt, true);
            mTeacherReplyTelCb.setClickable(true);
            mTeacherReplyEt.requestFocus();
        }

        // Review states show the parent note section even when the note is still empty, so the
        // parent has a field to write in.
        if (mIsParentReview || mContactBook.parentReviewTime.getTime() > 0) {
            mParentNoteLabel.setVisibility(View.VISIBLE);
            mParentNoteTv.setVisibility(View.VISIBLE);
            mParentNoteEt.setVisibility(View.VISIBLE);
        }

        if (mIsTeacherReview || mContactBook.teacherReviewTime.getTime() > 0) {
            mTeacherReplyLabel.setVisibility(View.VISIBLE);
            mTeacherReplyEt.setVisibility(View.VISIBLE);
            mTeacherReplyTelCb.setVisibility(View.VISIBLE);
        }

        // In a parent review the call-back checkbox is shown only when the teacher asked for a
        // call.
        if (mIsParentReview && data.teacherReplyTel != 1) {
            mTeacherReplyTelCb.setVisibility(View.GONE);
        }

        // The reply period starts at midnight of the issue day and moves forward parentReplyDay
        // minus one days. For example, parentReplyDay 3 with an issue day D gives a start of D+2
        // at 00:00 and the text D~D+2; a value of 0 or 1 leaves one date.
        Calendar settingStartParentTime = Calendar.getInstance();
        settingStartParentTime.setTime(mContactBook.issueTime);
        settingStartParentTime.set(Calendar.HOUR_OF_DAY, 0);
        settingStartParentTime.set(Calendar.MINUTE, 0);
        settingStartParentTime.set(Calendar.SECOND, 0);
        settingStartParentTime.set(Calendar.MILLISECOND, 0);

        StringBuilder timeTextBuilder = new StringBuilder(sdfMonthDay.format(mContactBook.issueTime));

        if (mContactBook.parentReplyDay > 1) {
            settingStartParentTime.add(Calendar.DATE, mContactBook.parentReplyDay - 1);
            timeTextBuilder.append("~").append(sdfMonthDay.format(settingStartParentTime.getTime()));

        }

        // The hour is kept while minutes and below are zeroed, so the elapsed time below is
        // counted in whole hours. With a start of D+2 00:00, a parent at D+3 00:30 gets exactly 24
        // h, which is not over the limit; at D+3 01:10 it is 25 h and the record locks.
        Calendar current = Calendar.getInstance();
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);

        mParentNoteTv.setText(getString(R.string.contact_book_parent_note_format, timeTextBuilder.toString()));
        // Parents may reply for one day and teachers for six days after the reply period starts
        if ((mIsParentReview && current.getTimeInMillis() - settingStartParentTime.getTimeInMillis() > 1000 * 60 * 60 * 24)
                || (mIsTeacherReview && current.getTimeInMillis() - settingStartParentTime.getTimeInMillis() > 1000 * 60 * 60 * 24 * 6)) {
            // Once the period is over, nothing can be submitted or typed, and the view scrolls to
            // the bottom where the notes are.
            mHeaderRightBtn.setVisibility(View.GONE);
            Tool.setEditTextEnable(mParentNoteEt, false);
            Tool.setEditTextEnable(mTeacherReplyEt, false);
            mTeacherReplyTelCb.setClickable(false);
            // Posted with a 100 ms delay so the scroll runs after this bind returns, rather than
            // in the middle of it.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 100);
        } else if (mIsParentReview) {
            mParentNoteEt.requestFocus();
        } else if (mIsTeacherReview) {
            mTeacherReplyEt.requestFocus();
        }
    }

    @Override
    public void onPause() {
        // Saving here keeps edits in the shared record whenever the screen is left, so the caller
        // sees them without any result being passed back.
        saveInput();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared list so a later launch cannot pick up stale records. A rebuild after a
        // configuration change keeps it, because the new instance binds its record from it.
        if (isFinishing()) mContactBookList = null;
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();

        setHeaderTitle(getString(R.string.title_activity_contact_book_edit));

        mScrollView = (ScrollView) findViewById(R.id.contact_book_edit_sv);
        mStudentNameTv = (TextView) findViewById(R.id.contact_book_edit_student_name);

        mToiletStatusLayout = findViewById(R.id.contact_book_edit_toilet_status_layout);
        mToiletStatusRg = (RadioGroup) findViewById(R.id.contact_book_edit_toilet_status_rg);
        mDineStatusLayout = findViewById(R.id.contact_book_edit_dine_status_layout);
        mDineStatusRg = (RadioGroup) findViewById(R.id.contact_book_edit_dine_status_rg);
        mSleepStatusLayout = findViewById(R.id.contact_book_edit_sleep_status_layout);
        mSleepStatusRg = (RadioGroup) findViewById(R.id.contact_book_edit_sleep_status_rg);

        // One listener serves all three groups and switches on the checked button id, so the
        // button ids must differ across groups.
        mToiletStatusRg.setOnCheckedChangeListener(this);
        mDineStatusRg.setOnCheckedChangeListener(this);
        mSleepStatusRg.setOnCheckedChangeListener(this);

        mToiletNoteEt = (EditText) findViewById(R.id.contact_book_edit_toilet_note);
        mDineNoteEt = (EditText) findViewById(R.id.contact_book_edit_dine_note);
        mSleepNoteEt = (EditText) findViewById(R.id.contact_book_edit_sleep_note);

        mTeacherNoteTv = (TextView) findViewById(R.id.contact_book_edit_teacher_tv);
        mTeacherNoteEt = (EditText) findViewById(R.id.contact_book_edit_teacher_note);
        mParentNoteTv = (TextView) findViewById(R.id.contact_book_edit_parent_note_tv);
        mParentNoteEt = (EditText) findViewById(R.id.contact_book_edit_parent_note);
        mParentNoteLabel = findViewById(R.id.contact_book_edit_parent_note_label);
        mTeacherReplyTv = (TextView) findViewById(R.id.contact_book_edit_teacher_reply_tv);
        mTeacherReplyEt = (EditText) findViewById(R.id.contact_book_edit_teacher_reply);
        mTeacherReplyTelCb = (CheckBox) findViewById(R.id.contact_book_edit_teacher_reply_tel);
        mTeacherReplyLabel = findViewById(R.id.contact_book_edit_teacher_reply_label);

        mClassNoteLabel = findViewById(R.id.contact_book_edit_class_note_label);
        mClassNoteTv = (TextView) findViewById(R.id.contact_book_edit_class_note);
        mClassNoteTitleTv = (TextView) findViewById(R.id.contact_book_edit_class_note_tv);

        mImgPreviewLl = (LinearLayout) findViewById(R.id.contact_book_edit_image_layout);
        mImgPreviewBtn = (FrameLayout) findViewById(R.id.contact_book_edit_image_preview_btn);
        mImgPreviewBtn.setOnClickListener(this);
        mImgPreviewIv = (ImageView) findViewById(R.id.contact_book_edit_image_preview_iv);
        mImgPreviewTv = (TextView) findViewById(R.id.contact_book_edit_image_preview_tv);

        mClassFileBtn = (Button) findViewById(R.id.contact_book_edit_class_file_btn);
        mClassFileBtn.setOnClickListener(this);
        mStudentFileBtn = (Button) findViewById(R.id.contact_book_edit_student_file_btn);
        mStudentFileBtn.setOnClickListener(this);

        mPrevBtn = (Button) findViewById(R.id.contact_book_edit_prev_btn);
        mNextBtn = (Button) findViewById(R.id.contact_book_edit_next_btn);
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        mIsLeaveCb = (CheckBox) findViewById(R.id.contact_book_leave_cb);
        mIsLeaveCb.setOnClickListener(this);

        // These only set hint text stating the limits, 30 for status notes and 500 for the longer
        // notes; no length filter is set here.
        mToiletNoteEt.setHint(getString(R.string.text_limit_length_format, 30));
        mDineNoteEt.setHint(getString(R.string.text_limit_length_format, 30));
        mSleepNoteEt.setHint(getString(R.string.text_limit_length_format, 30));
        mTeacherNoteEt.setHint(getString(R.string.text_limit_length_format, 500));
        mParentNoteEt.setHint(getString(R.string.text_limit_length_format, 500));
        mTeacherReplyEt.setHint(getString(R.string.text_limit_length_format, 500));

        // Long-pressing these copies their text; onLongClick always consumes the press, so the
        // fields' own long-press handling does not run.
        mClassNoteTv.setOnLongClickListener(this);
        mToiletNoteEt.setOnLongClickListener(this);
        mDineNoteEt.setOnLongClickListener(this);
        mSleepNoteEt.setOnLongClickListener(this);
        mParentNoteEt.setOnLongClickListener(this);
        mTeacherReplyEt.setOnLongClickListener(this);

        // Placeholder text until a record supplies the reply period.
        mParentNoteTv.setText(getString(R.string.contact_book_parent_note_format, ""));
    }

    /**
     * Clamps the index into the list and binds that record. For example, with 3 records an index
     * of 5 becomes 2 and hides next, and -1 becomes 0 and hides prev. The list must hold at least
     * one record, since an empty one leads to get(-1).
     */
    private void validView() {
        // With no list both buttons are hidden and no record is bound.
        if (mContactBookList == null) {
            mPrevBtn.setVisibility(View.INVISIBLE);
            mNextBtn.setVisibility(View.INVISIBLE);
            return;
        }

        if (mCurrentIndex <= 0) {
            mCurrentIndex = 0;
            mPrevBtn.setVisibility(View.INVISIBLE);
        } else {
            mPrevBtn.setVisibility(View.VISIBLE);
        }

        int lastIndex = mContactBookList.size() - 1;
        if (mCurrentIndex >= lastIndex) {
            mCurrentIndex = lastIndex;
            mNextBtn.setVisibility(View.INVISIBLE);
        } else {
            mNextBtn.setVisibility(View.VISIBLE);
        }

        mContactBook = mContactBookList.get(mCurrentIndex);
        init();
    }

    private void setStatusItemsEnabled(boolean isLeave) {

        // Each row and its note show only when the user's matching setting is non-zero and the
        // child is not on leave. Notes are shown whatever their status; in init the check() calls
        // that follow hide the ones not marked abnormal.
        mToiletStatusLayout.setVisibility(getUser().showCBToiletItem != 0 && !isLeave ? View.VISIBLE : View.GONE);
        mToiletNoteEt.setVisibility(getUser().showCBToiletItem != 0 && !isLeave ? View.VISIBLE : View.GONE);

        mDineStatusLayout.setVisibility(getUser().showCBDineItem != 0 && !isLeave ? View.VISIBLE : View.GONE);
        mDineNoteEt.setVisibility(getUser().showCBDineItem != 0 && !isLeave ? View.VISIBLE : View.GONE);

        mSleepStatusLayout.setVisibility(getUser().showCBSleepItem != 0 && !isLeave ? View.VISIBLE : View.GONE);
        mSleepNoteEt.setVisibility(getUser().showCBSleepItem != 0 && !isLeave ? View.VISIBLE : View.GONE);
    }

    private void saveInput() {
        // Nothing to save before a record is bound, and disabled records are never written.
        if (mContactBook == null) return;

        if (!mContactBook.disabled) {
            // Status codes are not saved here, because onCheckedChanged already wrote them; the
            // parent note and teacher reply are written only after a successful review submit.
            mContactBook.isLeave = mIsLeaveCb.isChecked() ? 1 : 0;
            mContactBook.changeToEditedStatus();
            // A note is stored only from an enabled field, and a disabled one stores an empty
            // string. A hidden but enabled note, such as one for a normal status, still keeps its
            // text.
            mContactBook.getData().toiletNote = mToiletNoteEt.isEnabled() ? mToiletNoteEt.getText().toString() : "";
            mContactBook.getData().dineNote = mDineNoteEt.isEnabled() ? mDineNoteEt.getText().toString() : "";
            mContactBook.getData().sleepNote = mSleepNoteEt.isEnabled() ? mSleepNoteEt.getText().toString() : "";
            mContactBook.getData().teacherNote = mTeacherNoteEt.getText().toString();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // EditText is a TextView, so the cast holds for both checks; empty text copies nothing.
        if (v instanceof TextView || v instanceof EditText) {
            String text = ((TextView) v).getText().toString();
            if (!TextUtils.isEmpty(text)) {
                Tool.copyTextToClipboard(ContactBookEditActivity.this, text);
            }
        }
        // Returning true for every view consumes every long-press sent here.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_book_leave_cb:
                // Ticking leave only changes which rows are shown; isLeave itself is written by
                // saveInput.
                setStatusItemsEnabled(mIsLeaveCb.isChecked());
                break;
            case R.id.contact_book_edit_class_file_btn:
                if (!TextUtils.isEmpty(mContactBook.classFile)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // The stored path becomes a full URL through ApiHelper and is opened by
                    // whatever app handles ACTION_VIEW for it.
                    browserIntent.setData(Uri.parse(ApiHelper.getImgUrl(mContactBook.classFile)));
                    startActivity(browserIntent);
                }
                break;
            case R.id.contact_book_edit_student_file_btn:
                if (!TextUtils.isEmpty(mContactBook.studentFile)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(ApiHelper.getImgUrl(mContactBook.studentFile)));
                    startActivity(browserIntent);
                }
                break;
            case R.id.contact_book_edit_image_preview_btn:
                // Local images win over web images. Any open preview dialog is closed first so
                // only one is shown.
                if (mLocalImageList != null && mLocalImageList.size() > 0) {
                    if (mPreviewDialog != null && mPreviewDialog.isShowing()) {
                        mPreviewDialog.dismiss();
                        mPreviewDialog = null;
                    }
                    PreviewImageDialog previewImageDialog = new PreviewImageDialog(ContactBookEditActivity.this, null);
                    previewImageDialog.setItems(mLocalImageList);
                    mPreviewDialog = previewImageDialog;
                    mPreviewDialog.show();
                } else if (mUrlFileArr != null && mUrlFileArr.length > 0) {
                    // One empty title per image keeps the titles array the same length as the
                    // images array.
                    String[] titles = new String[mUrlFileArr.length];
                    for (int i = 0; i < titles.length; i++) {
                        titles[i] = "";
                    }
                    // Only a parent-level user may download from the gallery.
                    boolean enableDownload = getUser().userLevel == User.LEVEL_PARENT;
                    Intent intent = new Intent(ContactBookEditActivity.this, ImageGalleryActivity.class);
                    intent.putExtra("EXTRA_NAME_TITLES", titles);
                    intent.putExtra("EXTRA_NAME_IMAGE_INDEX", 0);
                    intent.putExtra("EXTRA_NAME_IMAGES", mUrlFileArr);
                    intent.putExtra("EXTRA_NAME_ENABLE_DOWNLOAD", enableDownload);
                    startActivity(intent);
                }
                break;
            case R.id.contact_book_edit_prev_btn:
                // Input is saved before the index moves. validView then clamps the index and
                // rebinds the record; the shown record's files are dropped so that it takes its own.
                saveInput();
                mUrlFileArr = null;
                mCurrentIndex--;
                validView();
                break;
            case R.id.contact_book_edit_next_btn:
                saveInput();
                mUrlFileArr = null;
                mCurrentIndex++;
                validView();
                break;

            case R.id.header_right_btn:

                // Three outcomes: in a review state the reviewer confirms and submits; otherwise
                // an existing message thread is opened, or a new message is started.
                if (mIsParentReview || mIsTeacherReview) {
                    showAlertDialog(new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.sure_to_submit_approve_result))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BodyParam.ContactBookReview review = new BodyParam.ContactBookReview();
                                    review.userId = getUser().userId;
                                    review.apiToken = getUser().apiToken.token;
                                    // Both text fields are sent in every submit; the two flags say
                                    // which review this is.
                                    review.isParentReview = mIsParentReview ? 1 : 0;
                                    review.parentComment = mParentNoteEt.getText().toString();
                                    review.isTeacherReview = mIsTeacherReview ? 1 : 0;
                                    review.teacherReply = mTeacherReplyEt.getText().toString();
                                    review.teacherReplyTel = mTeacherReplyTelCb.isChecked() ? 1 : 0;
                                    review.schoolRecordIdList = Arrays.asList(mContactBook.schoolRecordId);

                                    showProgressDialog(R.string.processing);
                                    ApiHelper.getApiService().putContactBookReview(review)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new BaseSubscriber<RequestResult<String>>(getApplicationContext(), true) {
                                                @Override
                                                public void onNext(RequestResult<String> requestResult) {
                                                    // The result message is shown for every code. Only a
                                                    // positive code updates the shared record and closes
                                                    // the screen, so the caller's list shows the review
                                                    // without a reload.
                                                    int resId = ResultCodeTable.getMsgResId(requestResult.code);
                                                    Tool.toastMsg(ContactBookEditActivity.this, resId);
                                                    if (requestResult.code > 0) {
                                                        if (mIsParentReview) {
                                                            mContactBook.parentReviewTime = new Date();
                                                            mContactBook.getData().parentNote = mParentNoteEt.getText().toString();
                                                        } else if (mIsTeacherReview) {
                                                            mContactBook.teacherReviewTime = new Date();
                                                            mContactBook.getData().teacherReply = mTeacherReplyEt.getText().toString();
                                                            mContactBook.getData().teacherReplyTel = mTeacherReplyTelCb.isChecked() ? 1 : 0;
                                                        }
                                                        ContactBookEditActivity.this.finish();
                                                    }
                                                }
                                            });
                                }
                            })
                            .setNegativeButton(R.string.no, null));
                } else if (mContactBook.msgId > 0) {

                    // The record already has a message thread. A null detail shows a
                    // pending-review message; otherwise the reply screen opens on that subject.
                    ApiHelper.getApiService().getMsgDetail(getUser().userId, getUser().schoolId, mContactBook.msgId, 0, getUser().apiToken.token)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BaseSubscriber<MsgSubject>(getApplicationContext(), false) {
                                @Override
                                public void onNext(MsgSubject msgSubject) {
                                    if (msgSubject == null) {
                                        Tool.toastMsg(ContactBookEditActivity.this, R.string.msg_pending_review);
                                    } else {
                                        Intent intent = new Intent(ContactBookEditActivity.this, ReplyMsgActivity.class);
                                        intent.putExtra("EXTRA_NAME_SCHOOL_ID", ContactBookEditActivity.this.getUser().schoolId);
                                        intent.putExtra("EXTRA_NAME_SUBJECT_ID", Long.valueOf(msgSubject.msgId));
                                        ContactBookEditActivity.this.startActivity(intent);
                                    }
                                }
                            });
                } else {
                    // With no thread yet, a new message to the teacher who last updated the record
                    // is started, titled with the student and course names.
                    String title = getString(R.string.contact_book_comment_format, mContactBook.studentName, mContactBook.courseName);
                    Intent intent = new Intent(this, AddMsgActivity.class);
                    intent.putExtra("EXTRA_NAME_TITLE", title);
                    intent.putExtra("EXTRA_NAME_SCHOOL_RECORD_ID", mContactBook.schoolRecordId);
                    intent.putExtra("EXTRA_NAME_MSG_TO_TEACHER_ID", mContactBook.updateUserId);
                    intent.putExtra("EXTRA_NAME_MSG_TO_TEACHER_NAME", mContactBook.updateUserName);
                    intent.putExtra("EXTRA_NAME_SUBJECT_TYPE", 0);
                    startActivity(intent);
                }

                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each case writes its status code into the record as a string. clearCheck passes -1,
        // which matches no case, so the record is left alone. An abnormal choice shows its note
        // with the cursor at the end and focus on it.
        switch (checkedId) {
            case R.id.contact_book_edit_toilet_status_normal:
                mToiletNoteEt.setVisibility(View.GONE);

                mContactBook.getData().toilet = "0";
                break;
            case R.id.contact_book_edit_toilet_status_abnormal:
                mToiletNoteEt.setVisibility(View.VISIBLE);
                mToiletNoteEt.setSelection(mToiletNoteEt.getText().length());
                mToiletNoteEt.requestFocus();
                mContactBook.getData().toilet = "1";
                break;
            case R.id.contact_book_edit_dine_status_normal:
                mDineNoteEt.setVisibility(View.GONE);

                mContactBook.getData().dine = "0";
                break;
            case R.id.contact_book_edit_dine_status_abnormal:
                mDineNoteEt.setVisibility(View.VISIBLE);
                mDineNoteEt.setSelection(mDineNoteEt.getText().length());
                mDineNoteEt.requestFocus();
                mContactBook.getData().dine = "1";
                break;
            case R.id.contact_book_edit_sleep_status_normal:
                mSleepNoteEt.setVisibility(View.GONE);

                mContactBook.getData().sleep = "0";
                break;
            // Good and normal hide the sleep note but leave its text; saveInput still stores that
            // text while the field is enabled.
            case R.id.contact_book_edit_sleep_status_good:
                mSleepNoteEt.setVisibility(View.GONE);

                mContactBook.getData().sleep = "2";
                break;
            case R.id.contact_book_edit_sleep_status_abnormal:
                mSleepNoteEt.setVisibility(View.VISIBLE);
                mSleepNoteEt.setSelection(mSleepNoteEt.getText().length());
                mSleepNoteEt.requestFocus();
                mContactBook.getData().sleep = "1";
                break;
        }
    }

    private void refreshImageReader() {
        // The first local item is decoded off the main thread; the count text is set at once,
        // before the bitmap arrives.
        if (mLocalImageList != null && mLocalImageList.size() > 0) {
            mImgPreviewLl.setVisibility(View.VISIBLE);
            new AsyncTask<PickPicListAdapter.Item, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(PickPicListAdapter.Item... item) {
                    if (item == null || item.length == 0) return null;

                    Bitmap bitmap = null;
                    PickPicListAdapter.Item firstItem = item[0];
                    // Sources are tried in this order: a media store id, a video frame, a file
                    // path decoded within 300 by 300, then a server file.
                    if (firstItem.imageId != 0) {
                        Bitmap originalBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                                firstItem.imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        // A missing thumbnail returns null, and the preview image stays as it was.
                        if (originalBitmap == null) return null;
                        Matrix matrix = new Matrix();
                        // The thumbnail is turned by the item's orientation in degrees before it
                        // is shown.
                        matrix.postRotate(firstItem.orientation);
                        bitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                                originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                    } else if (firstItem.videoFrame != null) {
                        bitmap = firstItem.videoFrame;
                    } else if (!TextUtils.isEmpty(firstItem.imgPath)) {
                        bitmap = Tool.decodeImage(firstItem.imgPath, 300, 300, firstItem.orientation);
                    } else if (!TextUtils.isEmpty(firstItem.serverPic)) {
                        // Audio items get a fixed icon instead of a picture.
                        if (firstItem.serverPic.startsWith("audio_")) {
                            return BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_file);
                        } else {
                            String picUrl;
                            if (firstItem.serverPic.startsWith("video_")) {
                                picUrl = ApiHelper.getImgUrl(firstItem.serverPic);
                            } else {
                                picUrl = ApiHelper.getImgUrl(firstItem.serverPic);
                            }

                            if (!TextUtils.isEmpty(picUrl)) {
                                // This download runs on the AsyncTask's background thread.
                                bitmap = Tool.getBitmapFromURL(picUrl);
                            }
                        }
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    // Only a decoded bitmap fills the preview and shows its button; a null result
                    // changes neither.
                    if (result != null) {
                        mImgPreviewIv.setImageBitmap(result);
                        mImgPreviewBtn.setVisibility(View.VISIBLE);
                    }
                }
            }.execute(mLocalImageList.get(0));
            mImgPreviewTv.setText(String.valueOf(mLocalImageList.size()));
        } else if (mUrlFileArr != null && mUrlFileArr.length > 0) {
            mImgPreviewLl.setVisibility(View.VISIBLE);
            // Glide loads the first file scaled to 100 by 100, and the count shows how many files
            // the record has.
            Glide.with(ContactBookEditActivity.this).load(ApiHelper.getImgUrl(mUrlFileArr[0])).override(100, 100).into(mImgPreviewIv);
            mImgPreviewTv.setText(String.valueOf(mUrlFileArr.length));
        } else {
            // With no images at all the whole section is hidden and the count cleared.
            mImgPreviewLl.setVisibility(View.GONE);
            mImgPreviewTv.setText("");
        }
    }

    /**
     * Replaces mUrlFileArr with the record's file paths. When the record has no files, the array
     * from the intent is kept; prev/next clear it first.
     */
    private void createUrlFileArrayData() {
        if (mContactBook != null) {
            // A record with no files, or a null list, leaves mUrlFileArr untouched; otherwise the
            // paths are copied in list order.
            if (mContactBook.commFileList != null && mContactBook.commFileList.size() > 0) {
                mUrlFileArr = new String[mContactBook.commFileList.size()];
                for (int i = 0; i < mContactBook.commFileList.size(); i++) {
                    SchoolRecord.cbCommFileList commFile = mContactBook.commFileList.get(i);
                    mUrlFileArr[i] = commFile.filePath;
                }
            }
        }
    }
}
