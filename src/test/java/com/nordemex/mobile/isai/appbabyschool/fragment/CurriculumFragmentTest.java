/*
 * Opens MainActivity on CurriculumFragment for an account and waits until the day's course list
 * has rows. Tests check the child spinner, the rows for the shown day, the calendar's events and
 * the extras and screen of CurriculumDetailActivity. A day click is simulated by reaching the
 * calendar's listener by reflection. The director test edits the server state before its screen
 * starts.
 */
package com.nordemex.mobile.isai.appbabyschool.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.gson.JsonObject;
import com.nordemex.mobile.isai.appbabyschool.AppTestBase;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.CurriculumDetailActivity;
import com.nordemex.mobile.isai.appbabyschool.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CurriculumFragmentTest extends AppTestBase {
    private Activity start(String account) throws Exception {
        signIn(account);
        Activity a = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAME_SHOW_CONTENT, CurriculumFragment.class.getName())).setup().get();
        // Waits for at least one row, so this helper suits only accounts whose current day has
        // courses; the test for the second child waits for zero rows itself.
        waitFor(() -> rows(a).getChildCount() > 0);
        return a;
    }

    private static ViewGroup rows(Activity a) {
        return a.findViewById(R.id.course_list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Activity detail(Intent intent) throws Exception {
        Activity d = Robolectric.buildActivity(CurriculumDetailActivity.class, intent).setup().get();
        // Returns once either a toast appears or the time text is filled, so one helper serves
        // both the found and the not-found lesson.
        waitFor(() -> ShadowToast.shownToastCount() > 0 || text(d.getWindow().getDecorView(), R.id.curriculum_detail_time_tv).length() > 0);
        return d;
    }

    /** A parent's first child's month loads, today lists its courses, and a course opens its detail. */
    @Test
    public void parentSeesChildsDayAndOpensLesson() throws Exception {
        Activity a = start("parent");
        Spinner sp = a.findViewById(R.id.student_sp);
        // The parent has two children, and the first is selected by default.
        assertEquals(2, sp.getCount());
        assertEquals("王小明", sp.getSelectedItem().toString());
        View row = rows(a).getChildAt(0);
        assertEquals("09:00-09:40 美語", text(row, R.id.course_name_tv));
        assertEquals(View.GONE, row.findViewById(R.id.course_emp_name_tv).getVisibility());

        row.performClick();
        // The row click starts the detail screen; its extras are compared key by key, including
        // the key spelled "EXTRA_NAME_ClASS_NO".
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CurriculumDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("EXTRA_NAME_SCHOOL_ID", 0));
        assertEquals(3001L, started.getLongExtra("EXTRA_NAME_USER_ID", 0));
        assertEquals("C01", started.getStringExtra("EXTRA_NAME_ClASS_NO"));
        assertEquals("L001", started.getStringExtra("EXTRA_NAME_CLASS_LESSON_ID"));
        Activity d = detail(started);
        assertEquals("時間：09:00-09:40", text(d.getWindow().getDecorView(), R.id.curriculum_detail_time_tv));
        assertEquals("課程：美語", text(d.getWindow().getDecorView(), R.id.curriculum_detail_class_name_tv));
        assertEquals("老師：張老師", text(d.getWindow().getDecorView(), R.id.curriculum_detail_emp_name_tv));
    }

    /** Choosing the other child reloads the month for that child (who has no courses). */
    @Test
    public void choosingAnotherChildLoadsThatChild() throws Exception {
        Activity a = start("parent");
        ((Spinner) a.findViewById(R.id.student_sp)).setSelection(1);
        waitFor(() -> rows(a).getChildCount() == 0);
        CompactCalendarView cal = a.findViewById(R.id.curriculum_compact_calendar);
        assertEquals(0, cal.getEventsForMonth(Calendar.getInstance().getTime()).size());
    }

    /** The next button loads the next month, shows its 1st (no courses), and a clicked day lists its courses. */
    @Test
    public void nextMonthLoadsAndDayClickLists() throws Exception {
        Activity a = start("parent");
        CompactCalendarView cal = a.findViewById(R.id.curriculum_compact_calendar);
        // Targets the 5th of next month: the day is set to 1 before a month is added, so the step
        // starts from a day every month has.
        Calendar fifth = Calendar.getInstance();
        fifth.set(Calendar.DAY_OF_MONTH, 1);
        fifth.add(Calendar.MONTH, 1);
        fifth.set(Calendar.DAY_OF_MONTH, 5);
        a.findViewById(R.id.next_btn).performClick();
        // Waits until next month has loaded, which shows as three events on the 5th.
        waitFor(() -> cal.getEvents(fifth.getTime()).size() == 3);
        assertEquals(new SimpleDateFormat("yyyy年 MM月", Locale.getDefault()).format(fifth.getTime()), text(a.getWindow().getDecorView(), R.id.date_tv));
        // After the move, the 1st of the month is the shown day and has no courses, so the list is
        // empty.
        assertEquals(0, rows(a).getChildCount());

        // The listener is read by reflection through the fields compactCalendarController and
        // listener, and onDayClick is called on it directly as a tap would; if either field name
        // is absent, getDeclaredField throws NoSuchFieldException.
        Field f = CompactCalendarView.class.getDeclaredField("compactCalendarController");
        f.setAccessible(true);
        Object controller = f.get(cal);
        Field l = controller.getClass().getDeclaredField("listener");
        l.setAccessible(true);
        ((CompactCalendarView.CompactCalendarViewListener) l.get(controller)).onDayClick(fifth.getTime());
        assertEquals(3, rows(a).getChildCount());
        assertEquals("14:00-14:40 繪本", text(rows(a).getChildAt(2), R.id.course_name_tv));
    }

    /** Teacher names show for a director only; a teacher sees its own courses without them. */
    @Test
    public void teacherNameOnlyForDirector() throws Exception {
        View teacherRow = rows(start("teacher")).getChildAt(0);
        assertEquals(View.GONE, teacherRow.findViewById(R.id.course_emp_name_tv).getVisibility());

        // Gives key 1002 the same curriculum data as 1001 while holding the state object's lock,
        // so the director's screen has a first row, which start() waits for.
        synchronized (mServer.state()) {
            JsonObject c = mServer.state().getAsJsonObject("curriculum");
            c.add("1002", c.get("1001"));
        }
        View directorRow = rows(start("director")).getChildAt(0);
        assertEquals(View.VISIBLE, directorRow.findViewById(R.id.course_emp_name_tv).getVisibility());
        assertEquals("張老師", text(directorRow, R.id.course_emp_name_tv));
    }

    /** A lesson the server does not find shows the not-found message. */
    @Test
    public void unknownLessonToastsNotFound() throws Exception {
        signIn("parent");
        // L999 is a lesson id the server does not find, so detail() ends on the error toast rather
        // than on filled text.
        detail(new Intent(mApp, CurriculumDetailActivity.class).putExtra("EXTRA_NAME_SCHOOL_ID", 1)
                .putExtra("EXTRA_NAME_USER_ID", 3001L).putExtra("EXTRA_NAME_ClASS_NO", "C01")
                .putExtra("EXTRA_NAME_CLASS_LESSON_ID", "L999"));
        assertEquals(mApp.getString(R.string.code_error_not_found), ShadowToast.getTextOfLatestToast());
    }
}
