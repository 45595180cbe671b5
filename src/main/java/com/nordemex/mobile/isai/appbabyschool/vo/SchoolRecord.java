/*
 * Models one school record for a student, mapped from JSON by Gson, with SerializedName keys
 * turning underscore names into camelCase fields. Edit state has two sources: a positive
 * schoolRecordId marks a stored record, and changeToEditedStatus marks a local edit while clearing
 * approval.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class SchoolRecord {

    public int recordType, defaultParentReplyDay, parentReplyDay, teacherTelReply;
    /**
     * Fields without an annotation use their own name as the JSON key.
     */
    @SerializedName("student_id")
    public long studentId;
    @SerializedName("commBookStruct_id")
    public long commBookStructId;
    @SerializedName("msg_id")
    public long msgId;
    @SerializedName("schoolRecord_id")
    public long schoolRecordId;
    @SerializedName("parent_id")
    public long parentId;
    @SerializedName("updateUser_id")
    public long updateUserId;
    @SerializedName("schoolCourse_id")
    public long schoolCourseId;
    @SerializedName("approveUser_id")
    public long approveUserId;
    public String studentName, updateUserName, personAudio, commonAudio, studentFile, personVideo, commonVideo, classFile, classNote, teacherNote;
    public String teacherReplyUser, teacherReply, parentReplyMsg, courseName, name, parentNote, birthday;
    public boolean disabled;
    public Date teacherReviewTime, parentReviewTime, updateTime, issueTime, approveTime;
    public List<cbFileList> fileList;
    public List<cbParentFileList> parentReplyFileList;
    public List<cbCommFileList> commFileList;
    /**
     * This key equals the field name, so the annotation leaves the mapping unchanged.
     */
    @SerializedName("isLeave")
    public int isLeave;
    public int approved;

    @SerializedName("school_id")
    public int schoolId;


    private boolean mIsEdited;

    /**
     * Clears approval together with setting the flag. For example, approved 1 with schoolRecordId
     * 0 becomes approved 0, and isEdited() then returns true.
     */
    public void changeToEditedStatus() {

        approved = 0;
        this.mIsEdited = true;

    }

    /**
     * True for any stored record: schoolRecordId 42 gives true even when nothing changed, while id
     * 0 needs changeToEditedStatus first.
     */
    public boolean isEdited() {
        return this.schoolRecordId > 0 || this.mIsEdited;

    }

    /**
     * The three file classes have identical fields but are separate types, so elements of one list
     * cannot be assigned to another list.
     */
    public static class cbParentFileList {
        public int fileType;
        public long schoolRecordFile_id;
        public long schoolRecord_id;
        public String file_nm;
        public boolean isParentReply;
        public String filePath;
    }

    public static class cbCommFileList {
        public int fileType;
        public long schoolRecordFile_id;
        public long schoolRecord_id;
        public String file_nm;
        public boolean isParentReply;
        public String filePath;

    }

    public static class cbFileList {
        public int fileType;
        public long schoolRecordFile_id;
        public long schoolRecord_id;
        public String file_nm;
        public boolean isParentReply;
        public String filePath;
    }
}
