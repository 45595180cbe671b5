/*
 * Shows one contact-book record (SchoolRecordCommBook) as a form built at run time from a
 * CommBookStruct tree. A teacher can edit the record, a parent can review and sign it, or a
 * teacher can reply to a parent's review. onCreate reads the user and binds views. onNewIntent
 * then takes the record from the static mCommBookList or fetches it and its struct from the API.
 * validView rebuilds the attachment holders and the form rows, and then calls init to apply the
 * current mode's visibility, editing and deadline rules. saveInput copies view state back into the
 * shared mCommBook before paging, pausing or submitting. Attachments returned through
 * onActivityResult go into mUploadFile for teachers or mParentUploadFile for parents and are
 * uploaded with QiniuUploadHelper; putCommBookReview then sends the review.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.nordemex.mobile.isai.appbabyschool.BuildConfig;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter;
import com.nordemex.mobile.isai.appbabyschool.adapter.UploadFileListAdapter;
import com.nordemex.mobile.isai.appbabyschool.fragment.ParentCommBookReviewFragment;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.utils.QiniuUploadHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.ResultCodeTable;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.utils.ZyoSharePrefence;
import com.nordemex.mobile.isai.appbabyschool.view.CustomGridView;
import com.nordemex.mobile.isai.appbabyschool.view.PreviewImageDialog;
import com.nordemex.mobile.isai.appbabyschool.vo.BodyParam;
import com.nordemex.mobile.isai.appbabyschool.vo.CommBookStruct;
import com.nordemex.mobile.isai.appbabyschool.vo.MsgSubject;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecord;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordCommBook;
import com.nordemex.mobile.isai.appbabyschool.vo.UploadFile;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One instance handles the clicks of every button it wires, the time chosen in TimePickerFragment
 * for type-3 inputs, and long clicks that copy a field's text to the clipboard.
 */
public class CommBookEditActivity extends BaseActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, View.OnLongClickListener {
    public static final String EXTRA_NAME_COMM_BOOK_FEATURE_USING = "EXTRA_NAME_COMM_BOOK_FEATURE_USING";
    public static final String EXTRA_NAME_COMM_BOOK_STRUCT = "EXTRA_NAME_COMM_BOOK_STRUCT";
    public static final String EXTRA_NAME_FOR_MGR = "EXTRA_NAME_FOR_MGR";
    /**
     * The value is a string resource id for the header button's text. onNewIntent shows the button
     * only when the value is above 0 and hides it when the extra is missing.
     */
    public static final String EXTRA_NAME_SUBMIT_BTN_NAME = "EXTRA_NAME_SUBMIT_BTN_NAME";
    /**
     * This is an index into mCommBookList. It is read only when that list is set, and validView
     * clamps it to the list's first and last positions.
     */
    public static final String EXTRA_NAME_SELECTED_INDEX = "EXTRA_NAME_SELECTED_INDEX";
    public static final String EXTRA_NAME_IS_PARENT_REVIEW = "EXTRA_NAME_IS_PARENT_REVIEW";
    /**
     * The caller must set this before starting the activity so prev/next can page through it.
     * onDestroy clears it when the screen finishes (not when a rotation rebuilds it), so a new
     * launch without a fresh list falls back to a single record.
     */
    public static List<SchoolRecordCommBook> mCommBookList;
    /**
     * These formatters use a fixed locale, so their digits and separators do not follow the device
     * locale. sdfMonthDay builds the parent reply range label in init, and sdfDate prints the
     * download due date in setCommonBookIssueTime.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
    private final SimpleDateFormat sdfMonthDay = new SimpleDateFormat("MM/dd", Locale.TAIWAN);
    private final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
    /**
     * Pads hours and minutes to two digits. For example, onTimeSet turns hour 9 and minute 5 into
     * "09:05".
     */
    private final DecimalFormat df = new DecimalFormat("00");
    /**
     * The form layout for the record. onNewIntent reads it from the intent only when none is
     * loaded yet, so a later intent keeps the struct that is already loaded.
     */
    private CommBookStruct mCommBookStruct;
    /**
     * The record on screen. When mCommBookList is set, this is the same object as the list entry,
     * so whatever saveInput and putCommBookReview write into it is also visible in the caller's
     * list.
     */
    private SchoolRecordCommBook mCommBook;
    private String mApiToken;
    private String mLang;
    private int mHorMargin;
    private int mVerMargin;
    private int mSchoolId;
    private long mUserId;
    private TextView mStudentNameTv;
    private EditText mTeacherNoteEt;
    private EditText mParentNoteEt;
    private ScrollView mScrollView;
    private CheckBox mTeacherReplyTelCb;
    private EditText mTeacherReplyEt;
    private Button mAudioRecordBtn;
    private Button mAudioPreviewBtn;
    private TextView mTeacherNoteTv;
    private TextView mTeacherReplyTv;
    private TextView mParentRecorderLabel;
    private TextView mParentNoteTv;
    private View mParentNoteLabel;
    private View mTeacherReplyLabel;
    private View mClassNoteLabel;
    private TextView mClassNoteTv;
    private Button mClassFileBtn;
    private Button mStudentFileBtn;
    private TextView mPersonIssueTimeTv;
    private TextView mParentReplyFileIssueTimeTv;
    private TextView mCurrentTimeTv;
    private LinearLayout mTeacherLayout;
    private LinearLayout mClassNoteLayout;
    private LinearLayout mParentLayout;
    private LinearLayout mParentRecorderLayout;
    private Button mPrevBtn;
    private Button mNextBtn;
    private CheckBox mIsLeaveCb;
    private LinearLayout mAddFileLl;
    private ImageButton mAddPicBtn;
    private ImageButton mAddVideoBtn;
    private ImageButton mAddAudioBtn;
    private CustomGridView mUploadFileGrid;
    private UploadFileListAdapter mUploadFileListAdapter;
    private ImageButton mPersonFileBtn;
    private Dialog mPreviewDialog;
    private LayoutInflater mLi;
    private ImageButton mParentReplyFileBtn;
    /**
     * Holds the teacher's own attachments for the record. When mIsTeacher is set, the add buttons,
     * the upload grid and teacherUploadFile all work on this holder.
     */
    private UploadFile mUploadFile;
    /**
     * Holds the class-wide attachments, built either from commFileList or from the older single
     * commonVideo or commonAudio field. Nothing on this screen adds to it; it is only previewed.
     */
    private UploadFile mCommonUploadFile;
    /**
     * A read-only view of the teacher's attachments on a disabled record. validView points it at
     * the same object as mUploadFile.
     */
    private UploadFile mPersonUploadFile;
    /**
     * Holds the parent's new reply attachments. It is reset on every onNewIntent, filled through
     * onActivityResult when the user is not a teacher, and uploaded by parentUploadFile before the
     * review is sent.
     */
    private UploadFile mParentUploadFile;
    private TextView mCommonIssueTimeTv;
    private LinearLayout mCommonNoteView;
    private ImageButton mCommonFileBtn;
    private View mProgressBarLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressBarTv;
    private QiniuUploadHelper mQiniuUploadHelper;
    /**
     * Holds parent reply files that are already on the server. They are shown through
     * parent_reply_file_btn and opened with previewUploadFileWithDownloadBtn.
     */
    private UploadFile mParentFile;
    private int mCurrentIndex;
    /**
     * A copy of the picture list, kept while the user switches to video or audio. If the user
     * later picks pictures again, loadTempPicList restores the earlier picks.
     */
    private ArrayList<PickPicListAdapter.Item> mTempPicList;
    private int mDp30;
    private int mDp5;
    private int mDp2;
    private boolean mIsParentReview;
    private boolean mIsTeacherReview;
    private String mFeatureUsing;
    private boolean isMyKingdomKidsApp;
    private boolean mForMgr;
    private boolean mTeacherEditable;
    private boolean mParentEditable;
    private boolean mIsTeacher;
    /**
     * The output file for a camera capture. Request 1012 in onActivityResult reads its path back.
     * The field is static, so all instances of this activity share it.
     */
    private static File mTakeFile;

    /**
     * Loads the user's identity and screen metrics, binds the views, and then handles the launch
     * intent in the same way as any later intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_book_edit);

        User user = getUser();
        // Without a user the method stops before initView, so no views are bound and no record is
        // loaded.
        if (user == null)
            return;

        mUserId = user.userId;
        mSchoolId = user.schoolId;
        mApiToken = user.apiToken.token;
        // Any user level at or above the teacher level counts as a teacher. This flag decides
        // whether attachments go to mUploadFile or mParentUploadFile, and it is one of the
        // conditions for teacher-reply mode.
        mIsTeacher = (user.userLevel >= User.LEVEL_TEACHER);
        // Compares the build's application id with one fixed id. When they match, labels are drawn
        // with toString(mLang) and icons of leaf lv2 nodes get a fixed size.
        isMyKingdomKidsApp = BuildConfig.APPLICATION_ID.equals("com.nordemex.mobile.isai.mykingdomkids");

        mLi = getLayoutInflater();
        mLang = ZyoSharePrefence.getStringValue(this, "SP_KEY_LANGUAGE");

        mHorMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        mVerMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        // These pixel sizes for 2, 5 and 30 dp are reused as paddings and margins. Text field
        // widths and heights are also derived from mDp5, at 20 dp per unit.
        mDp2 = Tool.transDP2PX(this, 2);
        mDp5 = Tool.transDP2PX(this, 5);
        mDp30 = Tool.transDP2PX(this, 30);

        initView();
        // The launch intent goes through onNewIntent, so a first launch and a later intent pick
        // the record and build the form in the same way.
        onNewIntent(getIntent());
    }

    /**
     * Sets the submit button and the review mode from the extras, then finds the record. The
     * record can come from mCommBookList at the selected index, from the API by contact book id,
     * or stay as it already is. Once both the record and its struct are known, validView draws the
     * form.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The parent's attachments start empty for every intent, so files picked for an earlier
        // record are not sent with this one.
        mParentUploadFile = new UploadFile();
        mForMgr = intent.getBooleanExtra(EXTRA_NAME_FOR_MGR, false);

        int btnName = intent.getIntExtra(EXTRA_NAME_SUBMIT_BTN_NAME, 0);
        if(btnName > 0)
            showHeaderRightBtn(btnName);
        else hiddenHeaderRightBtn();

        mIsParentReview = intent.getBooleanExtra(EXTRA_NAME_IS_PARENT_REVIEW, false);
        mFeatureUsing = intent.getStringExtra(EXTRA_NAME_COMM_BOOK_FEATURE_USING);

        if( mCommBookStruct == null)
            mCommBookStruct = (CommBookStruct) intent.getSerializableExtra(EXTRA_NAME_COMM_BOOK_STRUCT);

        // When the caller supplies a list, the selected index chooses the record. An index past
        // the end of the list leaves mCommBook as it was, which may be the previous record or
        // null.
        if(mCommBookList != null){
            mCurrentIndex = intent.getIntExtra(EXTRA_NAME_SELECTED_INDEX, 0);

            if(mCommBookList != null && mCommBookList.size() > mCurrentIndex)
                mCommBook = mCommBookList.get(mCurrentIndex);
        }

        // With no record yet, the id extra is used to fetch it. An id of 0 or a missing extra
        // loads nothing, and the form is not drawn.
        if(mCommBook == null) {
            long contact_book_id = intent.getLongExtra("EXTRA_NAME_CONTACT_BOOK_ID", 0L);
            if(contact_book_id > 0L) {
                showProgressDialog(R.string.processing);
                ApiHelper.getApiService().getCommBook(contact_book_id, getUser().apiToken.token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<SchoolRecordCommBook>(getApplicationContext(), true) {
                            @Override
                            public void onNext(SchoolRecordCommBook item) {
                                if(item == null)  return;

                                mCommBook = item;
                                // A fetched record is marked disabled. As a result, init makes the
                                // teacher fields read-only and saveInput stores only review input
                                // for it.
                                mCommBook.disabled = true;
                                // A record fetched by id always needs its struct, so the struct
                                // fetch is chained here; validView runs only after the struct
                                // arrives.
                                loadCommBookStruct(mCommBook.commBookStructId);
                            }
                        });
            }
        }else if(mCommBookStruct == null){
            loadCommBookStruct(mCommBook.commBookStructId);
        }else validView();
    }

    /**
     * Fetches the struct on an IO thread and handles the result on the main thread. A struct id of
     * 0 returns before any request is made, and a null response leaves the form undrawn.
     */
    private void loadCommBookStruct(long structId){
        if(structId == 0L)
            return;

        showProgressDialog(R.string.loading);
        ApiHelper.getApiService().getCommBookStruct(structId, getUser().apiToken.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<CommBookStruct>(this, true) {
                    @Override
                    public void onNext(CommBookStruct item) {
                        mCommBookStruct = item;

                        if(mCommBookStruct != null)
                            validView();
                    }
                });
    }

    /**
     * When this screen is the task's only activity and was opened for parent review, Back opens
     * MainActivity on the parent review list rather than just closing this screen.
     */
    @Override
    public void onBackPressed() {
        if(isTaskRoot() && mIsParentReview){
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("EXTRA_NAME_SHOW_CONTENT", ParentCommBookReviewFragment.class.getName());
            startActivity(intent);
            finish();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Styles the header button as a blue button with white text, makes it visible, and routes its
     * clicks to the header_right_btn case in onClick.
     */
    private void showHeaderRightBtn(int btnName) {
        mHeaderRightBtn.setBackgroundResource(R.drawable.common_header_right_btn_blue_bg);
        mHeaderRightBtn.setText(btnName);
        mHeaderRightBtn.setTextColor(getResources().getColor(R.color.common_header_right_btn_text_color_white));
        mHeaderRightBtn.setVisibility(View.VISIBLE);
        mHeaderRightBtn.setOnClickListener(this);
    }

    /**
     * Applies the mode rules to a form that validView has already drawn. It decides teacher-reply
     * mode, fills the texts, shows or hides the parent and reply sections, sets what is editable,
     * reports a parent's first view to the server, enforces the reply deadline and scrolls to the
     * active field. It must run after the struct rows are in mTeacherLayout and mParentLayout,
     * because setEnableStatus walks those children.
     */
    private void init() {
        // Teacher-reply mode needs three things: a teacher, a parent review time above 0, and
        // either a parent note or a parent reply message. Only then does the header button read
        // signed_review.
        if(mIsTeacher && mCommBook.parentReviewTime.getTime() > 0L
                && (!TextUtils.isEmpty(mCommBook.parentNote)
                || !TextUtils.isEmpty(mCommBook.parentReplyMsg))){
            showHeaderRightBtn(R.string.signed_review);
            mIsTeacherReview = true;
        } else mIsTeacherReview = false;

        // A leave value other than 0 checks the leave box and hides the whole teacher section.
        mIsLeaveCb.setChecked(mCommBook.isLeave != 0);
        setStatusItemsEnabled(mCommBook.isLeave != 0);

        // canEdit is true when the record may be edited. The leave box also needs manager mode.
        boolean canEdit = !mCommBook.disabled;
        mIsLeaveCb.setEnabled(mForMgr && canEdit);
        mStudentNameTv.setText(mCommBook.studentName);
        mTeacherNoteTv.setText(Html.fromHtml(getString(R.string.contact_book_teacher_note_format, mCommBook.studentName)));

        mParentNoteEt.setText(mCommBook.parentNote);
        mTeacherReplyEt.setText(mCommBook.teacherReply);
        // Adds the reply user's name in parentheses only when one is set. For example, a reply
        // user X gives the reply label followed by "(X)"; an empty or null user adds nothing.
        String users = mCommBook.teacherReplyUser !=null && mCommBook.teacherReplyUser.length()>0 ? "("+mCommBook.teacherReplyUser+")" :"";
        mTeacherReplyTv.setText(getText(R.string.contact_book_teacher_reply_label)+users);
        mTeacherReplyTelCb.setChecked(mCommBook.teacherTelReply == 1);

        mTeacherNoteEt.setText(mCommBook.teacherNote);

        mClassNoteTv.setText(mCommBook.classNote);
        mClassNoteLabel.setVisibility(View.VISIBLE);
        mClassNoteTv.setVisibility(View.VISIBLE);

        // With no parent note, both the parent note rows and the teacher reply rows start hidden.
        // The review-time checks further down may show them again.
        if(TextUtils.isEmpty(mCommBook.parentNote)){
            mParentNoteLabel.setVisibility(View.GONE);
            mParentNoteEt.setVisibility(View.GONE);
            mParentNoteTv.setVisibility(View.GONE);
            mTeacherReplyLabel.setVisibility(View.GONE);
            mTeacherReplyEt.setVisibility(View.GONE);
            mTeacherReplyTelCb.setVisibility(View.GONE);
        }else{
            mParentNoteLabel.setVisibility(View.VISIBLE);
            mParentNoteEt.setVisibility(View.VISIBLE);
            mParentNoteTv.setVisibility(View.VISIBLE);
            mTeacherReplyLabel.setVisibility(View.VISIBLE);
            mTeacherReplyEt.setVisibility(View.VISIBLE);
            mTeacherReplyTelCb.setVisibility(View.VISIBLE);
        }

        // The parent section is shown in parent review mode, or once the parent has reviewed (a
        // review time above 0). Otherwise a teacher never sees it.
        if (!mIsParentReview && mCommBook.parentReviewTime.getTime() <= 0L) {
            mParentLayout.setVisibility(View.GONE);
        } else mParentLayout.setVisibility(View.VISIBLE);

        // The teacher fields start editable only for an enabled record. Both review branches below
        // turn this off again. A read-only teacher note gets the long-click copy handler; an
        // editable one keeps the normal text selection.
        mTeacherEditable = !mCommBook.disabled;
        Tool.setEditTextEnable(mTeacherNoteEt, mTeacherEditable);
        Tool.setEditTextEnable(mParentNoteEt, false);
        Tool.setEditTextEnable(mTeacherReplyEt, false);
        mTeacherReplyTelCb.setClickable(false);
        mTeacherNoteEt.setOnLongClickListener(mTeacherEditable ? null : this);
        // In manager mode, an enabled record is flagged as checked once it is shown. Outside
        // manager mode, the paging buttons are hidden whatever the list holds.
        if (mForMgr) {
            if (!mCommBook.disabled) mCommBook.isChceked = true;
        } else {
            mPrevBtn.setVisibility(View.GONE);
            mNextBtn.setVisibility(View.GONE);
        }

        // In parent review the teacher part is locked. The parent note stays editable until the
        // teacher has replied (a teacher review time above 0); after that, the submit button is
        // hidden.
        if (mIsParentReview) {
            mTeacherEditable = false;
            if (mCommBook.teacherReviewTime.getTime() <= 0L) {
                Tool.setEditTextEnable(mParentNoteEt, true);
                mParentNoteEt.setOnLongClickListener(null);
                mParentEditable = true;
                mParentNoteEt.requestFocus();
            } else {
                mHeaderRightBtn.setVisibility(View.GONE);
            }

            // The first time a parent opens an unreviewed record, it is reported to the server as
            // reviewed. A positive result code sets a local review time, so later calls to init
            // for the same in-memory record skip the request.
            if (mCommBook.parentReviewTime.getTime() <= 0L) {
                final BodyParam.ContactBookReview params = new BodyParam.ContactBookReview();
                params.userId = getUser().userId;
                params.apiToken = getUser().apiToken.token;
                params.isParentReview = 1;
                params.schoolRecordIdList = Arrays.asList(mCommBook.schoolRecordId);

                ApiHelper.getApiService().putContactBookReview(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<RequestResult<String>>(getApplicationContext(), false) {
                            @Override
                            public void onNext(RequestResult<String> item) {
                                if (item.code > 0) {
                                    mCommBook.parentReviewTime = new Date();
                                }
                            }
                        });
            }
        } else if (mIsTeacherReview) {
            // In teacher-reply mode only the reply text and the phone-reply box are editable, and
            // focus moves to the reply.
            mTeacherEditable = false;
            Tool.setEditTextEnable(mTeacherReplyEt, true);
            mTeacherReplyTelCb.setClickable(true);
            mTeacherReplyEt.requestFocus();
        }

        if (mIsParentReview || mCommBook.parentReviewTime.getTime() > 0L) {
            mParentNoteLabel.setVisibility(View.VISIBLE);
            mParentNoteEt.setVisibility(View.VISIBLE);
            mParentNoteTv.setVisibility(View.VISIBLE);
        }

        if (mIsTeacherReview || mCommBook.teacherReviewTime.getTime() > 0L) {
            mTeacherReplyLabel.setVisibility(View.VISIBLE);
            mTeacherReplyEt.setVisibility(View.VISIBLE);
            mTeacherReplyTelCb.setVisibility(View.VISIBLE);
        }

        // A parent sees the phone-reply box only when the teacher's value is 1.
        if(mIsParentReview && mCommBook.teacherTelReply != 1){
            mTeacherReplyTelCb.setVisibility(View.GONE);
        }

        // endCal is midnight at the start of the last reply day, which is the issue day plus
        // parentReplyDay minus 1. For an issue day D and parentReplyDay 3, the label reads "D~D+2"
        // in MM/dd form. With parentReplyDay 0 or 1, the label shows only D and endCal stays at D.
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(mCommBook.issueTime);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);
        StringBuilder sb = new StringBuilder(sdfMonthDay.format(mCommBook.issueTime));
        if (mCommBook.parentReplyDay > 1) {
            endCal.add(Calendar.DAY_OF_MONTH, mCommBook.parentReplyDay - 1);
            sb.append("~");
            sb.append(sdfMonthDay.format(endCal.getTime()));
        }

        // cal is the current time truncated to the hour. Because minutes are dropped, the deadline
        // check below counts whole hours.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        mParentNoteTv.setText(getString(R.string.contact_book_parent_note_format, sb.toString()));
        int scrollTo = View.FOCUS_UP;

        // A parent is locked out once the time is more than 24 hours past the start of the last
        // reply day; a teacher gets 6 times that. For example, a parent opening at 00:59 the next
        // day gets cal at 00:00, which is exactly 24 hours and still allowed; at 01:00 the gap is
        // 25 hours and submitting is closed.
        if ((mIsParentReview &&  cal.getTimeInMillis() - endCal.getTimeInMillis() > 24 * 3600000L)
                || (mIsTeacherReview && cal.getTimeInMillis() - endCal.getTimeInMillis() > 6 * 24 * 3600000L)) {
            mHeaderRightBtn.setVisibility(View.GONE);
            Tool.setEditTextEnable(mParentNoteEt, false);
            Tool.setEditTextEnable(mTeacherReplyEt, false);
            mTeacherReplyTelCb.setClickable(false);
            mTeacherEditable = false;
        } else if (mIsParentReview){
            scrollTo = View.FOCUS_UP;
            mParentNoteEt.requestFocus();
        }
        else if(mIsTeacherReview){
            scrollTo = View.FOCUS_DOWN;
            mTeacherReplyEt.requestFocus();
        }

        // Disabling a section also strips the click listeners of its rows, so dropdowns and time
        // pickers in a locked section stop responding. Class notes are always locked.
        setEnableStatus(mTeacherLayout, mTeacherEditable);
        setEnableStatus(mParentLayout, mParentEditable);
        setEnableStatus(mClassNoteLayout, false);

        // The recorder row is only for structs that do not allow parent file uploads
        // (enableParentUpload 0). It appears when the parent may edit, or when a reply message
        // already exists to be played.
        if ((mParentEditable || !TextUtils.isEmpty(mCommBook.parentReplyMsg))
                && mCommBookStruct.enableParentUpload == 0) {
            mParentRecorderLayout.setVisibility(View.VISIBLE);
            parentRecorderLayoutConfig();
        } else {
            mParentRecorderLayout.setVisibility(View.GONE);
        }

        // The scroll is posted 100 ms later so that it runs after the views added above have been
        // laid out. FOCUS_DOWN is used only in teacher-reply mode, where the reply field is near
        // the bottom.
        final int fScrollDirection = scrollTo;
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(fScrollDirection);
            }
        }, 100);
    }

    @Override
    public void onPause() {
        // Every pause writes the view state into mCommBook. Edits therefore survive the screen
        // being covered by a picker or recorder, and also reach the caller's list entry.
        saveInput();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) mCommBookList = null;
        super.onDestroy();
    }

    /**
     * Binds the views and fixed listeners once. Everything that depends on the record is set later
     * by validView and init.
     */
    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(getString(R.string.title_activity_contact_book_edit));
        mScrollView = (ScrollView)findViewById(R.id.comm_book_edit_sv);
        mTeacherLayout = (LinearLayout)findViewById(R.id.comm_book_edit_teacher_layout);
        mParentLayout = (LinearLayout)findViewById(R.id.comm_book_edit_parent_layout);
        mParentRecorderLayout = (LinearLayout)findViewById(R.id.comm_book_edit_parent_recorder_layout);

        mPrevBtn = (Button)findViewById(R.id.comm_book_edit_prev_btn);
        mNextBtn = (Button)findViewById(R.id.comm_book_edit_next_btn);
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        mStudentNameTv = (TextView)findViewById(R.id.comm_book_edit_student_name);
        mTeacherNoteTv = (TextView)findViewById(R.id.comm_book_edit_teacher_tv);
        mTeacherNoteEt = (EditText)findViewById(R.id.comm_book_edit_teacher_note);

        mParentNoteTv = (TextView)findViewById(R.id.comm_book_edit_parent_note_tv);
        mParentNoteEt = (EditText)findViewById(R.id.comm_book_edit_parent_note);
        mParentNoteLabel = findViewById(R.id.comm_book_edit_parent_note_label);

        mParentRecorderLabel = (TextView)findViewById(R.id.comm_book_audio_record_tv);
        mAudioPreviewBtn = (Button) findViewById(R.id.comm_book_edit_parent_audio_preview_btn);
        mAudioPreviewBtn.setOnClickListener(this);
        mAudioRecordBtn = (Button) findViewById(R.id.comm_book_edit_parent_audio_record_btn);
        mAudioRecordBtn.setOnClickListener(this);

        mTeacherReplyTv = (TextView)findViewById(R.id.comm_book_edit_teacher_reply_tv);
        mTeacherReplyEt = (EditText)findViewById(R.id.comm_book_edit_teacher_reply);
        mTeacherReplyTelCb = (CheckBox)findViewById(R.id.comm_book_edit_teacher_reply_tel);
        mTeacherReplyLabel = findViewById(R.id.comm_book_edit_teacher_reply_label);

        // A build with one fixed application id uses the second set of class-note views and hides
        // the first; every other build does the reverse. Later code uses only the fields set here,
        // so it works with either set.
        if( BuildConfig.APPLICATION_ID.equals("com.nordemex.mobile.isai.eming")){
            findViewById(R.id.comm_book_class_note_layout).setVisibility(View.GONE);
            findViewById(R.id.comm_book_edit_class_note_layout).setVisibility(View.GONE);

            mCommonNoteView = (LinearLayout)findViewById(R.id.comm_book_class_note_layout2);
            mCommonNoteView.setVisibility(View.VISIBLE);
            mClassNoteLabel = findViewById(R.id.comm_book_edit_class_note_label2);
            mClassNoteTv = (TextView)findViewById(R.id.comm_book_edit_class_note2);

            mCommonFileBtn = (ImageButton) findViewById(R.id.common_file_btn2);
            mClassFileBtn = (Button)findViewById(R.id.comm_book_edit_class_file_btn2);

            mClassNoteLayout = (LinearLayout)findViewById(R.id.comm_book_edit_class_note_layout2);
            mCommonIssueTimeTv = (TextView)findViewById(R.id.common_book_class_note_issue_date_tv2);
        }else {
            findViewById(R.id.comm_book_class_note_layout2).setVisibility(View.GONE);
            findViewById(R.id.comm_book_edit_class_note_layout2).setVisibility(View.GONE);

            mCommonNoteView = (LinearLayout)findViewById(R.id.comm_book_class_note_layout);
            mCommonNoteView.setVisibility(View.VISIBLE);
            mClassNoteLabel = findViewById(R.id.comm_book_edit_class_note_label);
            mClassNoteTv = (TextView)findViewById(R.id.comm_book_edit_class_note);

            mCommonFileBtn = (ImageButton) findViewById(R.id.common_file_btn);
            mClassFileBtn = (Button) findViewById(R.id.comm_book_edit_class_file_btn);
            mClassNoteLayout = (LinearLayout)findViewById(R.id.comm_book_edit_class_note_layout);
            mCommonIssueTimeTv = (TextView)findViewById(R.id.common_book_class_note_issue_date_tv);
        }
        mClassFileBtn.setOnClickListener(this);

        mStudentFileBtn = (Button) findViewById(R.id.comm_book_edit_student_file_btn);
        mPersonIssueTimeTv = (TextView)findViewById(R.id.common_book_parent_note_issue_date_tv);
        mParentReplyFileIssueTimeTv = (TextView)findViewById(R.id.common_book_parent_reply_file_issue_date_tv);

        mIsLeaveCb = (CheckBox)findViewById(R.id.common_book_leave_cb);
        mIsLeaveCb.setOnClickListener(this);
        mIsLeaveCb.setVisibility(View.GONE);

        mStudentFileBtn.setOnClickListener(this);
        // These views copy their text on long click. init later removes the handler from the
        // parent note while it is editable.
        mClassNoteTv.setOnLongClickListener(this);
        mParentNoteEt.setOnLongClickListener(this);
        mTeacherReplyEt.setOnLongClickListener(this);

        // Shows the parent note label with an empty date range until init fills it in.
        mParentNoteTv.setText(getString(R.string.contact_book_parent_note_format, ""));

        mAddFileLl = (LinearLayout)findViewById(R.id.add_file_ll);
        mAddPicBtn = (ImageButton)findViewById(R.id.add_pic_btn);
        mAddVideoBtn = (ImageButton)findViewById(R.id.add_video_btn);
        mAddAudioBtn = (ImageButton)findViewById(R.id.add_audio_btn);
        mUploadFileGrid = (CustomGridView)findViewById(R.id.upload_file_gv);
        mAddPicBtn.setOnClickListener(this);
        mAddVideoBtn.setOnClickListener(this);
        mAddAudioBtn.setOnClickListener(this);
        // Both callbacks act on the list the current user owns: the teacher's mUploadFile or the
        // parent's mParentUploadFile, chosen through mIsTeacher on each call.
        mUploadFileListAdapter = new UploadFileListAdapter(this, new UploadFileListAdapter.Callback() {
            @Override
            public void onPreviewImgClick(PickPicListAdapter.Item item, int position) {
                previewUploadFile(mIsTeacher ? mUploadFile : mParentUploadFile, position, true);
            }

            @Override
            public void onDeleteBtnClick(PickPicListAdapter.Item item, int position) {
                UploadFile up = mIsTeacher ? mUploadFile : mParentUploadFile;
                // An item is removed only when the position is inside the list, so a position from
                // an older list does nothing.
                if(position < up.imageList.size()){
                    up.imageList.remove(position);
                    mUploadFileListAdapter.notifyDataSetChanged();
                }
            }
        }
        );

        mUploadFileListAdapter.showDeleteBtn(true);
        mUploadFileGrid.setAdapter(mUploadFileListAdapter);
        mPersonFileBtn = (ImageButton)findViewById(R.id.person_file_btn);
        mParentReplyFileBtn = (ImageButton)findViewById(R.id.parent_reply_file_btn);

        mProgressBarLayout = findViewById(R.id.add_contact_book_pg_layout);
        mProgressBar = (ProgressBar)findViewById(R.id.add_contact_book_pb);
        mProgressBarTv = (TextView)findViewById(R.id.add_contact_book_pb_tv);

    }

    /**
     * Rebuilds the screen for the current record. It clamps the paging index, recreates the
     * teacher, class and parent-file holders from the record's server file fields, and redraws the
     * struct-driven rows into the teacher, parent and class-note layouts. It then calls init. The
     * prev and next buttons call it again after changing mCurrentIndex.
     */
    private void validView() {
        // The cached picture list is dropped, so pictures picked for one record are not restored
        // into the next one.
        mTempPicList = null;
        mUploadFile = new UploadFile();
        mCommonUploadFile = new UploadFile();
        mPersonUploadFile = new UploadFile();
        mParentFile = new UploadFile();

        // With no list there is a single record. Both paging buttons are set to INVISIBLE, which
        // keeps their space in the layout.
        if(mCommBookList == null){
            mPrevBtn.setVisibility(View.INVISIBLE);
            mNextBtn.setVisibility(View.INVISIBLE);
        }else {
            // For example, with 3 records and index 2, prev is shown and next is hidden. An index
            // of 5 is clamped to 2 first, and an index of -1 is clamped to 0.
            if (mCurrentIndex <= 0) {
                mCurrentIndex = 0;
                mPrevBtn.setVisibility(View.INVISIBLE);
            } else
                mPrevBtn.setVisibility(View.VISIBLE);

            int lastIndex = mCommBookList.size() - 1;
            if (mCurrentIndex >= lastIndex) {
                mCurrentIndex = lastIndex;
                mNextBtn.setVisibility(View.INVISIBLE);
            } else mNextBtn.setVisibility(View.VISIBLE);

            mCommBook = mCommBookList.get(mCurrentIndex);
        }

        if(mCommBook == null)
            return;

        // For class attachments the file list wins; the older single video or audio field is used
        // only when the list is empty. fileType takes the type of the last file in the list.
        List<SchoolRecord.cbCommFileList> commFileList = mCommBook.commFileList;
        if(commFileList != null && commFileList.size() > 0) { //先檢查是否有檔案
            for (SchoolRecord.cbCommFileList file:commFileList) {
                PickPicListAdapter.Item item = new PickPicListAdapter.Item();
                item.serverPic = file.filePath;
                item.mimeType = "image/jpeg";
                mCommonUploadFile.fileType = file.fileType;
                mCommonUploadFile.imageList.add(item);

                mCommonFileBtn.setBackgroundResource(R.drawable.pic_file_btn_bg);
            }
        }
        else if(!TextUtils.isEmpty(mCommBook.commonVideo)){//無檔案再檢查舊資料
            PickPicListAdapter.Item item = new PickPicListAdapter.Item();
            item.serverPic = mCommBook.commonVideo;
            item.mimeType = "video/mpeg";
            mCommonUploadFile.fileType = 2;
            mCommonUploadFile.imageList.add(item);

            mCommonFileBtn.setBackgroundResource(R.drawable.video_file_btn_bg);
        }else if(!TextUtils.isEmpty(mCommBook.commonAudio)){
            PickPicListAdapter.Item item = new PickPicListAdapter.Item();
            item.serverPic = mCommBook.commonAudio;
            item.mimeType = "audio/mpeg";
            mCommonUploadFile.fileType = 3;
            mCommonUploadFile.imageList.add(item);

            mCommonFileBtn.setBackgroundResource(R.drawable.audio_file_btn_bg);
        }

        // When there are class files, the note gets 30 dp of top and bottom padding around the
        // file button. The issue time and download due text appear only for a disabled record.
        if(mCommonUploadFile.imageList.size() > 0) {
            mCommonFileBtn.setVisibility(View.VISIBLE);
            mCommonFileBtn.setOnClickListener(this);
            mClassNoteTv.setPadding(mDp5, mDp30, mDp5, mDp30);
            setCommonBookIssueTime(mCommBook.issueTime, mCommonIssueTimeTv, mCommBook.disabled);
        }else{
            mCommonFileBtn.setVisibility(View.GONE);
            mCommonFileBtn.setOnClickListener(null);
            mClassNoteTv.setPadding(mDp5, mDp5, mDp5, mDp5);
            setCommonBookIssueTime(mCommBook.issueTime, mCommonIssueTimeTv, false);
        }

        // The teacher's own files are read the same way: the file list first, then the single
        // personVideo field, then personAudio, with types 2 and 3 for those two fields.
        List<SchoolRecord.cbFileList> fileList = mCommBook.fileList;
        if(fileList != null && fileList.size() > 0) { //先檢查是否有檔案
            for (SchoolRecord.cbFileList file:fileList) {
                PickPicListAdapter.Item item = new PickPicListAdapter.Item();
                item.serverPic = file.filePath;
                item.mimeType = "image/jpeg";
                mUploadFile.fileType = file.fileType;
                mUploadFile.imageList.add(item);
            }
        }
        else if(!TextUtils.isEmpty(mCommBook.personVideo)){//無檔案再檢查舊資料
            PickPicListAdapter.Item item = new PickPicListAdapter.Item();
            item.serverPic = mCommBook.personVideo;
            item.mimeType = "video/mpeg";
            mUploadFile.fileType = 2;
            mUploadFile.imageList.add(item);
        }else if(!TextUtils.isEmpty(mCommBook.personAudio)){
            PickPicListAdapter.Item item = new PickPicListAdapter.Item();
            item.serverPic = mCommBook.personAudio;
            item.mimeType = "audio/mpeg";
            mUploadFile.fileType = 3;
            mUploadFile.imageList.add(item);
        }

        // A disabled record cannot take new files. The teacher's files become a read-only button
        // whose background follows fileType: 1 for pictures, 2 for video, 3 for audio. The
        // download due line appears only when approved is 1.
        if(mCommBook.disabled){
            mAddFileLl.setVisibility(View.GONE);
            mUploadFileGrid.setVisibility(View.GONE);

            mPersonUploadFile = mUploadFile;
            if(mPersonUploadFile.imageList.size() > 0) {
                mPersonFileBtn.setVisibility(View.VISIBLE);
                mPersonFileBtn.setOnClickListener(this);
                mTeacherNoteEt.setPadding(mDp5, mDp30, mDp5, mDp30);
                setCommonBookIssueTime(mCommBook.issueTime, mPersonIssueTimeTv, mCommBook.approved == 1);

                switch (mPersonUploadFile.fileType){
                    case 1: mPersonFileBtn.setBackgroundResource(R.drawable.pic_file_btn_bg); break;
                    case 2: mPersonFileBtn.setBackgroundResource(R.drawable.video_file_btn_bg); break;
                    case 3: mPersonFileBtn.setBackgroundResource(R.drawable.audio_file_btn_bg); break;
                }
            }else{
                mPersonFileBtn.setVisibility(View.GONE);
                mPersonFileBtn.setOnClickListener(null);
                mTeacherNoteEt.setPadding(mDp5, mDp5, mDp5, mDp5);
                setCommonBookIssueTime(mCommBook.issueTime, mPersonIssueTimeTv, false);
            }
        }else {
            mPersonFileBtn.setVisibility(View.GONE);

            if (mCommBookStruct.enablePersonUpload == 1) { //允許上傳檔案
                mAddFileLl.setVisibility(View.VISIBLE);
                mUploadFileGrid.setVisibility(View.VISIBLE);
                mUploadFileListAdapter.setData(mUploadFile.imageList);
                setCommonBookIssueTime(mCommBook.issueTime, mPersonIssueTimeTv, false);
            } else {
                mAddFileLl.setVisibility(View.GONE);
                mUploadFileGrid.setVisibility(View.GONE);
            }
        }

        // Parent reply files already on the server are collected into mParentFile. Their download
        // due line is counted from the parent review time, not the issue time.
        List<SchoolRecord.cbParentFileList> parentFileList = mCommBook.parentReplyFileList;
        if(parentFileList != null && parentFileList.size() > 0) { //先檢查是否有檔案
            mParentReplyFileBtn.setVisibility(View.VISIBLE);
            mParentReplyFileBtn.setOnClickListener(this);
            setCommonBookIssueTime(mCommBook.parentReviewTime, mParentReplyFileIssueTimeTv, true);
            for (SchoolRecord.cbParentFileList file:parentFileList) {
                PickPicListAdapter.Item item = new PickPicListAdapter.Item();
                mParentFile.fileType = file.fileType;
                item.serverPic = file.filePath;
                mParentFile.imageList.add(item);
            }

            switch (mParentFile.fileType){
                case 1: mParentReplyFileBtn.setBackgroundResource(R.drawable.pic_file_btn_bg); break;
                case 2: mParentReplyFileBtn.setBackgroundResource(R.drawable.video_file_btn_bg); break;
                case 3: mParentReplyFileBtn.setBackgroundResource(R.drawable.audio_file_btn_bg); break;
            }
        }else{
            mParentReplyFileBtn.setVisibility(View.GONE);
            mParentReplyFileBtn.setOnClickListener(null);
            setCommonBookIssueTime(mCommBook.parentReviewTime, mParentReplyFileIssueTimeTv, false);
        }

        // A parent may attach files until the teacher has replied, as long as the struct's
        // enableParentUpload is 1. This shows the add row even when the branch above hid it for a
        // disabled record.
        if(!mIsTeacher && mCommBook.teacherReviewTime.getTime() <= 0L
                && mCommBookStruct.enableParentUpload == 1){
            mAddFileLl.setVisibility(View.VISIBLE);
            mUploadFileGrid.setVisibility(View.VISIBLE);
        }

        mClassFileBtn.setVisibility(TextUtils.isEmpty(mCommBook.classFile) ? View.GONE : View.VISIBLE);
        mStudentFileBtn.setVisibility(TextUtils.isEmpty(mCommBook.studentFile) ? View.GONE : View.VISIBLE);
        // In parent review, empty blocks are collapsed. The class block goes when it has neither
        // note text nor a class file. The whole teacher block goes when the note, the personal
        // files and the student file are all absent.
        if(mIsParentReview){
            if(TextUtils.isEmpty(mCommBook.classNote)) mClassNoteTv.setVisibility(View.GONE);
            if(mClassNoteTv.getVisibility() == View.GONE && mClassFileBtn.getVisibility() == View.GONE) mCommonNoteView.setVisibility(View.GONE);

            if(TextUtils.isEmpty(mCommBook.teacherNote) && mPersonFileBtn.getVisibility() == View.GONE) mTeacherNoteEt.setVisibility(View.GONE);
            if(mTeacherNoteEt.getVisibility() == View.GONE && mStudentFileBtn.getVisibility() == View.GONE &&  mPersonFileBtn.getVisibility() == View.GONE)
                findViewById(R.id.comm_book_teacher_note_layout).setVisibility(View.GONE);
        }

        // The old rows are removed before drawing, so paging to another record does not stack one
        // form on top of another.
        mParentLayout.removeAllViews();
        mTeacherLayout.removeAllViews();
        if(mClassNoteLayout.getChildCount() > 0)
            mClassNoteLayout.removeAllViews();

        if(mCommBookStruct.enableLeave) {
            mIsLeaveCb.setVisibility(View.VISIBLE);
            mIsLeaveCb.setEnabled(true);
        }
        else {
            mIsLeaveCb.setVisibility(View.GONE);
            mIsLeaveCb.setEnabled(false);
        }

        // Each top-level struct node becomes a titled block of lv2 frames. forParent decides
        // whether the block goes into the parent section or the teacher section.
        for(CommBookStruct lv1:mCommBookStruct.childList){
            LinearLayout lv1_ui = drawCommonBookUI_Lv1(lv1);
            for(CommBookStruct lv2:lv1.childList) {
                lv1_ui.addView(drawCommBookUI_Lv2(lv2));
            }

            LinearLayout parent_layout = lv1.forParent ? mParentLayout : mTeacherLayout;
            parent_layout.addView(lv1_ui);
        }

        // Class-wide items are drawn only when the struct defines some and the record has common
        // data. They are built from commonList rather than childList.
        if(mCommBookStruct.commonList != null
                && mCommBookStruct.commonList.size() > 0
                && mCommBook.getCommonData() != null
                && mCommBook.getCommonData().size() > 0){

            for(CommBookStruct lv1:mCommBookStruct.commonList){
                LinearLayout lv1_ui = drawCommonBookUI_Lv1(lv1);
                for(CommBookStruct lv2:lv1.commonList) {
                    lv1_ui.addView(drawCommBookUI_Lv2(lv2));
                }
                mClassNoteLayout.addView(lv1_ui);
            }
        }

        // init runs last because it enables or disables the rows drawn above.
        init();
    }

    /**
     * When the flag is set, shows the issue time with a download due date one month later;
     * Calendar moves day 31 to the last day of a shorter month. Otherwise the text is cleared and
     * hidden.
     */
    private void setCommonBookIssueTime(Date issueTime, TextView issueTv, boolean isReplayFile){
        if(isReplayFile) {
            Calendar c = Calendar.getInstance();
            c.setTime(issueTime);
            c.add(Calendar.MONTH, 1);
            issueTv.setVisibility(View.VISIBLE);
            issueTv.setText(TextUtils.concat(Tool.formatIssueTime(issueTime), "\n",
                    getString(R.string.download_due_format, sdfDate.format(c.getTime()))));
        }else{
            issueTv.setVisibility(View.GONE);
            issueTv.setText("");
        }
    }

    /**
     * Creates a vertical block with the activity's margins. A title row, using the node's
     * toString, is added only when the node has a name.
     */
    private LinearLayout drawCommonBookUI_Lv1(CommBookStruct comm_book){
        LinearLayout ll_lv1_content = new LinearLayout(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(mHorMargin, mVerMargin, mHorMargin, mVerMargin);
        ll_lv1_content.setLayoutParams(p);
        ll_lv1_content.setOrientation(LinearLayout.VERTICAL);

        if(!TextUtils.isEmpty(comm_book.name)) {
            TextView lv1_title_tv = (TextView) mLi.inflate(R.layout.inc_comm_book_label, null, false);
            lv1_title_tv.setText(comm_book.toString());
            ll_lv1_content.addView(lv1_title_tv);
        }

        return ll_lv1_content;
    }

    /**
     * Inflates one lv2 frame. It holds an optional icon loaded with Glide at 300x300, a label, and
     * a bordered box of the node's items; the box is added only when it has at least one row.
     */
    private LinearLayout drawCommBookUI_Lv2(CommBookStruct lv2){
        LinearLayout lv2_frame = (LinearLayout) mLi.inflate(R.layout.inc_comm_book_lv2_frame, null, false);

        ImageView inputIcon = (ImageView)lv2_frame.findViewById(R.id.imgInputIcon);
        LinearLayout lv2_layout = (LinearLayout)lv2_frame.findViewById(R.id.listLv2Content);

        if(!TextUtils.isEmpty(lv2.inputImg)){
            inputIcon.setVisibility(View.VISIBLE);

            // When isMyKingdomKidsApp holds, the icon of a node with no children is fixed at 40 dp
            // square and centred.
            if(isMyKingdomKidsApp && (lv2.childList == null || lv2.childList.size() == 0)){
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Tool.transDP2PX(this, 40), Tool.transDP2PX(this, 40));
                p.gravity = Gravity.CENTER;
                inputIcon.setLayoutParams(p);
            }

            Glide.with(CommBookEditActivity.this)
                    .load(ApiHelper.getImgUrl(lv2.inputImg))
                    .override(300, 300)
                    .crossFade()
                    .into(inputIcon);
        }else {
            inputIcon.setVisibility(View.GONE);
        }

        TextView lv2_tv = (TextView) mLi.inflate(R.layout.inc_comm_book_label, null, false);
        if(isMyKingdomKidsApp) lv2_tv.setText(lv2.toString(mLang));
        else lv2_tv.setText(lv2.toString());

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, mDp5*2, 0, 0);
        lv2_layout.addView(lv2_tv, p);

        LinearLayout lv2_content = drawCommonBookItems(lv2, LinearLayout.VERTICAL);
        lv2_content.setBackgroundResource(R.drawable.bg_rounded_corner_border);
        if(lv2_content.getChildCount() > 0)
            lv2_layout.addView(lv2_content);

        return lv2_frame;
    }

    /**
     * Sorts a node's children by inputType. 0 is a nested group, drawn recursively in a horizontal
     * row. 1 and 4 are options for a dropdown. 2, 3, 5 and 6 are inputs. orientation is a
     * LinearLayout constant.
     */
    private LinearLayout drawCommonBookItems(CommBookStruct data, int orientation){
        List<CommBookStruct> selectList = new ArrayList<>();
        List<CommBookStruct> inputList = new ArrayList<>();
        List<CommBookStruct> textList = new ArrayList<>();

        //選項容器
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, mDp2, 0, 0);
        layout.setLayoutParams(p);
        layout.setOrientation(orientation);

        // A node with forCommon 0 reads childList; any other node reads commonList. Dropdown
        // options (types 1 and 4) are skipped for common nodes, so class items show only inputs
        // and nested groups.
        List<CommBookStruct> innerList = data.forCommon == 0 ? data.childList : data.commonList;

        for(CommBookStruct item:innerList){
            switch(item.inputType){
                case 0:
                    textList.add(item);
                    break;
                case 1:
                case 4:
                    if(data.forCommon == 0)
                        selectList.add(item);
                    break;
                case 2:
                case 3:
                case 5:
                case 6:
                    inputList.add(item);
                    break;
            }
        }

        // Each group is sorted before drawing, so rows follow CommBookStruct's natural order
        // rather than the server's list order.
        if(selectList.size() > 0){
            Collections.sort(selectList);
            if(isMyKingdomKidsApp)
                drawSelectionUI(layout, data.toString(mLang), selectList);
            else drawSelectionUI(layout, data.toString(), selectList);
        }

        if(inputList.size() > 0) {
            Collections.sort(inputList);
            // Margins around inputs are added only when the group has more than one input.
            drawInputUI(layout, inputList, inputList.size() > 1);
        }

        // Nested groups are drawn by recursion with HORIZONTAL orientation at every depth below
        // the lv2 box.
        Collections.sort(textList);
        for(CommBookStruct item:textList){
            LinearLayout content_ui = drawCommonBookItems(item, LinearLayout.HORIZONTAL);
            layout.addView(content_ui);
        }

        return layout;
    }

    /**
     * Draws each input node as an inflated row whose child 0 is the label. Values are read from
     * and written to the record's CommBookValue under the node id as a string: getData for normal
     * nodes and getCommonData for common ones.
     */
    private void drawInputUI(ViewGroup container, List<CommBookStruct> inputList, boolean isMarginNeeded){
        SchoolRecordCommBook.CommBookValue inputData;
        for(CommBookStruct input:inputList) {
            switch (input.inputType) {
                case 2:
                case 3:
                case 5:
                case 6: {
                    if(input.forCommon == 0)
                        inputData = mCommBook.getData();
                    else inputData = mCommBook.getCommonData();

                    final String itemKey = String.valueOf(input.commBookStruct_id);
                    final SchoolRecordCommBook.CommBookValue commBookValue = inputData;

                    ViewGroup lv3_input = null;
                    // Type 6 is a checkbox stored as "1" or "0". A missing value, or any value
                    // other than "1", shows it unchecked.
                    if(input.inputType == 6){
                        lv3_input = (ViewGroup) mLi.inflate(R.layout.inc_comm_book_input_type_check_box, null, false);
                        final CheckBox cb = (CheckBox) lv3_input.findViewById(R.id.checkbox);
                        cb.setTag(itemKey);
                        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                commBookValue.put(itemKey, isChecked ? "1" :"0");
                            }
                        });

                        String yesOrNo = inputData.get(itemKey);
                        cb.setChecked(!TextUtils.isEmpty(yesOrNo) && yesOrNo.equals("1"));
                    }else if(input.inputType == 3){
                        lv3_input = (ViewGroup) mLi.inflate(R.layout.inc_comm_book_input_time, null, false);
                        final ImageButton clearTimeBtn = (ImageButton) lv3_input.findViewById(R.id.clear_btn);

                        // The time text is found under child 1 of the inflated row. The row's
                        // click handler below uses the same path.
                        final TextView timeTv = (TextView) lv3_input.getChildAt(1).findViewById(R.id.time_tv);
                        timeTv.setText(inputData.get(itemKey));
                        timeTv.setTag(itemKey);

                        // The "ClearTimeBtn" tag lets setEnableStatus hide this button when the
                        // section is locked.
                        clearTimeBtn.setTag("ClearTimeBtn");
                        clearTimeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                commBookValue.put(itemKey, "");
                                timeTv.setText("");
                            }
                        });

                        lv3_input.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Tool.hideKeyboard(CommBookEditActivity.this);
                                // The clicked row's text view is kept in mCurrentTimeTv. onTimeSet
                                // uses it to know which field to update and, through its tag,
                                // which key to store.
                                mCurrentTimeTv = (TextView) ((ViewGroup)v).getChildAt(1).findViewById(R.id.time_tv);

                                Calendar now = Calendar.getInstance();
                                int hour = now.get(Calendar.HOUR_OF_DAY);
                                int minute = now.get(Calendar.MINUTE);

                                String timeText = mCurrentTimeTv.getText().toString();
                                if(!TextUtils.isEmpty(timeText)){
                                    // The text is parsed as "H:m". A text without a colon keeps
                                    // the parsed hour and uses the current minute. A non-numeric
                                    // hour keeps the current time, because the parse fails before
                                    // the hour is assigned.
                                    try{
                                        String[] parts = timeText.split(":");
                                        hour = Integer.parseInt(parts[0]);
                                        minute = Integer.parseInt(parts[1]);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                // The preset goes through static fields, and onCreateDialog reads
                                // them when the picker builds its dialog.
                                TimePickerFragment.hour = hour;
                                TimePickerFragment.minute = minute;
                                new TimePickerFragment().show(getSupportFragmentManager(), "timePicker");
                            }
                        });
                    }else{
                        // Texts with more than one line use the multi-line layout. In both layouts
                        // child 1 is the EditText.
                        if(input.inputLines > 1){
                            lv3_input = (ViewGroup) mLi.inflate(R.layout.inc_comm_book_input_text_multi, null, false);
                        } else {
                            lv3_input = (ViewGroup) mLi.inflate(R.layout.inc_comm_book_input_text_single, null, false);
                        }

                        EditText lv3_input_edit = (EditText)lv3_input.getChildAt(1);
                        // Text fields of common nodes turn web addresses into clickable links.
                        if(input.forCommon == 1)
                            lv3_input_edit.setAutoLinkMask(Linkify.WEB_URLS);   //啟用網址連結功能

                        // The tag is the value key. fillEditTextValue looks for every EditText
                        // with a String tag and saves its text under that tag, so without the tag
                        // typed text is not saved.
                        lv3_input_edit.setTag(itemKey);
                        lv3_input_edit.setOnLongClickListener(this);
                        lv3_input_edit.setText(inputData.get(itemKey));

                        // inputLength caps the number of characters and sets the width to 20 dp
                        // per character; for example, inputLength 5 gives 100 dp. Under 12
                        // characters the field is forced onto one line.
                        if(input.inputLength > 0) {
                            lv3_input_edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(input.inputLength)});
                            lv3_input_edit.setWidth(mDp5 * 4 * input.inputLength);

                            if(input.inputLength < 12){
                                lv3_input_edit.setLines(1);
                                lv3_input_edit.setSingleLine(true);
                            }
                        }

                        // Type 5 accepts decimal numbers only.
                        if(input.inputType == 5){
                            lv3_input_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }

                        // Multi-line fields get a minimum height of 20 dp per line; for example, 3
                        // lines give 60 dp.
                        if(input.inputLines > 1){
                            lv3_input_edit.setMinHeight(mDp5 * 4 * input.inputLines);
                        }
                    }

                    // A node without a name hides the label row but keeps the input.
                    if(TextUtils.isEmpty(input.name)){
                        lv3_input.getChildAt(0).setVisibility(View.GONE);
                    }else {
                        TextView lv3_input_tv = (TextView)lv3_input.getChildAt(0);
                        lv3_input_tv.setText(input.toString());
                    }

                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if(isMarginNeeded) p.setMargins(mDp5, mDp5, mDp5, mDp5);
                    container.addView(lv3_input, p);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one dropdown row for a group of option nodes. An option counts as selected when its id
     * key is present in getData, stored with an empty value. OK writes the present or absent key
     * for every option in the group; Cancel leaves the stored data unchanged.
     */
    private void drawSelectionUI(final ViewGroup layout, final String fieldName, List<CommBookStruct> selectList) {
        if (selectList.size() > 0) {
            final ViewGroup item_row_ui = (ViewGroup) mLi.inflate(R.layout.inc_comm_book_dropdown, null, false);
            // The option list is stored on the row's tag, so the click handler reads the options
            // from the clicked view.
            item_row_ui.setTag(selectList);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 0, 0, 0);
            layout.addView(item_row_ui, p);

            fillSelectionString(mCommBook.getData(), (TextView) item_row_ui.getChildAt(0), selectList);

            View dd_iv = item_row_ui.getChildAt(1);
            // The "DropdownImg" tag lets setEnableStatus hide the arrow when the section is
            // locked.
            dd_iv.setTag("DropdownImg");

            item_row_ui.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Tool.hideKeyboard(CommBookEditActivity.this);

                    final List<CommBookStruct> innerList = (List<CommBookStruct>) v.getTag();

                    String[] options = new String[innerList.size()];
                    boolean[] selectedFlag = new boolean[innerList.size()];
                    int selectedIndex = 0;

                    for (int i = 0; i < innerList.size(); i++) {
                        CommBookStruct item = innerList.get(i);

                        if(isMyKingdomKidsApp)
                            options[i] = item.toString(mLang);
                        else options[i] = item.toString();

                        // The checked flags are rebuilt from the stored data each time the dialog
                        // opens, so choices left over from a cancelled dialog are discarded.
                        item.isChecked = mCommBook.getData().containsKey(String.valueOf(item.commBookStruct_id));

                        selectedFlag[i] = item.isChecked;
                        if (item.isChecked)
                            selectedIndex = i;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(CommBookEditActivity.this).setTitle(fieldName);
                    // The first option's inputType decides the dialog kind: 4 gives a multi-choice
                    // list, anything else a single-choice list. In single choice the last selected
                    // option is preselected, or index 0 if none is selected.
                    if(innerList.get(0).inputType == 4){
                        builder.setMultiChoiceItems(options, selectedFlag, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                CommBookStruct item = innerList.get(which);
                                item.isChecked = isChecked;
                            }
                        });
                    }else {
                        builder.setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (CommBookStruct item : innerList) {
                                    item.isChecked = false;
                                }

                                CommBookStruct item = innerList.get(which);
                                item.isChecked = true;
                            }
                        });
                    }

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SchoolRecordCommBook.CommBookValue data = mCommBook.getData();

                            for (CommBookStruct item : innerList) {
                                String key = String.valueOf(item.commBookStruct_id);
                                if (item.isChecked) {
                                    data.put(key, "");
                                } else {
                                    data.remove(key);
                                }
                            }

                            // Refreshes the summary text and redraws the sub-inputs of the options
                            // that are now selected.
                            fillSelectionString(data, (TextView) ((ViewGroup) v).getChildAt(0), innerList);
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, null);
                    showAlertDialog(builder);
                }
            });
        }
    }

    /**
     * The record button is shown only while the parent may edit. The preview button is shown when
     * there is a stored reply message or a newly recorded file.
     */
    private void parentRecorderLayoutConfig() {
        if(mParentEditable){
            mParentRecorderLabel.setText(R.string.contact_book_add_audio_file_msg);
            mAudioRecordBtn.setVisibility(View.VISIBLE);
        }else {
            mParentRecorderLabel.setText(R.string.contact_book_audio_file_msg);
            mAudioRecordBtn.setVisibility(View.GONE);
        }

        boolean hasFile = mParentUploadFile.imageList != null && mParentUploadFile.imageList.size() > 0;

        if(TextUtils.isEmpty(mCommBook.parentReplyMsg) && !hasFile){
            mAudioPreviewBtn.setVisibility(View.GONE);
        }else mAudioPreviewBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the new local recording when there is one, and otherwise the stored parentReplyMsg
     * through its server URL. From Android N onward, local files go through the app's FileProvider
     * with read permission; earlier versions pass the file URI directly. Any failure to start a
     * player is caught and only logged.
     */
    private void previewAudioFile() {
        Uri uri;
        if(mParentUploadFile.imageList == null || mParentUploadFile.imageList.size() == 0){
            uri = Uri.parse(ApiHelper.getQiniuUrl(mCommBook.parentReplyMsg));
        }else {
            // Removes the first "file:/" from the stored path so that the rest can be used as a
            // file path.
            File file = new File(mParentUploadFile.imageList.get(0).imgPath.replaceFirst("file:/", ""));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.parse(mParentUploadFile.imageList.get(0).imgPath);
            }
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            intent.setDataAndType(uri, "audio/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the comma-separated names of the selected options into tv and sets each option's
     * isChecked. If nothing is selected, the first option is stored as selected, so a dropdown
     * never shows empty. For example, options A, B and C with only B stored show "B"; with none
     * stored, A is stored and shown.
     */
    private void fillSelectionString(SchoolRecordCommBook.CommBookValue inputData, TextView tv, List<CommBookStruct> list) {
        StringBuilder sb = new StringBuilder();

        for (CommBookStruct item : list) {
            String key = String.valueOf(item.commBookStruct_id);
            if (inputData.containsKey(key)) {
                if (sb.length() > 0)
                    sb.append(", ");

                if(isMyKingdomKidsApp)
                    sb.append(item.toString(mLang));
                else
                    sb.append(item.toString());

                item.isChecked = true;
            } else
                item.isChecked = false;
        }

        if(sb.length() == 0 && list.size() > 0) {
            CommBookStruct item = list.get(0);
            inputData.put(String.valueOf(item.commBookStruct_id), "");

            if(isMyKingdomKidsApp)
                sb.append(item.toString(mLang));
            else
                sb.append(item.toString());
            item.isChecked = true;
        }

        tv.setText(sb.toString());

        // The row's grandparent holds the dropdown row as child 0. Every later child is a
        // sub-input from an earlier call and is removed. Then the type 2, 3 and 5 children of each
        // checked option are appended as inputs.
        ViewGroup parentLayout = (ViewGroup) tv.getParent().getParent();
        int childCount = parentLayout.getChildCount();
        if(childCount > 1) parentLayout.removeViews(1, childCount - 1);

        for (CommBookStruct item : list){
            if (!item.isChecked) continue;

            for(CommBookStruct child:item.childList){
                switch (child.inputType){
                    case 2:
                    case 3:
                    case 5: {
                        List<CommBookStruct> subList = new ArrayList<>(1);
                        subList.add(child);
                        drawInputUI(parentLayout, subList, true);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checking the leave box hides the whole teacher section, and clearing it shows the section
     * again.
     */
    private void setStatusItemsEnabled(boolean isLeave) {
        mTeacherLayout.setVisibility(isLeave ? View.GONE:View.VISIBLE);
    }

    /**
     * Copies view state back into mCommBook. Which fields are copied depends on the mode: editing
     * an enabled record, parent review, or teacher reply. A disabled record outside review mode
     * saves nothing, and neither does a record whose struct has not loaded, as its form is not drawn.
     */
    private void saveInput() {
        if(mCommBook == null || mCommBookStruct == null)
            return;

        if(!mCommBook.disabled) {
            mCommBook.isLeave = mIsLeaveCb.isChecked() ? 1 : 0;
            mCommBook.changeToEditedStatus();

            fillEditTextValue(mTeacherLayout);
            mCommBook.teacherNote = mTeacherNoteEt.getText().toString();

            // With personal uploads enabled, the file fields are rebuilt from mUploadFile.
            // fileList and the two single-file fields are cleared first, so only the current type
            // survives. Pictures become fileList entries with ids 0; video or audio keep only the
            // first item's server path.
            if(mCommBookStruct.enablePersonUpload == 1) {
                mCommBook.fileList = new ArrayList<>();
                mCommBook.personVideo = mCommBook.personAudio = "";

                if(mUploadFile.imageList != null  && mUploadFile.imageList.size() > 0) {
                    if(mUploadFile.fileType == 1) {
                        for (PickPicListAdapter.Item item : mUploadFile.imageList) {
                            SchoolRecord.cbFileList file = new SchoolRecord.cbFileList();
                            file.schoolRecordFile_id = 0;
                            file.schoolRecord_id = 0;

                            file.file_nm = item.serverPic;
                            file.filePath = item.serverPic;
                            file.fileType = 1;
                            mCommBook.fileList.add(file);
                        }
                    } else if(mUploadFile.fileType == 2){
                        String url = mUploadFile.imageList.get(0).serverPic;
                        if(!TextUtils.isEmpty(url))
                            mCommBook.personVideo = url;
                    }else if(mUploadFile.fileType == 3){
                        String url = mUploadFile.imageList.get(0).serverPic;
                        if(!TextUtils.isEmpty(url))
                            mCommBook.personAudio = url;
                    }
                }
            }
        } else if(mIsParentReview) {
            fillEditTextValue(mParentLayout);
            mCommBook.parentNote = mParentNoteEt.getText().toString();
        }else if(mIsTeacherReview){
            mCommBook.teacherReply = mTeacherReplyEt.getText().toString();
            mCommBook.teacherTelReply = mTeacherReplyTelCb.isChecked() ? 1 : 0;
        }
    }

    /**
     * Walks the view tree depth first and stores the text of every EditText with a String tag into
     * getData under that tag.
     */
    private void fillEditTextValue(ViewGroup container) {
        int childCount = container.getChildCount();
        for (int i=0; i<childCount; i++) {
            View v = container.getChildAt(i);
            if(v instanceof EditText && v.getTag() instanceof String) {
                EditText et = (EditText) v;
                mCommBook.getData().put((String) et.getTag(), et.getText().toString());
            }
            else if(v instanceof ViewGroup) {
                fillEditTextValue((ViewGroup) v);
            }
        }
    }

    /**
     * Locks or unlocks a section recursively. EditTexts are toggled; when locked, the dropdown
     * arrow becomes INVISIBLE and the time clear button GONE. Locking also clears click listeners,
     * which unlocking does not restore, so a locked row stays unclickable until validView redraws
     * it.
     */
    private void setEnableStatus(ViewGroup container, boolean enable) {
        int childCount = container.getChildCount();
        for (int i=0; i<childCount; i++) {
            View v = container.getChildAt(i);

            if(!enable) {
                v.setOnClickListener(null);
                v.setClickable(false);
            }

            if(v instanceof EditText) {
                Tool.setEditTextEnable((EditText) v, enable);
            }else if(v instanceof  ImageView && "DropdownImg".equals(v.getTag())){
                v.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            }else if(v instanceof ImageButton && "ClearTimeBtn".equals(v.getTag())){
                v.setVisibility(enable ? View.VISIBLE : View.GONE);
            }else if(v instanceof ViewGroup){
                setEnableStatus((ViewGroup) v, enable);
            }
        }
    }

    /**
     * Copies non-empty text to the clipboard. It returns true in every case, which consumes the
     * long click.
     */
    @Override
    public boolean onLongClick(View v) {
        if(v instanceof TextView || v instanceof EditText) {
            String text = ((TextView) v).getText().toString();
            if(!TextUtils.isEmpty(text)) {
                Tool.copyTextToClipboard(this, text);
            }
        }
        return true;
    }

    /**
     * The picker gets the current picture list so it can show existing selections, up to 10. The
     * take-picture branch in onClick uses the same limit.
     */
    private void pickImageFromLocal(){
        // The list is switched to pictures first, restoring any cached picks, so the picker
        // receives a picture list rather than a video or audio item.
        loadTempPicList();
        Intent intent = new Intent(this, PickPicActivity.class);
        intent.putExtra("EXTRA_NAME_MAX_SELECT_COUNT", 10);
        intent.putExtra("EXTRA_NAME_SELECTED_IMAGE_IDS", (mIsTeacher ? mUploadFile : mParentUploadFile).imageList);
        startActivityForResult(intent, 1005);
    }

    /**
     * Switches the current user's holder to pictures. A holder that already holds pictures is left
     * alone; otherwise its list is replaced by the cached one, or by a new empty list if nothing
     * is cached. The holder then shares the same list object as mTempPicList.
     */
    private void loadTempPicList() {
        UploadFile up = mIsTeacher ? mUploadFile : mParentUploadFile;
        if (up == null)
            return;
        if (up.fileType == 1) {
            return;
        }
        up.fileType = 1;

        if (mTempPicList == null) {
            mTempPicList = new ArrayList<>();
        }
        up.imageList = mTempPicList;
    }

    /**
     * Before video or audio replaces the list, copies the current pictures into a new
     * mTempPicList. attachVideo and attachAudio clear the holder's list, and without this copy the
     * shared list would be emptied too.
     */
    private void cacheTempPicList() {
        UploadFile up = mIsTeacher ? mUploadFile : mParentUploadFile;
        if (up == null)
            return;
        if (up.fileType != 1) {
            return;
        }

        mTempPicList = new ArrayList<>();
        mTempPicList.addAll(up.imageList);
    }

    private void pickVideoFromLocal() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("video/*");
        startActivityForResult(photoPickerIntent, 1013);
    }

    /**
     * Handles every picker and recorder result: 1012 for a camera photo, 1005 for gallery picks,
     * 1013 for a picked video to trim, 1014 and 1017 for a recorded or trimmed video, and 1016 for
     * recorded audio. Results go into mUploadFile for teachers and mParentUploadFile for parents.
     * Teachers upload right after each result; parents upload only when submitting.
     */
    @Override
    public void onActivityResult( final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Scrolls to the bottom, where the upload grid sits, after the result has been laid out.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);

        UploadFile up = mIsTeacher ? mUploadFile : mParentUploadFile;

        switch (requestCode) {
            case 1012:
                if (resultCode == RESULT_OK) {
                    // The camera wrote into mTakeFile. The EXIF orientation is mapped to 0, 90,
                    // 180 or 270 degrees; flipped or transposed values, or an unreadable file,
                    // leave the item's orientation field unchanged.
                    String path = mTakeFile.getAbsolutePath();
                    PickPicListAdapter.Item item = new PickPicListAdapter.Item();
                    item.imgPath = path;
                    item.mimeType = "image/jpeg";

                    try {
                        ExifInterface exif = new ExifInterface(path);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                item.orientation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                item.orientation = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                item.orientation = 270;
                                break;
                            case ExifInterface.ORIENTATION_NORMAL:
                                item.orientation = 0;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    up.fileType = 1;
                    up.imageList.add(item);
                    // sort is the item's 1-based position after it is added; for example, a third
                    // picture gets 3.
                    item.sort = up.imageList.size();
                    mUploadFileListAdapter.setData(up.imageList);
                }
                break;
            case 1005:
                if (resultCode == RESULT_OK) {
                    // The picker's result replaces the whole list, because the picker was given
                    // the current selection. An empty or missing result does not refresh the grid.
                    up.imageList = (ArrayList<PickPicListAdapter.Item>) intent.getSerializableExtra("EXTRA_NAME_SELECTED_PICS");
                    up.fileType = 1;
                    if (up.imageList != null && up.imageList.size() > 0)
                        mUploadFileListAdapter.setData(up.imageList);
                }
                break;
            case 1013:
                if (resultCode == RESULT_OK) {
                    Intent intentVideoTrim = new Intent(this, VideoTrimActivity.class);
                    // The picked content URI is resolved to a file path. If no path results, an
                    // upload-failure toast is shown instead of trimming. Trimming is started with
                    // TRIM_MAX_DURATION 300.
                    String filePath = Tool.getRealPathFromURI(this, intent.getData(), true);
                    if (TextUtils.isEmpty(filePath)) {
                        Tool.toastMsg(this, R.string.code_error_upload_file_fail);
                    } else {
                        intentVideoTrim.putExtra("VIDEO_FILE_PATH", filePath);
                        intentVideoTrim.putExtra("TRIM_MAX_DURATION", 300);
                        startActivityForResult(intentVideoTrim, 1017);
                    }
                }
                break;
            case 1014:
            case 1017:
                if (resultCode == RESULT_OK) {
                    try {
                        // A recorded or trimmed video goes to attachVideo. Any failure reading it
                        // shows the upload-failure toast.
                        attachVideo(intent.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Tool.toastMsg(this, R.string.code_error_upload_file_fail);
                    }
                }
                break;
            case 1016:
                if(resultCode == RESULT_OK){
                    try {
                        Uri uri = intent.getData();
                        if(!mIsTeacher) {
                            attachAudio(mParentUploadFile, uri);
                            mUploadFileListAdapter.setData(mParentUploadFile.imageList);
                        }else {
                            attachAudio(mUploadFile, uri);
                            mUploadFileListAdapter.setData(mUploadFile.imageList);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
        }

        // This runs for every result, including cancelled ones. teacherUploadFile starts an upload
        // only when some item has a local imgPath.
        if(mIsTeacher){
            teacherUploadFile();
        }
    }

    /**
     * When the struct allows personal uploads and any item has a local path, uploads the whole
     * teacher list with QiniuUploadHelper. The progress bar only moves forward; for example, 40
     * followed by 35 keeps 40.
     */
    private void teacherUploadFile(){
        if(mIsTeacher && mCommBookStruct.enablePersonUpload == 0)
            return;

        boolean isUploadFileExisted = false;
        if (mUploadFile.imageList != null && mUploadFile.imageList.size() > 0) {
            for (PickPicListAdapter.Item item : mUploadFile.imageList) {
                if (!TextUtils.isEmpty(item.imgPath)) {
                    isUploadFileExisted = true;
                    break;
                }
            }
        }

        if (isUploadFileExisted) {
            mProgressBarLayout.setVisibility(View.VISIBLE);
            mQiniuUploadHelper = new QiniuUploadHelper(CommBookEditActivity.this, true, mUserId, mSchoolId, mApiToken, mUploadFile.imageList, "Y", new QiniuUploadHelper.Callback() {
                @Override
                public void progress(int percent) {
                    if (percent > mProgressBar.getProgress()) {
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setMax(100);
                        mProgressBar.setProgress(percent);
                        mProgressBarTv.setText(getString(R.string.uploading_file, percent));
                    }
                }

                @Override
                public void complete() {
                    mProgressBarTv.setText(R.string.transfer_complete);
                    mProgressBarLayout.setVisibility(View.GONE);
                }

                @Override
                public void cancel() {

                }
            });

            mQiniuUploadHelper.start();
        }
    }

    /**
     * Previews a holder by its type. Pictures open in PreviewImageDialog at selectedIndex, with a
     * remove callback when hasCallbackBt is set. Video or audio open with ACTION_VIEW on the first
     * item, using its server URL when set and its local file otherwise. Only one dialog is kept:
     * an open one is dismissed first.
     */
    private void previewUploadFile(final UploadFile uploadFile, final int selectedIndex, final boolean hasCallbackBt) {
        if (uploadFile.imageList != null && uploadFile.imageList.size() > 0) {
            if (mPreviewDialog != null && mPreviewDialog.isShowing()) {
                mPreviewDialog.dismiss();
                mPreviewDialog = null;
            }

            if (uploadFile.fileType == 1) {
                PreviewImageDialog previewDialog;
                if(hasCallbackBt){
                    previewDialog = new PreviewImageDialog(this, new PreviewImageDialog.Callback() {
                        @Override
                        public void removeItem(int index) {
                            if(index < uploadFile.imageList.size()){
                                uploadFile.imageList.remove(index);
                                mUploadFileListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }else previewDialog = new PreviewImageDialog(this, null);

                previewDialog.setSelectedIndex(selectedIndex);
                previewDialog.setItems(uploadFile.imageList);
                mPreviewDialog = previewDialog;
                mPreviewDialog.show();
            } else if (uploadFile.fileType == 2) {
                try {
                    Uri uri;
                    if (TextUtils.isEmpty(uploadFile.imageList.get(0).serverPic)) {
                        File file = new File(uploadFile.imageList.get(0).imgPath.replaceFirst("file:/", ""));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        } else {
                            uri = Uri.parse(uploadFile.imageList.get(0).imgPath);
                        }
                    } else {
                        uri = Uri.parse(ApiHelper.getQiniuUrl(uploadFile.imageList.get(0).serverPic));
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (uploadFile.fileType == 3) {
                try {
                    Uri uri;
                    if (TextUtils.isEmpty(uploadFile.imageList.get(0).serverPic)) {
                        File file = new File(uploadFile.imageList.get(0).imgPath.replaceFirst("file:/", ""));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        } else {
                            uri = Uri.parse(uploadFile.imageList.get(0).imgPath);
                        }
                    } else {
                        uri = Uri.parse(ApiHelper.getQiniuUrl(uploadFile.imageList.get(0).serverPic));
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    intent.setDataAndType(uri, "audio/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Central click handler. The keyboard is hidden first for every click.
     */
    @Override
    public void onClick(View v) {
        Tool.hideKeyboard(this);

        switch (v.getId()) {
            case R.id.comm_book_edit_prev_btn:
                // Input is saved before the index changes, so the record being left keeps its
                // edits. validView then clamps the index and redraws.
                saveInput();
                mCurrentIndex--;
                validView();
                break;
            case R.id.comm_book_edit_next_btn:
                saveInput();
                mCurrentIndex++;
                validView();
                break;
            case R.id.common_book_leave_cb:
                setStatusItemsEnabled(mIsLeaveCb.isChecked());
                break;
            case R.id.header_right_btn:
                // In a review mode, the header button submits after a confirmation. A parent with
                // new attachments uploads first, and putCommBookReview runs when the upload
                // completes; otherwise the review is sent at once.
                if(mIsParentReview || mIsTeacherReview){
                    String msgContent =getString(R.string.sure_to_submit_approve_result);
                    showAlertDialog(new AlertDialog.Builder(CommBookEditActivity.this).setMessage(msgContent)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(mParentUploadFile.imageList != null && mParentUploadFile.imageList.size()>0)
                                    parentUploadFile();
                                else putCommBookReview();
                            }
                        })
                        .setNegativeButton(R.string.no, null));
                }else {
                    // Outside review, the header button opens messaging. With a msgId above 0, the
                    // existing thread is fetched and opened in ReplyMsgActivity, and a null detail
                    // shows a pending-review toast. Otherwise AddMsgActivity starts a new message
                    // to the record's last updater, titled with the student and course names.
                    if(mCommBook.msgId > 0){
                        ApiHelper.getApiService().getMsgDetail(getUser().userId, getUser().schoolId, mCommBook.msgId, 0, getUser().apiToken.token)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new BaseSubscriber<MsgSubject>(getApplicationContext(), false) {
                                    @Override
                                    public void onNext(MsgSubject item) {
                                        if(item == null){
                                            Tool.toastMsg(CommBookEditActivity.this, R.string.msg_pending_review);
                                        }else {
                                            Intent intent = new Intent(CommBookEditActivity.this, ReplyMsgActivity.class);
                                            intent.putExtra("EXTRA_NAME_SCHOOL_ID", getUser().schoolId);
                                            intent.putExtra("EXTRA_NAME_SUBJECT_ID", Long.valueOf(item.msgId));
                                            startActivity(intent);
                                        }
                                    }
                                });

                        return;
                    }

                    String title = getString(R.string.contact_book_comment_format, mCommBook.studentName, mCommBook.courseName);

                    Intent intent = new Intent(this, AddMsgActivity.class);
                    intent.putExtra("EXTRA_NAME_TITLE", title);
                    intent.putExtra("EXTRA_NAME_SCHOOL_RECORD_ID", mCommBook.schoolRecordId);
                    intent.putExtra("EXTRA_NAME_MSG_TO_TEACHER_ID", mCommBook.updateUserId);
                    intent.putExtra("EXTRA_NAME_MSG_TO_TEACHER_NAME", mCommBook.updateUserName);
                    intent.putExtra("EXTRA_NAME_SUBJECT_TYPE", 0);
                    startActivity(intent);
                }
                break;
            case R.id.comm_book_edit_student_file_btn:
                if (!TextUtils.isEmpty(mCommBook.studentFile)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ApiHelper.getImgUrl(mCommBook.studentFile)));
                    startActivity(intent);
                }
                break;
            case R.id.comm_book_edit_class_file_btn:
            case R.id.comm_book_edit_class_file_btn2:
                if (!TextUtils.isEmpty(mCommBook.classFile)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ApiHelper.getImgUrl(mCommBook.classFile)));
                    startActivity(intent);
                }
                break;
            case R.id.add_pic_btn:
                // With a camera, a chooser offers the gallery or the camera; without one, the
                // gallery opens directly. Both paths stop at 10 pictures.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    new AlertDialog.Builder(CommBookEditActivity.this)
                            .setTitle(R.string.select_get_file_way)
                            .setAdapter(new ArrayAdapter<>(
                                    this,
                                    android.R.layout.select_dialog_item,
                                    new String[]{getString(R.string.pick_pic), getString(R.string.take_pic)}
                            ), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            pickImageFromLocal();
                                            break;
                                        case 1:
                                            loadTempPicList();
                                            if ((mIsTeacher && mUploadFile.imageList.size() >= 10) ||
                                                    (!mIsTeacher && mParentUploadFile.imageList.size() >= 10)) {
                                                Tool.toastMsg(CommBookEditActivity.this, getString(R.string.over_select_limit, 10));
                                            } else {
                                                // The photo goes into a timestamp-named file in the
                                                // app's cache directory, shared with the camera app
                                                // through the FileProvider.
                                                mTakeFile = new File(Tool.getCacheDir(CommBookEditActivity.this).getAbsolutePath() + "/tmp_" + String.valueOf(System.currentTimeMillis()));
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                Uri uri = FileProvider.getUriForFile(CommBookEditActivity.this,
                                                        getPackageName() + ".fileprovider", mTakeFile);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                                startActivityForResult(intent, 1012);
                                            }
                                            break;
                                    }
                                }
                            }).show();
                } else {
                    pickImageFromLocal();
                }
                break;
            case R.id.add_video_btn:
                // The current pictures are cached before any video replaces them.
                cacheTempPicList();
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    new AlertDialog.Builder(CommBookEditActivity.this)
                            .setTitle(R.string.select_get_file_way)
                            .setAdapter(new ArrayAdapter<>(
                                    this,
                                    android.R.layout.select_dialog_item,
                                    new String[]{getString(R.string.pick_video), getString(R.string.record_video)}
                            ), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            pickVideoFromLocal();
                                            break;
                                        case 1:
                                            Intent intent = new Intent(CommBookEditActivity.this, VideoRecordingActivity.class);
                                            // The static VIDEO_MAX_DURATION on BaseActivity is set
                                            // to 300 just before the recorder starts.
                                            BaseActivity.VIDEO_MAX_DURATION = 300;
                                            startActivityForResult(intent, 1014);
                                            break;
                                    }
                                }
                            }).show();
                }
                break;
            case R.id.add_audio_btn:
                cacheTempPicList();
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    Intent intent = new Intent(this, AudioRecordingActivity.class);
                    BaseActivity.AUDIO_MAX_DURATION = 300;
                    startActivityForResult(intent, 1016);
                }
                break;
            case R.id.common_file_btn:
            case R.id.common_file_btn2:
                // Parents view the files in gallery or player activities that offer a download;
                // teachers get the in-place preview, with no remove callback.
                if(!mIsTeacher)
                    previewUploadFileWithDownloadBtn(mCommonUploadFile);
                else previewUploadFile(mCommonUploadFile, 0, false);
                break;
            case R.id.person_file_btn:
                if(!mIsTeacher)
                    previewUploadFileWithDownloadBtn(mPersonUploadFile);
                else previewUploadFile(mPersonUploadFile, 0, false);
                break;
            case R.id.parent_reply_file_btn:
                previewUploadFileWithDownloadBtn(mParentFile);
                break;
            case R.id.comm_book_edit_parent_audio_record_btn:
                Tool.hideKeyboard(this);
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    Intent intent = new Intent(this, AudioRecordingActivity.class);
                    BaseActivity.AUDIO_MAX_DURATION = 300;
                    startActivityForResult(intent, 1016);
                }
                break;
            case R.id.comm_book_edit_parent_audio_preview_btn:
                Tool.hideKeyboard(this);
                previewAudioFile();
                break;
        }
    }

    /**
     * Opens ImageGalleryActivity for pictures, or VideoPlayerActivity for video and audio, at the
     * first item. The titles array has one null entry per item.
     */
    private void previewUploadFileWithDownloadBtn(UploadFile uploadFile){
        Intent intent = null;
        if (uploadFile.fileType == 1) {
            intent = new Intent(CommBookEditActivity.this, ImageGalleryActivity.class);
            String[] titleArr = new String[uploadFile.imageList.size()];
            intent.putExtra("EXTRA_NAME_TITLES", titleArr);
            intent.putExtra("EXTRA_NAME_IMAGE_INDEX", 0);
            intent.putExtra("EXTRA_NAME_IMAGES", uploadFile.getImagePathList());
            intent.putExtra("EXTRA_NAME_ENABLE_DOWNLOAD", true);
        } else if (uploadFile.fileType == 2 || uploadFile.fileType == 3) {
            intent = new Intent(this, VideoPlayerActivity.class);
            String[] titleArr = new String[uploadFile.imageList.size()];
            intent.putExtra("EXTRA_NAME_TITLES", titleArr);
            intent.putExtra("EXTRA_NAME_IMAGE_INDEX", 0);
            intent.putExtra("EXTRA_NAME_IMAGES", uploadFile.getVideoPathList());
        }

        startActivity(intent);
    }

    /**
     * Saves input, then sends one review request for this record carrying both parent and teacher
     * fields; the two review flags say which side applies. The result code's message is shown as a
     * toast either way. On a positive code the local record gets the review time and texts, so the
     * caller's list reflects them, and the screen closes.
     */
    private void putCommBookReview(){
        saveInput();

        final BodyParam.CommBookReview params = new BodyParam.CommBookReview();
        params.userId = getUser().userId;
        params.apiToken = getUser().apiToken.token;
        params.isParentReview = mIsParentReview ? 1 : 0;
        params.parentComment = mParentNoteEt.getText().toString();
        params.isTeacherReview = mIsTeacherReview ? 1 : 0;
        params.teacherReply = mTeacherReplyEt.getText().toString();
        params.teacherReplyTel = mTeacherReplyTelCb.isChecked() ? 1 : 0;
        params.schoolRecordIdList = Arrays.asList(mCommBook.schoolRecordId);
        // The whole value map is sent, including the struct answers that saveInput just copied
        // from the parent section.
        params.commBookValue = mCommBook.getData();
        // Without parent uploads, the recorded reply message is sent. With uploads, it starts
        // empty. In both cases it is replaced below by the first uploaded file's server path
        // (the recording's key without uploads), if that path is set.
        params.parentReplyMsg = mCommBookStruct.enableParentUpload == 0 ? mCommBook.parentReplyMsg : "";

        params.replyFileList = new ArrayList<>();
        if(mParentUploadFile.imageList != null
                && mParentUploadFile.imageList.size() > 0) {
            PickPicListAdapter.Item item = mParentUploadFile.imageList.get(0);
            if(!TextUtils.isEmpty(item.serverPic))
                params.parentReplyMsg = item.serverPic;

            // All items are sent as reply files only when parent uploads are enabled.
            // isParentReply is true whenever the user is not a teacher.
            if(mCommBookStruct.enableParentUpload == 1) {
                for(PickPicListAdapter.Item uploadItem:mParentUploadFile.imageList){
                    SchoolRecord.cbParentFileList file = new SchoolRecord.cbParentFileList();
                    file.schoolRecordFile_id = 0;
                    file.schoolRecord_id = mCommBook.schoolRecordId;
                    file.isParentReply = !mIsTeacher;

                    file.file_nm = uploadItem.serverPic;
                    file.filePath = uploadItem.serverPic;
                    file.fileType = mParentUploadFile.fileType;
                    params.replyFileList.add(file);
                }
            }
        }

        showProgressDialog(R.string.processing);
        ApiHelper.getApiService().putCommBookReview(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<RequestResult<String>>(getApplicationContext(), true) {
                    @Override
                    public void onNext(RequestResult<String> item) {
                        int resId = ResultCodeTable.getMsgResId(item.code);
                        Tool.toastMsg(CommBookEditActivity.this, resId);
                        if(item.code > 0){
                            if(mIsParentReview){    //家長
                                if(mParentUploadFile.imageList != null && mParentUploadFile.imageList.size() > 0) {
                                    PickPicListAdapter.Item firstItem = mParentUploadFile.imageList.get(0);
                                    if(!TextUtils.isEmpty(firstItem.serverPic))
                                        mCommBook.parentReplyMsg = firstItem.serverPic;
                                }
                                mCommBook.parentReviewTime = new Date();
                                mCommBook.parentNote = mParentNoteEt.getText().toString();
                            }else if(mIsTeacherReview){ //老師回覆
                                mCommBook.teacherReviewTime = new Date();
                                mCommBook.teacherReply = mTeacherReplyEt.getText().toString();
                                mCommBook.teacherTelReply = mTeacherReplyTelCb.isChecked() ? 1 : 0;
                            }
                            finish();
                        }
                    }
                });
    }

    public void parentUploadFile(){
        mProgressBarLayout.setVisibility(View.VISIBLE);

        // Uploads the parent's attachments with QiniuUploadHelper. putCommBookReview runs only on
        // completion, so the review carries the server paths of the uploaded files.
        mQiniuUploadHelper = new QiniuUploadHelper(CommBookEditActivity.this, mUserId, mSchoolId, mApiToken, mParentUploadFile.imageList, new QiniuUploadHelper.Callback() {
            @Override
            public void progress(int percent) {
                if(percent > mProgressBar.getProgress()) {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setMax(100);
                    mProgressBar.setProgress(percent);
                    mProgressBarTv.setText(getString(R.string.uploading_file, percent));
                }
            }

            @Override
            public void complete() {
                mProgressBarTv.setText(R.string.transfer_complete);
                mProgressBarLayout.setVisibility(View.GONE);
                putCommBookReview();
            }

            @Override
            public void cancel() {

            }
        });
        mQiniuUploadHelper.start();
    }

    /**
     * Formats the chosen time as HH:mm (for example, 7 and 5 give "07:05"), shows it in the row
     * that opened the picker, and stores it in getData under that row's tag.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(mCurrentTimeTv != null && mCommBook != null){
            String time = df.format(hourOfDay) + ":" + df.format(minute);
            mCurrentTimeTv.setText(time);

            SchoolRecordCommBook.CommBookValue inputData = mCommBook.getData();
            inputData.put((String)mCurrentTimeTv.getTag(), time);
        }
    }

    /**
     * Builds a TimePickerDialog that reports to the hosting activity through a cast, so it must be
     * shown from a CommBookEditActivity. The clock uses 12-hour or 24-hour format to match the
     * device setting.
     */
    public static class TimePickerFragment extends DialogFragment {
        /**
         * Set by the time row's click handler before show() and read in onCreateDialog.
         */
        public static int hour;
        public static int minute;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), (CommBookEditActivity)getActivity(), hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onCancel(DialogInterface dialog){
            super.onCancel(dialog);
        }
    }

    //將檔案添加到保存的變數中
    private void attachVideo(Uri videoUri) throws IOException {
        UploadFile up = mIsTeacher ? mUploadFile : mParentUploadFile;
        up.fileType = 2;
        // A video replaces whatever was attached, so only one video is kept. The frame at 100
        // microseconds becomes the grid thumbnail.
        up.imageList.clear();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, videoUri);
        PickPicListAdapter.Item item = new PickPicListAdapter.Item();
        item.imgPath = videoUri.toString();
        item.mimeType = "video/mpeg";
        item.videoFrame = retriever.getFrameAtTime(100);
        retriever.release();

        up.fileType = 2;
        up.imageList.add(item);
        mUploadFileListAdapter.setData(up.imageList);
    }

    /**
     * Replaces the list with a single audio item shown with a fixed audio icon. The caller
     * refreshes the grid afterwards.
     */
    private void attachAudio(UploadFile up, Uri audioUri) {
        up.fileType = 3;
        up.imageList.clear();

        PickPicListAdapter.Item item = new PickPicListAdapter.Item();
        item.imgPath = audioUri.toString();
        item.mimeType = "audio/mpeg";
        item.videoFrame = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_file);

        up.fileType = 3;
        up.imageList.add(item);
    }
}
