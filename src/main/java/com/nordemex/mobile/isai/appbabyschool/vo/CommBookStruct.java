/*
 * Nodes form a tree through childList and commonList, sort by id through compareTo, and show only
 * their name when turned into text.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import java.io.Serializable;
import java.util.List;

/**
 * One node of a communication-book form. inputType: 0 group, 1 single-choice option,
 * 2 text, 3 time, 4 multiple-choice option, 5 number, 6 checkbox.
 */
public class CommBookStruct implements Serializable, Comparable<CommBookStruct> {
    public long commBookStruct_id;
    public String name, inputImg;
    public int inputType, inputLines, inputLength, forCommon;
    public int enableParentUpload, enablePersonUpload;
    public boolean forParent, enableLeave, isChecked;
    public List<CommBookStruct> childList, commonList;

    @Override
    public int compareTo(CommBookStruct o) {
        // Long.compare orders by id without the overflow that subtracting two longs could cause.
        return Long.compare(commBookStruct_id, o.commBookStruct_id);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The lang argument does not change the result; the name is returned as is.
     */
    public String toString(String lang) {
        return name;
    }
}
