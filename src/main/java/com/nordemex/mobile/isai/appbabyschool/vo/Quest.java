/*
 * Holds one vote or survey: its timing, settings and description, the selectable options in
 * voteList and the recorded choices in questResult. Each QuestResult names a user and the
 * questItemId they picked, which is the same id field a QuestItem carries.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Quest implements Serializable {


    public int questId;
    public String questName;
    public Date startTime;
    public Date endTime;
    public int multiSel;
    public int isChange;
    public int voteCount;
    public String description;
    public int voteDone;
    public int votingSetting;
    public long userId;
    public String picFilePathName;

    public List<QuestItem> voteList;
    public List<QuestResult> questResult;

    public String remk;

    public static class QuestResult implements Serializable {
        public int questItemId;
        public String nickname;
        public long userId;
    }

    public static class QuestItem implements Serializable {
        /**
         * Unlike the int flags on Quest, checked and the remark flags here are booleans.
         */
        public boolean checked;
        public int questItemId;
        public String questItemName;
        public String picFilePathName;

        public boolean isRemarkEditable;
        public int questResultId;
        public boolean isRemarkTextField;

    }

}
