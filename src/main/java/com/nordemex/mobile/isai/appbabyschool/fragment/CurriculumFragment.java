/*
 * Shows a monthly course calendar for the signed-in user, or for a parent's chosen child, and
 * lists the selected day's courses below it. onActivityCreated reads the user's ids and level and
 * wires up the calendar and buttons. It then either fetches a parent's children into a spinner,
 * whose selection triggers loadDate, or calls loadDate directly. loadDate asks the server for one
 * month, turns each course into a calendar event on its date, and renders the selected day through
 * refreshList. mCalendar holds the selected day and moves with day clicks and month scrolls, so
 * both the month sent to the server and the day listed come from it.
 */
package com.nordemex.mobile.isai.appbabyschool.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.BaseActivity;
import com.nordemex.mobile.isai.appbabyschool.activity.CurriculumDetailActivity;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.vo.CurriculumModel;
import com.nordemex.mobile.isai.appbabyschool.vo.MsgTarget;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CurriculumFragment extends BaseFragment implements View.OnClickListener{
    private BaseActivity mBaseActivity;

    private LinearLayout mPickStudLl;
    private Spinner mStudSp;

    private TextView mDateTv;
    private ImageView mPrevBtn;
    private ImageView mNextBtn;

    private CompactCalendarView mCalendarView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mList;

    /**
     * Header text of year and month; sdfMonth builds the yyyyMM month key for the API and sdfDate parses
     * the server's yyyy/MM/dd dates.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy\u5e74 MM\u6708", Locale.getDefault());
    private final SimpleDateFormat sdfMonth = new SimpleDateFormat("yyyyMM", Locale.getDefault());
    private final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

    /**
     * Set from the user level in onActivityCreated: parents pick a child and query by it, and
     * directors also see each course's teacher name.
     */
    private boolean mIsParent, mIsDirector;
    private long mUserId;
    private int mSchoolId;
    private String mApiToken;

    /**
     * Child chosen in the spinner; loadDate skips the request while its targetId is 0.
     */
    private MsgTarget mMsgTarget;
    /**
     * Selected day: its month sets the header text and the month requested, and its day picks
     * which events are listed.
     */
    private Calendar mCalendar;

    public static CurriculumFragment newInstance() {
        CurriculumFragment instance = new CurriculumFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_curriculum, container, false);

        mPickStudLl = (LinearLayout) rootView.findViewById(R.id.pick_stud_ll);
        mStudSp = (Spinner) rootView.findViewById(R.id.student_sp);
        mPrevBtn = (ImageView) rootView.findViewById(R.id.prev_btn);
        mDateTv = (TextView) rootView.findViewById(R.id.date_tv);
        mNextBtn = (ImageView) rootView.findViewById(R.id.next_btn);
        mCalendarView = (CompactCalendarView) rootView.findViewById(R.id.curriculum_compact_calendar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mList = (LinearLayout) rootView.findViewById(R.id.course_list);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBaseActivity = getBaseActivity();

        setHeaderTitle(getString(R.string.title_fragment_curriculum));

        final User user = mBaseActivity.getUser();
        // Without a user, nothing is wired up and no data is loaded.
        if(user == null) {
            return;
        }
        mUserId = user.userId;
        mSchoolId = user.schoolId;
        mApiToken = user.apiToken.token;
        mIsDirector = user.userLevel > User.LEVEL_TEACHER;
        mIsParent = user.userLevel <= User.LEVEL_PARENT;

        mMsgTarget = new MsgTarget();
        mCalendar = Calendar.getInstance();

        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        refreshDateTv();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe only rebuilds the day's list from events already on the calendar,
                // without a new request, so the spinner is stopped right away.
                List<Event> events = mCalendarView.getEvents(mCalendar.getTime());
                refreshList(events);

                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        String[] weekDays = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        // The calendar opens on the current month with weeks starting on Sunday, matching the
        // order of weekDays.
        mCalendarView.setCurrentDate(mCalendar.getTime());
        mCalendarView.setFirstDayOfWeek(Calendar.SUNDAY);
        mCalendarView.setEventIndicatorStyle(CompactCalendarView.SMALL_INDICATOR);
        mCalendarView.setDayColumnNames(weekDays);
        mCalendarView.shouldDrawIndicatorsBelowSelectedDays(true);
        mCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // A clicked day becomes the selected day, so a later swipe or reload lists that
                // day.
                mCalendar.setTime(dateClicked);

                List<Event> events = mCalendarView.getEvents(dateClicked);
                refreshList(events);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // The selected day moves to the first day of the newly shown month before the
                // header is redrawn and that month is fetched.
                mCalendar.setTime(firstDayOfNewMonth);

                refreshDateTv();
                loadDate();
            }
        });


        // Parents load data only after a child is selected in the spinner; other users load their
        // own month at once.
        if(mIsParent){
            mPickStudLl.setVisibility(View.VISIBLE);
            getChildList();
        } else {
            mPickStudLl.setVisibility(View.GONE);
            loadDate();
        }
    }

    private void getChildList() {
        ApiHelper.getApiService()
                .getMsgTarget(mUserId,
                        mSchoolId,
                        MsgTarget.MSG_TARGET_TYPE_CHILDREN,
                        mApiToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<List<MsgTarget>>(getContext(), true){
                    @Override
                    public void onNext(List<MsgTarget> list) {
                        if (list != null && list.size() != 0) {
                            // With one child there is nothing to choose, so the spinner drops its
                            // background and swallows every touch to stay closed.
                            if (list.size() == 1) {
                                mStudSp.setBackground(null);
                                mStudSp.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });
                            }

                            ArrayAdapter<MsgTarget> adapter = new ArrayAdapter<MsgTarget>(getContext(), R.layout.common_spinner_item, R.id.common_spinner_text, list);
                            adapter.setDropDownViewResource(R.layout.common_spinner_item);
                            mStudSp.setAdapter(adapter);
                            // Each selection, including the first one the spinner reports after
                            // its adapter is set, stores the child and reloads the month for it.
                            mStudSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    mMsgTarget = (MsgTarget) parent.getItemAtPosition(position);
                                    loadDate();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }

                    }
                });
    }


    private void loadDate() {
        // Month key for the request, four digits of year followed by two of month, taken from the
        // selected day.
        String yyyymm = sdfMonth.format(mCalendar.getTime());
        long userId;
        if(mIsParent){
            // Parents query by the selected child's targetId, others by their own user id. Before
            // a child is selected there is nothing to query.
            if (mMsgTarget.targetId == 0) return;
            userId = mMsgTarget.targetId;
        } else {
            userId = mUserId;
        }

        mBaseActivity.showProgressDialog(R.string.loading);

        ApiHelper.getApiService()
                .getCurriculum(mSchoolId, userId, yyyymm, mApiToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<RequestResult<CurriculumModel>>(mBaseActivity, true){
                    @Override
                    public void onNext(RequestResult<CurriculumModel> result) {
                        if(result == null){
                            return;
                        }

                        // A failed result leaves the previous month's events and list as they
                        // were; a successful one clears both before adding the new events.
                        if (result.success == true) {
                            List<CurriculumModel.DateItem> dateList = result.content.date_list;

                            mCalendarView.removeAllEvents();
                            mList.removeAllViews();

                            if (dateList != null && dateList.size()>0) {
                                for (CurriculumModel.DateItem item:dateList){
                                    if(TextUtils.isEmpty(item.date)){
                                        continue;
                                    }

                                    List<CurriculumModel.ClassItem> courseList = item.class_list;

                                    // If the date fails to parse, the courses are still added as
                                    // events at time 0 rather than dropped.
                                    long epochMillis = 0;
                                    try {
                                        Date dateObj = sdfDate.parse(item.date);

                                        epochMillis = dateObj.getTime();
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    if (courseList!=null && courseList.size() > 0) {
                                        for (CurriculumModel.ClassItem course:courseList){
                                            // Each course becomes its own event carrying the
                                            // course as data, so a day with 3 courses gets 3
                                            // events and later 3 rows.
                                            Event event = new Event(0xFFFF7479, epochMillis, course);
                                            mCalendarView.addEvent(event);
                                        }
                                    }
                                }

                                // The list is rebuilt for the selected day only when the month has
                                // dates; otherwise it stays empty after the clear above.
                                List<Event> events = mCalendarView.getEvents(mCalendar.getTime());
                                refreshList(events);
                            }
                        }
                    }
                });
    }


    private void refreshDateTv() {
        mDateTv.setText(sdf.format(mCalendar.getTime()));
    }

    private void refreshList(List<Event> events) {
        // Old rows are removed first, so a null or empty event list leaves the list blank.
        mList.removeAllViews();

        if(events == null || events.size() == 0){
            return;
        }

        for (Event event:events){
            // Events are added only in loadDate, which always stores a ClassItem as the data, so
            // this cast holds.
            CurriculumModel.ClassItem course = (CurriculumModel.ClassItem) event.getData();

            View itemView = View.inflate(mBaseActivity, R.layout.list_item_curriculum_course, null);


            TextView nameTv = (TextView) itemView.findViewById(R.id.course_name_tv);
            TextView empNameTv = (TextView) itemView.findViewById(R.id.course_emp_name_tv);

            nameTv.setText(TextUtils.concat(course.lesn_time, " ", course.class_name));
            // The teacher name shows only for directors, and only when the course has one.
            empNameTv.setVisibility((mIsDirector==true && !TextUtils.isEmpty(course.emp_name) ? View.VISIBLE : View.GONE));
            empNameTv.setText(course.emp_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mBaseActivity, CurriculumDetailActivity.class);
                    intent.putExtra("EXTRA_NAME_SCHOOL_ID", mSchoolId);
                    // The detail screen gets the same user id the month was fetched for: the
                    // child's targetId for parents, otherwise the user's own id.
                    intent.putExtra("EXTRA_NAME_USER_ID", (mIsParent?mMsgTarget.targetId:mUserId));
                    intent.putExtra("EXTRA_NAME_ClASS_NO", course.class_no);
                    intent.putExtra("EXTRA_NAME_CLASS_LESSON_ID", course.lesn_id);

                    startActivity(intent);



                }
            });

            mList.addView(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        // The arrow buttons scroll the calendar one month back or forward.
        switch (v.getId()){
            case R.id.prev_btn:
                mCalendarView.scrollLeft();
                break;
            case R.id.next_btn:
                mCalendarView.scrollRight();
                break;
        }
    }
}
