/*
 * Shows one lesson's time, class name and teacher name. The lesson is named by school id, user id,
 * class number and lesson id from the intent extras. It fetches the lesson detail with the stored
 * user's token under a loading dialog, on the io scheduler, and fills three text views on the main
 * thread.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.utils.ResultCodeTable;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.vo.CurriculumModel;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One lesson picked in CurriculumFragment: its time, class and teacher.
 */
public class CurriculumDetailActivity extends BaseActivity {
    private TextView mTimeTv, mClassNameTv, mEmpNameTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curriculum_detail);
        initView();

        // Missing numeric extras become 0 and missing strings null; the request is sent with them
        // all the same.
        int schoolId = getIntent().getIntExtra("EXTRA_NAME_SCHOOL_ID", 0);
        long userId = getIntent().getLongExtra("EXTRA_NAME_USER_ID", 0L);
        // The key is spelled "EXTRA_NAME_ClASS_NO" and a caller must use this exact spelling, or
        // classNo is null.
        String classNo = getIntent().getStringExtra("EXTRA_NAME_ClASS_NO");
        String lessonId = getIntent().getStringExtra("EXTRA_NAME_CLASS_LESSON_ID");

        showProgressDialog(R.string.loading);
        // getUser() must return a stored user here, or reading apiToken throws.
        ApiHelper.getApiService().getCurriculumDetail(schoolId, userId, classNo, lessonId, getUser().apiToken.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<RequestResult<CurriculumModel.ClassItem>>(getApplicationContext(), true) {
                    @Override
                    public void onNext(RequestResult<CurriculumModel.ClassItem> result) {
                        // Failure and an empty body both show the code's message, and the three
                        // fields keep their layout text.
                        if (!result.success || result.content == null) {
                            Tool.toastMsg(CurriculumDetailActivity.this, ResultCodeTable.getMsgResId(result.code));
                            return;
                        }
                        // Each value is wrapped in its own format string, so the labels live in
                        // resources.
                        mTimeTv.setText(getString(R.string.curriculum_detail_time_format, result.content.lesn_time));
                        mClassNameTv.setText(getString(R.string.curriculum_detail_class_format, result.content.class_name));
                        mEmpNameTv.setText(getString(R.string.curriculum_detail_teacher_format, result.content.emp_name));
                    }
                });
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(getString(R.string.title_activity_curriculum_detail));
        hiddenHeaderRightBtn();
        mTimeTv = (TextView) findViewById(R.id.curriculum_detail_time_tv);
        mClassNameTv = (TextView) findViewById(R.id.curriculum_detail_class_name_tv);
        mEmpNameTv = (TextView) findViewById(R.id.curriculum_detail_emp_name_tv);
    }
}
