package com.nordemex.mobile.isai.appbabyschool.vo;

import java.util.List;

/**
 * A month of courses: one DateItem a day ("yyyy/MM/dd") with its classes.
 */
public class CurriculumModel {
    public List<DateItem> date_list;

    public static class DateItem {
        public String date;
        public List<ClassItem> class_list;
    }

    public static class ClassItem {
        public String lesn_time, class_name, emp_name, class_no, lesn_id;
    }
}
