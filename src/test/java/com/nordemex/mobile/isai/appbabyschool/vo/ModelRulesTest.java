package com.nordemex.mobile.isai.appbabyschool.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class ModelRulesTest {

    private static boolean replyOpen(int startHour, int startMin, int endHour, int endMin) {
        User u = new User();
        u.parentContactStartHour = startHour;
        u.parentContactStartMin = startMin;
        u.parentContactEndHour = endHour;
        u.parentContactEndMin = endMin;
        return u.parentEnableReplyContactBook();
    }

    /** The parents' contact-book reply window: open from its start, shut outside it and when start >= end. */
    @Test
    public void contactBookReplyWindow() {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
        assertTrue(replyOpen(h, m, h + 1, 0));
        assertFalse(replyOpen((h + 2) % 24, 0, (h + 2) % 24, 30));
        assertFalse(replyOpen(h, m, h, m));
    }

    /** SchoolRecord.isEdited: a new record becomes edited by changeToEditedStatus, which resets approved; a saved one is edited. */
    @Test
    public void schoolRecordEdited() {
        SchoolRecord r = new SchoolRecord();
        r.approved = 1;
        assertFalse(r.isEdited());
        r.changeToEditedStatus();
        assertTrue(r.isEdited());
        assertEquals(0, r.approved);
        SchoolRecord saved = new SchoolRecord();
        saved.schoolRecordId = 5;
        assertTrue(saved.isEdited());
    }
}
