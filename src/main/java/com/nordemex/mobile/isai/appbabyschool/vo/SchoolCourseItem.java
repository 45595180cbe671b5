/*
 * An empty Serializable class with no fields or methods of its own.
 */
package com.nordemex.mobile.isai.appbabyschool.vo;

import java.io.Serializable;

public class SchoolCourseItem implements Serializable {
}
