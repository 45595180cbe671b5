/*
 * Serves as a base for the app's request subscribers: a subclass supplies onNext, and this class
 * closes the shared progress dialog when the request completes or fails. On failure it prints the
 * stack trace. If showError is set and a context was given, it also shows a toast that tells a
 * rejected token apart from any other error.
 */
package com.nordemex.mobile.isai.appbabyschool.network;

import android.content.Context;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.BaseActivity;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;

import retrofit2.HttpException;
import rx.Subscriber;

/**
 * Ends the progress dialog when a request ends; with showError, a failed request is told to the
 * user through a toast.
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {
    private final Context mContext;
    private final boolean mShowError;

    public BaseSubscriber(Context context, boolean showError) {
        mContext = context;
        mShowError = showError;
    }

    @Override
    public void onCompleted() {
        BaseActivity.dismissProgressDialog();
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        BaseActivity.dismissProgressDialog();
        if (mShowError && mContext != null) {
            // Only an HTTP 401 from Retrofit counts as a token error; network failures and other
            // status codes get the general message.
            boolean tokenError = e instanceof HttpException && ((HttpException) e).code() == 401;
            Tool.toastMsg(mContext, tokenError ? R.string.code_error_token : R.string.code_error_general);
        }
    }
}
