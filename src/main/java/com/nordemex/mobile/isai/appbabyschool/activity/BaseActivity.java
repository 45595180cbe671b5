package com.nordemex.mobile.isai.appbabyschool.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.utils.GsonHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.ZyoSharePrefence;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

/**
 * Common header (title and right button), the one progress dialog, alert dialogs and the
 * signed-in user.
 */
public class BaseActivity extends FragmentActivity {
    /** The signed-in User, kept as JSON by ZyoSharePrefence. */
    public static final String SP_KEY_USER = "SP_KEY_USER";
    /** Longest recording, in seconds, for VideoRecordingActivity and AudioRecordingActivity. */
    public static int VIDEO_MAX_DURATION = 300;
    public static int AUDIO_MAX_DURATION = 300;

    /** One progress dialog at a time; BaseSubscriber ends it whichever Context it was given. */
    private static Dialog sProgressDialog;

    protected Button mHeaderRightBtn;
    private TextView mHeaderTitleTv;

    public void initView() {
        mHeaderTitleTv = (TextView) findViewById(R.id.header_title_tv);
        mHeaderRightBtn = (Button) findViewById(R.id.header_right_btn);
    }

    public void setHeaderTitle(String title) {
        mHeaderTitleTv.setText(title);
    }

    public void showHeaderRightBtn() {
        mHeaderRightBtn.setVisibility(View.VISIBLE);
    }

    public void hiddenHeaderRightBtn() {
        mHeaderRightBtn.setVisibility(View.INVISIBLE);
    }

    public void showProgressDialog(int stringResId) {
        if (sProgressDialog != null && sProgressDialog.isShowing() && sProgressDialog.getOwnerActivity() == this) {
            ((ProgressDialog) sProgressDialog).setMessage(getString(stringResId));
            return;
        }
        dismissProgressDialog();
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(stringResId));
        dialog.setCancelable(false);
        dialog.setOwnerActivity(this);
        dialog.show();
        sProgressDialog = dialog;
    }

    public static void dismissProgressDialog() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) sProgressDialog.dismiss();
        sProgressDialog = null;
    }

    public AlertDialog showAlertDialog(AlertDialog.Builder builder) {
        return builder.show();
    }

    public User getUser() {
        String json = ZyoSharePrefence.getStringValue(this, SP_KEY_USER);
        return TextUtils.isEmpty(json) ? null : GsonHelper.createGson().fromJson(json, User.class);
    }

    /** Rows asked for in one page of a paged list. */
    public int getListPageCount() {
        return 10;
    }

    /** Rows a paged list stops loading at. */
    public int getListMaxCount() {
        return 100;
    }

    @Override
    protected void onDestroy() {
        if (sProgressDialog != null && sProgressDialog.getOwnerActivity() == this) dismissProgressDialog();
        super.onDestroy();
    }
}
