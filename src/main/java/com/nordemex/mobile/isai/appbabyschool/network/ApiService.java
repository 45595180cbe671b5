/*
 * Declares the school API's requests as Retrofit methods that return RxJava Observables, so each
 * request is sent when the Observable is subscribed, and the response body is parsed into the
 * value type shown. Every GET sends the API token as a query parameter. The review, message and
 * vote calls send a BodyParam object as the request body and get back a RequestResult wrapper.
 * Each path is relative to the base URL the service is built with.
 */
package com.nordemex.mobile.isai.appbabyschool.network;

import com.nordemex.mobile.isai.appbabyschool.vo.BodyParam;
import com.nordemex.mobile.isai.appbabyschool.vo.BookRecord;
import com.nordemex.mobile.isai.appbabyschool.vo.CommBookStruct;
import com.nordemex.mobile.isai.appbabyschool.vo.CurriculumModel;
import com.nordemex.mobile.isai.appbabyschool.vo.MsgSubject;
import com.nordemex.mobile.isai.appbabyschool.vo.MsgTarget;
import com.nordemex.mobile.isai.appbabyschool.vo.Quest;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordCommBook;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordContactBook;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The school API server's calls.
 */
public interface ApiService {

    @GET("commBook/{id}")
    Observable<SchoolRecordCommBook> getCommBook(@Path("id") long commBookId, @Query("apiToken") String apiToken);

    @GET("commBookStruct/{id}")
    Observable<CommBookStruct> getCommBookStruct(@Path("id") long structId, @Query("apiToken") String apiToken);

    /**
     * The review object is sent as the request body, encoded by the converter the Retrofit
     * instance is built with.
     */
    @PUT("contactBook/review")
    Observable<RequestResult<String>> putContactBookReview(@Body BodyParam.ContactBookReview review);

    @PUT("commBook/review")
    Observable<RequestResult<String>> putCommBookReview(@Body BodyParam.CommBookReview review);

    /**
     * All five values, including the user, school and message ids, go as query parameters.
     */
    @GET("msg/detail")
    Observable<MsgSubject> getMsgDetail(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("msgId") long msgId,
                                        @Query("type") int type, @Query("apiToken") String apiToken);

    @POST("msg")
    Observable<RequestResult<String>> postMsg(@Body BodyParam.AddMsg msg);

    @GET("contactBook/{id}")
    Observable<SchoolRecordContactBook> getContactBook(@Path("id") long contactBookId, @Query("apiToken") String apiToken);

    /**
     * Returns a bare list, not one wrapped in RequestResult, so the caller gets the records
     * directly in onNext.
     */
    @GET("contactBook/list")
    Observable<List<SchoolRecordContactBook>> getContactBookList(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("apiToken") String apiToken);

    @GET("commBook/list")
    Observable<List<SchoolRecordCommBook>> getCommBookList(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("apiToken") String apiToken);

    @GET("quest/detail")
    Observable<Quest> getQuestDetail(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("questId") int questId, @Query("apiToken") String apiToken);

    /**
     * A vote is sent as a body object; only a RequestResult with a string comes back, not the
     * updated quest.
     */
    @POST("quest/vote")
    Observable<RequestResult<String>> postQuestItem(@Body BodyParam.QuestItem item);

    /**
     * Uses the same parameters as quest/detail, but its Quest is read for its result entries.
     */
    @GET("quest/result")
    Observable<Quest> getQuestResult(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("questId") int questId, @Query("apiToken") String apiToken);

    @GET("msg/target")
    Observable<List<MsgTarget>> getMsgTarget(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("targetType") int targetType, @Query("apiToken") String apiToken);

    /**
     * The month is sent as a six-character string in the parameter's yyyyMM shape, and the model
     * comes wrapped in RequestResult.
     */
    @GET("curriculum")
    Observable<RequestResult<CurriculumModel>> getCurriculum(@Query("schoolId") int schoolId, @Query("userId") long userId, @Query("yyyyMM") String yyyyMM, @Query("apiToken") String apiToken);

    @GET("curriculum/detail")
    Observable<RequestResult<CurriculumModel.ClassItem>> getCurriculumDetail(@Query("schoolId") int schoolId, @Query("userId") long userId, @Query("classNo") String classNo,
                                                                            @Query("lessonId") String lessonId, @Query("apiToken") String apiToken);

    /**
     * start and count are sent as given, for a caller that fetches records one page at a time and
     * appends each page.
     */
    @GET("bookRecord")
    Observable<List<BookRecord>> getChildBookRecord(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("type") int type,
                                                    @Query("start") int start, @Query("count") int count, @Query("apiToken") String apiToken);

    /**
     * The string comes wrapped in RequestResult, like the replies to the write calls.
     */
    @GET("upload/token")
    Observable<RequestResult<String>> getUploadToken(@Query("userId") long userId, @Query("schoolId") int schoolId, @Query("apiToken") String apiToken);
}
