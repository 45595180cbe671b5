/*
 * Loads one message by school id and message id from the intent extras and shows its title,
 * issuer, issue time and content. The request uses the stored user's id and token under a loading
 * dialog. It runs on the io scheduler, and the views are filled on the main thread.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.vo.MsgSubject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows the message a contact or comm book record is linked to.
 */
public class ReplyMsgActivity extends BaseActivity {
    private TextView mTitleTv, mIssuerNameTv, mIssueTimeTv, mContentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_msg);
        initView();

        // A missing school id is sent as 0.
        int schoolId = getIntent().getIntExtra("EXTRA_NAME_SCHOOL_ID", 0);
        // Put as a boxed Long (a Serializable); getLongExtra still reads it.
        long msgId = getIntent().getLongExtra("EXTRA_NAME_SUBJECT_ID", 0L);

        showProgressDialog(R.string.loading);
        // Needs a stored user: getUser() is read twice here, and a null user throws.
        ApiHelper.getApiService().getMsgDetail(getUser().userId, schoolId, msgId, 0, getUser().apiToken.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<MsgSubject>(getApplicationContext(), true) {
                    @Override
                    public void onNext(MsgSubject item) {
                        // A null body leaves the fields as the layout has them.
                        if (item == null) return;
                        mTitleTv.setText(item.title);
                        mIssuerNameTv.setText(item.issuerName);
                        // The raw issueTime is formatted by Tool.formatIssueTime before it is
                        // shown.
                        mIssueTimeTv.setText(Tool.formatIssueTime(item.issueTime));
                        mContentTv.setText(item.content);
                    }
                });
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(getString(R.string.title_activity_reply_msg));
        hiddenHeaderRightBtn();
        mTitleTv = (TextView) findViewById(R.id.reply_msg_title_tv);
        mIssuerNameTv = (TextView) findViewById(R.id.reply_msg_issuer_name_tv);
        mIssueTimeTv = (TextView) findViewById(R.id.reply_msg_issue_time_tv);
        mContentTv = (TextView) findViewById(R.id.reply_msg_content_tv);
    }
}
