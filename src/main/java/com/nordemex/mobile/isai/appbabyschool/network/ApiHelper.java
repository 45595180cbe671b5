package com.nordemex.mobile.isai.appbabyschool.network;

import android.text.TextUtils;

import com.nordemex.mobile.isai.appbabyschool.BuildConfig;
import com.nordemex.mobile.isai.appbabyschool.utils.GsonHelper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one ApiService and turns stored file paths and upload keys into URLs.
 */
public class ApiHelper {
    private static ApiService sApiService;
    private static String sApiUrl;

    public static String getApiUrl() {
        return System.getProperty("isai.api.url", BuildConfig.API_URL);
    }

    public static String getFileUrl() {
        return System.getProperty("isai.file.url", BuildConfig.FILE_URL);
    }

    public static synchronized ApiService getApiService() {
        String url = getApiUrl();
        if (sApiService == null || !url.equals(sApiUrl)) {
            sApiService = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(GsonHelper.createGson()))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
            sApiUrl = url;
        }
        return sApiService;
    }

    /**
     * A stored path is relative to the file domain; a full URL is kept as it is.
     */
    public static String getImgUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http")) return path;
        return getFileUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * An upload key is served from the file domain too.
     */
    public static String getQiniuUrl(String key) {
        return getImgUrl(key);
    }
}
