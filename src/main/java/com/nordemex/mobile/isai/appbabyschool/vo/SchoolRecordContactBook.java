/*
 * Specializes SchoolRecord for contact book entries by presetting recordType and parentReplyDay.
 * It holds a ContactBook payload that getData creates on demand, so callers never receive null.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

public class SchoolRecordContactBook extends SchoolRecord {

    private ContactBook data;

    public String commonNote;
    public boolean isChceked;

    public static class ContactBook {
        /**
         * Transient keeps isChecked out of both Java and Gson serialization.
         */
        public transient boolean isChecked;
        public String toilet = "0";
        public String dine = "0";
        public String sleep = "0";
        public String toiletNote = "";
        public String dineNote = "";
        public String sleepNote = "";
        public String teacherNote = "";
        public String parentNote = "";
        public String teacherReplyUser = "";
        public String teacherReply = "";
        public int teacherReplyTel = 0;
    }

    public SchoolRecordContactBook() {
        recordType = 2;
        parentReplyDay = 5;
    }

    public ContactBook getData() {
        if (data == null) {
            data = new ContactBook();
        }
        return data;
    }

    /**
     * Passing null is allowed; the next getData call then builds a fresh default ContactBook.
     */
    public void setData(ContactBook data) {
        this.data = data;
    }
}
