/*
 * Carries one message or bulletin post as a Serializable value object with public fields. These
 * cover its identifiers, author, text, timing and flags, attached pictures, replies and courses,
 * along with int codes for bulletin type and review type.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class MsgSubject implements Serializable {

    public static final int BULLETIN_TYPE_WEATHER = -1;     // 天氣預報
    /**
     * Codes for bulletinType are distinct ints. Weather alone is negative, and the meal code is
     * declared out of numeric order.
     */
    public static final int BULLETIN_TYPE_NEWS = 1;
    public static final int BULLETIN_TYPE_COURSE = 2;
    public static final int BULLETIN_TYPE_HONOR = 3;
    public static final int BULLETIN_TYPE_ACTIVITY = 4;
    public static final int BULLETIN_TYPE_SYSTEM = 5;
    public static final int BULLETIN_TYPE_SCHEDULE = 6;
    public static final int BULLETIN_TYPE_CALENDAR = 8;
    public static final int BULLETIN_TYPE_MEAL = 7;          // 飲食菜單
    public static final int BULLETIN_TYPE_REGISTER = 9;
    public static final int BULLETIN_TYPE_SURVEY = 10;
    public static final int BULLETIN_TYPE_CONTACT = 11;

    public static final int REVIEW_TYPE_SUBJECT = 1;
    public static final int REVIEW_TYPE_REPLY = 2;

    /**
     * Bulletin and user ids are long, while msgId below is an int.
     */
    public long bulletinId, issueUserId, approveUserId;
    public int msgId, replyCount, issueUserLevel, emojiId, bulletinType, receiverType, isTop, isNew, isSupervisor, isReserved, approved;
    public boolean isChecked, restrictReply;
    public String issuerName, title, content, issuerPic, receiverIdList, emojiPic;
    public Date lastReplyTime, issueTime, reserveTime;
    public List<MsgReplyItem> replyItemList;
    public List<String> msgPicList, receiveNameList, childrenList, msgReplyPicList;
    public List<String> msgPicDescList, msgReplyPicDescList;
    public List<SchoolCourseItem> courseList;
}
