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
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordContactBook;

import java.text.SimpleDateFormat;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The signed-in user's contact book records; a tap opens one for the parent's review.
 */
public class ParentContactBookReviewFragment extends BaseFragment {
    private BaseActivity mBaseActivity;
    private ListView mList;
    private List<SchoolRecordContactBook> mContactBookList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_review_list, container, false);
        rootView.findViewById(R.id.header_right_btn).setVisibility(View.INVISIBLE);
        mList = (ListView) rootView.findViewById(R.id.review_list);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBaseActivity = getBaseActivity();
        setHeaderTitle(getString(R.string.title_fragment_parent_contact_book_review));

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactBookEditActivity.mContactBookList = mContactBookList;
                Intent intent = new Intent(mBaseActivity, ContactBookEditActivity.class);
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
        ApiHelper.getApiService()
                .getContactBookList(mBaseActivity.getUser_2().userId, mBaseActivity.getUser_2().schoolId, mBaseActivity.getUser_2().apiToken.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<List<SchoolRecordContactBook>>(getContext(), true) {
                    @Override
                    public void onNext(List<SchoolRecordContactBook> list) {
                        if (list == null) return;
                        mContactBookList = list;
                        mList.setAdapter(new ArrayAdapter<SchoolRecordContactBook>(mBaseActivity, R.layout.list_item_review_record, list) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View itemView = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_item_review_record, parent, false);
                                SchoolRecordContactBook item = getItem(position);
                                ((TextView) itemView.findViewById(R.id.review_record_student_name_tv)).setText(item.studentName);
                                ((TextView) itemView.findViewById(R.id.review_record_issue_time_tv)).setText(new SimpleDateFormat("yyyy/MM/dd").format(item.issueTime));
                                ((TextView) itemView.findViewById(R.id.review_record_status_tv)).setText(item.parentReviewTime.getTime() > 0 ? R.string.review_status_signed : R.string.review_status_unsigned);
                                return itemView;
                            }
                        });
                    }
                });
    }
}
