package com.nordemex.mobile.isai.appbabyschool;

/**
 * Written by hand, as Gradle would generate it: this build has one variant.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.nordemex.mobile.isai.appbabyschool";
    /** The school API server and the file domain; the system properties isai.api.url and isai.file.url override them. */
    public static final String API_URL = "http://localhost:8080/api/";
    public static final String FILE_URL = "http://localhost:8080/file/";
}
