/*
 * Works through a chain of calls. start picks the items that still have a local path, points an
 * UploadManager at the file server's host and asks the API for an upload token. upload then sends
 * one item at a time and, on success, calls itself with the next index. mUploadItems,
 * mUploadManager and the token are shared by every step of that chain. The Item objects are those
 * of the caller's list and are changed in place, so the caller sees the new server keys. Any
 * failed step ends the chain through fail.
 */
package com.nordemex.mobile.isai.appbabyschool.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uploads, one after the other, the items that still have a local file (imgPath) to the file
 * server with an upload token from the API; an uploaded item gets its key in serverPic and loses
 * its imgPath. The callback runs on the main thread.
 */
public class QiniuUploadHelper {
    private Context mContext;
    private long mUserId;
    private int mSchoolId;
    private String mApiToken;
    private ArrayList<PickPicListAdapter.Item> mItems;
    /**
     * The pending subset of mItems, rebuilt on each start; indexes in upload and the progress math
     * refer to this list, not to mItems.
     */
    private ArrayList<PickPicListAdapter.Item> mUploadItems = new ArrayList<>();
    private Callback mCallback;
    private UploadManager mUploadManager;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void progress(int percent);

        void complete();

        void cancel();
    }

    /**
     * The boolean and second String arguments are not passed on; the result is the same as with
     * the six-argument constructor.
     */
    public QiniuUploadHelper(Context context, boolean unused, long userId, int schoolId, String apiToken,
                             ArrayList<PickPicListAdapter.Item> items, String unusedFlag, Callback callback) {
        this(context, userId, schoolId, apiToken, items, callback);
    }

    public QiniuUploadHelper(Context context, long userId, int schoolId, String apiToken,
                             ArrayList<PickPicListAdapter.Item> items, Callback callback) {
        mContext = context;
        mUserId = userId;
        mSchoolId = schoolId;
        mApiToken = apiToken;
        mItems = items;
        mCallback = callback;
    }

    /**
     * If no item has an imgPath, complete is called at once and no token is requested. A second
     * call clears and rebuilds the pending list before anything else.
     */
    public void start() {
        mUploadItems.clear();
        if (mItems != null) {
            for (PickPicListAdapter.Item item : mItems) {
                if (!TextUtils.isEmpty(item.imgPath)) mUploadItems.add(item);
            }
        }
        if (mUploadItems.isEmpty()) {
            mCallback.complete();
            return;
        }

        Uri fileUrl = Uri.parse(ApiHelper.getFileUrl());
        mUploadManager = new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{fileUrl.getAuthority()}))
                .useHttps(false)
                .build());

        ApiHelper.getApiService().getUploadToken(mUserId, mSchoolId, mApiToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<RequestResult<String>>(mContext, false) {
                    @Override
                    public void onNext(RequestResult<String> result) {
                        // A code above 0 means success, and content then holds the upload token;
                        // any other code cancels the whole upload.
                        if (result.code > 0) upload(result.content, 0);
                        else fail();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        fail();
                    }
                });
    }

    /**
     * Recursion ends when index reaches the pending count, so complete runs once, after the last
     * item succeeds.
     */
    private void upload(final String token, final int index) {
        if (index >= mUploadItems.size()) {
            mCallback.complete();
            return;
        }
        final PickPicListAdapter.Item item = mUploadItems.get(index);
        String path = item.imgPath.startsWith("file:") ? Uri.parse(item.imgPath).getPath() : item.imgPath;
        String prefix = "img_";
        if (item.mimeType != null && item.mimeType.startsWith("video")) prefix = "video_";
        else if (item.mimeType != null && item.mimeType.startsWith("audio")) prefix = "audio_";
        // The extension comes from the last dot of the file name: "/sdcard/DCIM/a.b.jpg" gives
        // name "a.b.jpg" and ".jpg". For user 42 and index 0 the key is "img_42_<millis>_0.jpg".
        // The time and the index keep the keys apart within one run.
        String name = path.substring(path.lastIndexOf('/') + 1);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String key = prefix + mUserId + "_" + System.currentTimeMillis() + "_" + index + extension;

        mUploadManager.put(path, key, token, new UpCompletionHandler() {
            @Override
            public void complete(final String key, final ResponseInfo info, JSONObject response) {
                // the SDK answers a network failure on OkHttp's thread, a server answer on the main thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the item takes the server key and loses its local path, so a
                        // later start skips it; only then does the next item begin.
                        if (info.isOK()) {
                            item.serverPic = key;
                            item.imgPath = null;
                            upload(token, index + 1);
                        } else {
                            fail();
                        }
                    }
                });
            }
        }, new UploadOptions(null, item.mimeType, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                // Overall percent across all pending items: with 3 items at index 1 and a per-file
                // fraction of 0.5, the result is (1.5 * 100 / 3) = 50. The int cast truncates.
                mCallback.progress((int) ((index + percent) * 100 / mUploadItems.size()));
            }
        }, null));
    }

    /**
     * Shows a toast and reports cancel. Items before the failure keep their server keys; the
     * failed item and later ones keep imgPath.
     */
    private void fail() {
        Tool.toastMsg(mContext, R.string.code_error_upload_file_fail);
        mCallback.cancel();
    }
}
