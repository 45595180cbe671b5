/*
 * Plain field holders with no logic, one nested class per server write call; each carries the user
 * id and API token next to its own data.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import java.util.List;

/**
 * Request bodies of the server's write calls.
 */
public class BodyParam {

    public static class ContactBookReview {
        public long userId;
        public String apiToken;
        public int isParentReview;
        public String parentComment;
        public int isTeacherReview;
        public String teacherReply;
        public int teacherReplyTel;
        public List<Long> schoolRecordIdList;
    }

    /**
     * A comm-book review sends every contact-book review field plus the form answers, the parent's
     * reply text and the reply files.
     */
    public static class CommBookReview extends ContactBookReview {
        public SchoolRecordCommBook.CommBookValue commBookValue;
        public String parentReplyMsg;
        public List<SchoolRecord.cbParentFileList> replyFileList;
    }

    public static class QuestItem {
        public long userId;
        public int schoolId;
        public int questId;
        public List<Integer> questItemIds;
        public String remk;
        public String apiToken;
    }

    public static class AddMsg {
        public long userId;
        public int schoolId;
        public String apiToken;
        public String title;
        public String content;
        public long schoolRecordId;
        public long toUserId;
        public int subjectType;
    }
}
