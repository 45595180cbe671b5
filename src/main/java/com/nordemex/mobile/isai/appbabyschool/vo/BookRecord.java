package com.nordemex.mobile.isai.appbabyschool.vo;

import java.util.Date;

/**
 * One book loan of a child.
 */
public class BookRecord {
    public String bookName;
    public Date borrowDate, dueDate, returnDate;
}
