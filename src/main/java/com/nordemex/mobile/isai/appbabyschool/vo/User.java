/*
 * Holds a user's profile, school details, API token, schedules, alarms and a large set of int
 * feature switches, plus hour and minute windows for parent actions. Only the contact book window
 * is evaluated here, by parentEnableReplyContactBook against the device clock. toString gives the
 * nickname for display, falling back to name.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class User {

    public String account, name, tel, nickname, pic, schoolName, schoolAddress, schoolTel1, schoolTel2;
    public String siteName, siteStyle, appBanner;
    public String msgOverTimeAlert, drugsOverTimeAlert;
    public int schoolId, userLevel, isHQ, enableGroupBuy, enableHealthRecord, enableHealthDetectionService;
    public int enableReviewSubject, needReviewSubject, enablePushRecord, enableReviewReply, needReviewReply;
    public int enablePumpkinReportCard, enablePumpkinReportCardReview, enableSchoolPayFee, enableIssue, enableQRRollCall;
    public int enableSimsBill, enableSimsMeals, enableLearnApp, enableStayNotice, enableSiteNotice;
    public int enableDrugsNoteNotificationReply, enableStayNotificationReply, enableFbFansPage, enableLineNotificationService, enableDigitalNeuroTube;
    public int enableOrderHistory, enableLoyaltyCard, enableProductService, enableDegitalTeachingService, enableMedNote;
    public int enableReportCardNotificationReply, enableExamScoreNotificationReply, enableMultiExamScoreNotificationReply;
    public int parentMsgStartHour, parentMsgEndHour, parentContactStartHour, parentContactEndHour, parentDrugsStartHour;
    /**
     * Each window is kept as separate hour and minute ints; only the contact pair is combined,
     * below.
     */
    public int parentMsgStartMin, parentMsgEndMin, parentContactStartMin, parentContactEndMin, parentDrugsStartMin, showCBToiletItem, showCBDineItem, showCBSleepItem;

    public long parentId;
    public long userId;
    public int enableCurriculum, enableInfoShare, enableSmartWatch, enableGoodSite, enableRewardRedeem, enableFunCall, enableReserveSchoolMsg;
    public int enableScoreNotice, enableScoreNoticeClass, enableScoreMultiSubject, enableContactBook, enableScoreReportCard, enableScoreReportCardReview;
    public int enablecCustContactBook, enablecCustContactBookReview, enableBookRecord, enableExamScoreReview, enableStudyRecored, enableExamScoreLevel;
    public int enableReviewContactBook, enableBabyContactBook, enableSchoolMsg, enableClassRollCall, enableSchoolBill;
    public int enableSchoolNewsBrand, enableSchoolNewsEducation, enableSchoolActivity;
    public int enableMobileQuest, enableReply, enableRollCallNotify;

    /**
     * The arrays and apiToken stay null unless assigned.
     */
    public Schedule[] scheduleArray;
    public ApiToken apiToken;
    public Alarm[] alarmArray;

    public static final int ACTION_QUERY = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_INSERT = 2;
    public static final int ACTION_DELETE = 3;

    public static final int LEVEL_STUDENT = 1;
    public static final int LEVEL_PARENT = 2;
    public static final int LEVEL_TEACHER = 3;
    public static final int LEVEL_DIRECTOR = 4;

    public static class Schedule implements Serializable{
        public long scheduleId;
        public int imageId, action, notifyBefore;
        public String scheduleName, location, note;
        public Date startDate, endDate;
    }

    public static class ApiToken {
        public String token;
        public Date expireDate;
    }

    public static class Alarm implements Serializable {
        public long alarmId;
        /**
         * There is one repeat int per weekday, Sunday through Saturday.
         */
        public int action, imageId, repeatSun, repeatMon, repeatTue, repeatWen, repeatThu, repeatFri, repeatSat;
        public String alarmName;
        public Date alarmTime;
    }

    public boolean parentEnableReplyContactBook() {

        // Times are compared as HHMM values
        int start = this.parentContactStartHour * 100 + this.parentContactStartMin;
        int end = this.parentContactEndHour * 100 + this.parentContactEndMin;

        // Calendar.getInstance reads the current time in the device's default time zone; seconds
        // are ignored.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int now = hour * 100 + min;

        // Rejects empty and overnight windows. Unset fields give 0 >= 0, and 22:00 to 06:00 gives
        // 2200 >= 600, so both return false.
        if (start >= end)
            return false;

        // Both ends are inclusive: for 08:30 to 17:00 (830 to 1700), 17:00 gives 1700 and true,
        // while 17:01 gives 1701 and false.
        return start <= now && now <= end;
    }

    @Override
    public String toString() {
        // TextUtils.isEmpty treats null and empty alike, so an empty nickname also falls back to
        // name, which may itself be null.
        return TextUtils.isEmpty(this.nickname) ? this.name : this.nickname;
    }
}
