/*
 * Lets the user write a message about a school record and posts it to the teacher named in the
 * intent extras. The title and teacher name come from the extras and are shown read-only. The send
 * button checks the typed text, then builds an AddMsg body from the stored user and the record,
 * teacher and subject ids in the extras. It posts the body on the io scheduler and handles the
 * reply on the main thread. On success the new message id is written into the matching records of
 * the two edit screens' static lists, and the screen closes.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.utils.ResultCodeTable;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.vo.BodyParam;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecord;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A new message about a school record to the teacher who last updated it. The server links the
 * new message to the record, so the record's screen later opens it with ReplyMsgActivity.
 */
public class AddMsgActivity extends BaseActivity {
    private TextView mTitleTv, mToTv;
    private EditText mContentEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_msg);
        initView();

        mTitleTv.setText(getIntent().getStringExtra("EXTRA_NAME_TITLE"));
        // The teacher name is filled into a format string, so the extra may be null without an
        // exception here.
        mToTv.setText(getString(R.string.add_msg_to_format, getIntent().getStringExtra("EXTRA_NAME_MSG_TO_TEACHER_NAME")));
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(getString(R.string.title_activity_add_msg));
        mTitleTv = (TextView) findViewById(R.id.add_msg_title_tv);
        mToTv = (TextView) findViewById(R.id.add_msg_to_tv);
        mContentEt = (EditText) findViewById(R.id.add_msg_content_et);

        // The shared header's right button becomes this screen's send button, styled blue with
        // white text.
        mHeaderRightBtn.setBackgroundResource(R.drawable.common_header_right_btn_blue_bg);
        mHeaderRightBtn.setText(R.string.add_msg_send);
        mHeaderRightBtn.setTextColor(getResources().getColor(R.color.common_header_right_btn_text_color_white));
        showHeaderRightBtn();
        mHeaderRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });
    }

    private void sendMsg() {
        String content = mContentEt.getText().toString();
        // Only whitespace counts as empty; the untrimmed text is what gets sent.
        if (TextUtils.isEmpty(content.trim())) {
            Tool.toastMsg(this, R.string.add_msg_content_empty);
            return;
        }

        final BodyParam.AddMsg msg = new BodyParam.AddMsg();
        // getUser returns null when no user JSON is stored, so this needs a signed-in user.
        msg.userId = getUser().userId;
        msg.schoolId = getUser().schoolId;
        msg.apiToken = getUser().apiToken.token;
        msg.title = mTitleTv.getText().toString();
        msg.content = content;
        // Missing extras fall back to 0 (or 0L), and that value is sent as is.
        msg.schoolRecordId = getIntent().getLongExtra("EXTRA_NAME_SCHOOL_RECORD_ID", 0L);
        msg.toUserId = getIntent().getLongExtra("EXTRA_NAME_MSG_TO_TEACHER_ID", 0L);
        msg.subjectType = getIntent().getIntExtra("EXTRA_NAME_SUBJECT_TYPE", 0);

        // The progress dialog stays up until the request ends or this activity is destroyed.
        showProgressDialog(R.string.processing);
        ApiHelper.getApiService().postMsg(msg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<RequestResult<String>>(getApplicationContext(), true) {
                    @Override
                    public void onNext(RequestResult<String> requestResult) {
                        // A toast appears for every reply, success or failure, with the message
                        // ResultCodeTable maps from the code.
                        Tool.toastMsg(AddMsgActivity.this, ResultCodeTable.getMsgResId(requestResult.code));
                        // Only a positive code counts as success; zero or negative keeps the
                        // screen open with the text intact.
                        if (requestResult.code > 0) {
                            // The edit screen that opened this one shows its record from its static
                            // list; with the new msgId its header button opens the thread.
                            long msgId = Long.parseLong(requestResult.content);
                            // Both lists are tried because the record may sit in either one; a
                            // null list or no matching id changes nothing.
                            linkMsg(ContactBookEditActivity.mContactBookList, msg.schoolRecordId, msgId);
                            linkMsg(CommBookEditActivity.mCommBookList, msg.schoolRecordId, msgId);
                            AddMsgActivity.this.finish();
                        }
                    }
                });
    }

    /**
     * Sets msgId on every record whose schoolRecordId matches, not just the first; e.g. ids [5, 7,
     * 5] with schoolRecordId 5 update two records.
     */
    private static void linkMsg(List<? extends SchoolRecord> records, long schoolRecordId, long msgId) {
        if (records == null) return;
        for (SchoolRecord record : records) {
            if (record.schoolRecordId == schoolRecordId) record.msgId = msgId;
        }
    }
}
