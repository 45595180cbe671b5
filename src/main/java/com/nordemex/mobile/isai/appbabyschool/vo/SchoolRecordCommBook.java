package com.nordemex.mobile.isai.appbabyschool.vo;

import java.util.HashMap;

/**
 * A communication-book record: the form's answers keyed by CommBookStruct id, per student (data)
 * and for the class (commonData).
 */
public class SchoolRecordCommBook extends SchoolRecord {

    private CommBookValue data;
    private CommBookValue commonData;

    public boolean isChceked;

    public static class CommBookValue extends HashMap<String, String> {
    }

    public CommBookValue getData() {
        if (data == null) {
            data = new CommBookValue();
        }
        return data;
    }

    public CommBookValue getCommonData() {
        return commonData;
    }
}
