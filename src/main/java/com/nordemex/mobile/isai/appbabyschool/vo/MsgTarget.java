/*
 * Represents a selectable message recipient as a node that can hold nested subTargets, with
 * isChecked and isHidden flags for a picker. toString returns targetName, so list widgets that
 * render items through toString show the name.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import java.io.Serializable;
import java.util.List;

public class MsgTarget implements Serializable {

    public static final int MSG_TARGET_TYPE_CLASS = 1;
    public static final int MSG_TARGET_TYPE_PARENT = 2;
    public static final int MSG_TARGET_TYPE_SCHOOL = 3;
    public static final int MSG_TARGET_TYPE_BRANCH_PARENT = 4;
    public static final int MSG_TARGET_TYPE_BRANCH_TEACHER = 5;
    public static final int MSG_TARGET_TYPE_REPLY = 6;
    public static final int MSG_TARGET_TYPE_PARENT_TEACHER = 7;
    public static final int MSG_TARGET_TYPE_CHILDREN = 8;

    public static final int MSG_TARGET_TYPE_CLASS_REVIEW_CONTACT_BOOK = 9;
    public static final int MSG_TARGET_TYPE_CLASS_REVIEW_COMM_BOOK = 10;
    public static final int MSG_TARGET_TYPE_CLASS_REVIEW_REPORT_CARD = 11;
    public static final int MSG_TARGET_TYPE_CLASS_ONLY_CONTACT_BOOK = 12;
    public static final int MSG_TARGET_TYPE_CLASS_ONLY_COMMON_BOOK = 12;
    public static final int MSG_TARGET_TYPE_MULTI_EXAM_SCORE = 13;

    /**
     * These larger codes sit well above the small sequential range, so they cannot collide with
     * it.
     */
    public static final int MSG_TARGET_TYPE_BILL = 170413;      // 繳費管理
    public static final int MSG_TARGET_TYPE_CLASS_STUDENT = 181217;
    public static final int MSG_TARGET_TYPE_CLASS_STUDENT_WITH_AGE = 181222;
    public static final int MSG_TARGET_TYPE_PARENT_CLASS = 181223;
    public static final int MSG_TARGET_TYPE_STUDENT_CLASS = 180316;

    public long targetId;
    public String targetName;
    public boolean isChecked, isHidden;
    public List<MsgTarget> subTargets;

    public List<Long> schoolCourseId;

    /**
     * Leaves every field at its default: targetId 0, targetName null, both flags false and both
     * lists null.
     */
    public MsgTarget() {
    }

    /**
     * Sets only the id, name and initial checked state; subTargets and schoolCourseId stay null
     * until assigned.
     */
    public MsgTarget(long id, String name, boolean isDefaultChecked) {
        this.targetId = id;
        this.targetName = name;
        this.isChecked = isDefaultChecked;
    }

    @Override
    public String toString() {
        // Returns null when the no-arg constructor was used and no name was set afterwards.
        return this.targetName;
    }
}
