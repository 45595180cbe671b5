/*
 * Lists a parent's records with the student name, the issue date and whether the parent has
 * signed, and opens the edit screen in review mode for a tapped row. The view is inflated in
 * onCreateView, and the header title and click listener are set in onActivityCreated. The records
 * are fetched again on every onResume, so the list is replaced each time the screen comes back.
 * Three protected hooks supply the title, the loading request and the handoff of the list to the
 * edit screen, so a subclass can show another kind of record with the same list and flow.
 */
package com.nordemex.mobile.isai.appbabyschool.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.BaseActivity;
import com.nordemex.mobile.isai.appbabyschool.activity.ContactBookEditActivity;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecord;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordContactBook;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import java.text.SimpleDateFormat;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The signed-in user's contact book records; a tap opens one for the parent's review.
 * ParentCommBookReviewFragment does the same for communication books.
 */
public class ParentContactBookReviewFragment extends BaseFragment {
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Set in onActivityCreated and used by onResume, which runs after it.
     */
    private BaseActivity mBaseActivity;
    private ListView mList;
    /**
     * The last list that loaded; it stays null until the first load returns a list.
     */
    private List<? extends SchoolRecord> mRecordList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_review_list, container, false);
        // The header's right button is hidden with INVISIBLE, which keeps its space in the header
        // layout.
        rootView.findViewById(R.id.header_right_btn).setVisibility(View.INVISIBLE);
        mList = (ListView) rootView.findViewById(R.id.review_list);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBaseActivity = getBaseActivity();
        setHeaderTitle(getString(getTitleResId()));

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole list goes to the edit screen, and the tapped position is sent as the
                // selected index, so that screen can open on this record.
                Intent intent = openRecords(mRecordList);
                // Marks the screen as a parent review and passes the string resource id for its
                // submit button, not the text itself.
                intent.putExtra(ContactBookEditActivity.EXTRA_NAME_IS_PARENT_REVIEW, true);
                intent.putExtra(ContactBookEditActivity.EXTRA_NAME_SELECTED_INDEX, position);
                intent.putExtra(ContactBookEditActivity.EXTRA_NAME_SUBMIT_BTN_NAME, R.string.signed_review);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so a review just made shows.
        mBaseActivity.showProgressDialog(R.string.loading);
        // The request runs on the io scheduler and its result arrives on the main thread, where
        // the list views can be changed.
        loadRecords(mBaseActivity.getUser())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<List<? extends SchoolRecord>>(getContext(), true) {
                    @Override
                    public void onNext(List<? extends SchoolRecord> list) {
                        // A null body leaves the current list and its adapter as they were.
                        if (list == null) return;
                        mRecordList = list;
                        // A new adapter is set on each load, so the rows always match the latest
                        // records.
                        mList.setAdapter(new ArrayAdapter<SchoolRecord>(mBaseActivity, R.layout.list_item_review_record, (List<SchoolRecord>) list) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View itemView = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_item_review_record, parent, false);
                                SchoolRecord item = getItem(position);
                                ((TextView) itemView.findViewById(R.id.review_record_student_name_tv)).setText(item.studentName);
                                ((TextView) itemView.findViewById(R.id.review_record_issue_time_tv)).setText(sdf.format(item.issueTime));
                                ((TextView) itemView.findViewById(R.id.review_record_status_tv)).setText(item.parentReviewTime.getTime() > 0 ? R.string.review_status_signed : R.string.review_status_unsigned);
                                return itemView;
                            }
                        });
                    }
                });
    }

    protected int getTitleResId() {
        return R.string.title_fragment_parent_contact_book_review;
    }

    /**
     * Loads the contact book list for the signed-in user's id, school and token; a subclass
     * replaces this request.
     */
    protected Observable<? extends List<? extends SchoolRecord>> loadRecords(User user) {
        return ApiHelper.getApiService().getContactBookList(user.userId, user.schoolId, user.apiToken.token);
    }

    /** Hands the records to the edit screen's static list; the intent starts that screen. */
    protected Intent openRecords(List<? extends SchoolRecord> list) {
        ContactBookEditActivity.mContactBookList = (List<SchoolRecordContactBook>) list;
        return new Intent(mBaseActivity, ContactBookEditActivity.class);
    }
}
