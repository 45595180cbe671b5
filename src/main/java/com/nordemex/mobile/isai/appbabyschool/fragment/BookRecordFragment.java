/*
 * Shows a child's book-borrowing records in a pull-to-refresh list with two tabs. The first tab
 * lists books not yet returned in a single unpaged request and puts their count in the title; the
 * second lists the borrowing history page by page. Changing the checked tab swaps the adapter and
 * calls refreshList(true). refreshList reads the checked tab to choose which query to send, so the
 * tab must be set before it runs. For the history tab, mBookRecordStartIndex is the offset of the
 * next page and grows with each page received. Load-more is enabled only while full pages keep
 * arriving and the list is below the activity's maximum.
 */
package com.nordemex.mobile.isai.appbabyschool.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.BaseActivity;
import com.nordemex.mobile.isai.appbabyschool.adapter.BookRecordListAdapter;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.view.XListView;
import com.nordemex.mobile.isai.appbabyschool.vo.BookRecord;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BookRecordFragment extends BaseFragment {
    private BaseActivity mBaseActivity;
    private XListView mList;

    private Button mHeaderRightBtn;
    private TextView mListTitleTv;
    private RadioGroup mTabRg;

    /**
     * Each tab keeps its own adapter, so switching tabs shows the last loaded rows until the
     * reload finishes.
     */
    private BookRecordListAdapter mNotReturnListAdapter;
    private BookRecordListAdapter mBookRecordListAdapter;

    /**
     * Offset sent for the next history page; reset to 0 on refresh and increased by each page's
     * size.
     */
    private int mBookRecordStartIndex;

    /**
     * Time of the last pull-to-refresh in milliseconds, 0 until the first one; used only to label
     * the refresh header.
     */
    private long mLastRefreshTime;

    public static BookRecordFragment newInstance() {
        BookRecordFragment instance = new BookRecordFragment();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_record, container, false);

        mHeaderRightBtn = (Button) rootView.findViewById(R.id.header_right_btn);
        mListTitleTv = (TextView) rootView.findViewById(R.id.book_record_list_title);
        mList = (XListView) rootView.findViewById(R.id.book_record_list);
        mTabRg = (RadioGroup) rootView.findViewById(R.id.book_record_tab_rg);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBaseActivity = getBaseActivity();

        setHeaderTitle(getString(R.string.title_fragment_book_record));
        mHeaderRightBtn.setVisibility(View.INVISIBLE);

        mNotReturnListAdapter = new BookRecordListAdapter(mBaseActivity, true);
        mBookRecordListAdapter = new BookRecordListAdapter(mBaseActivity, false);

        //預設disable上拉刷新頁面功能
        mList.setPullLoadEnable(false);
        //設置refreshTime
        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On each touch down the header label is updated before a pull can show it. Under
                // a minute, or no refresh yet, reads just now; otherwise it shows whole minutes,
                // e.g. 150000 ms ago gives 2.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    long now = System.currentTimeMillis();

                    if(mLastRefreshTime == 0 || (now - mLastRefreshTime) < 60000L) {
                        mList.setRefreshTime(getString(R.string.xlistview_header_just_now));
                    }
                    else {
                        long minutes = (now - mLastRefreshTime) / 60000L;
                        mList.setRefreshTime(getString(R.string.xlistview_header_before_minutes_ago_format, minutes));
                    }
                }

                // Returning false leaves the event unconsumed, so the list still scrolls and
                // handles the pull itself.
                return false;
            }
        });

        mList.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshList(true);
                // Recorded when the refresh is requested, not when its response arrives, since
                // refreshList only starts the asynchronous call.
                mLastRefreshTime = System.currentTimeMillis();
            }

            @Override
            public void onLoadMore() {
                refreshList(false);
            }
        });

        mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {


                switch (checkedId) {
                    case R.id.book_record_rb1:
                        rb1CheckedInit();
                        break;
                    case R.id.book_record_rb2:
                        rb2CheckedInit();
                        break;
                }

                refreshList(true);
            }
        });
        // Clearing and then checking the first tab makes the listener fire for it, which installs
        // its adapter and loads its data; rb1CheckedInit then sets the same title and adapter once
        // more.
        mTabRg.clearCheck();
        mTabRg.check(R.id.book_record_rb1);
        rb1CheckedInit();
    }

    private void rb1CheckedInit() {
        // The count is left blank until the response fills it in.
        mListTitleTv.setText(getString(R.string.book_not_return_count_format, ""));
        mList.setAdapter(mNotReturnListAdapter);
    }

    private void rb2CheckedInit() {
        mListTitleTv.setText(getString(R.string.book_borrow_record));
        mList.setAdapter(mBookRecordListAdapter);
    }

    private void refreshList(boolean isRefresh) {
        // Page size and the cap on loaded rows both come from the activity; only the history tab
        // uses them.
        int listPageCount = mBaseActivity.getListPageCount();
        int listMaxCount = mBaseActivity.getListMaxCount();

        // Only a full refresh shows the loading dialog; load-more shows none.
        if (isRefresh == true) {
            mBaseActivity.showProgressDialog(R.string.loading);
        }

        switch (mTabRg.getCheckedRadioButtonId()) {
            case R.id.book_record_rb1: {
                // Type 1 with offset 0 and count 0 fetches the unreturned books in one request;
                // nothing on this tab enables load-more.
                ApiHelper.getApiService()
                        .getChildBookRecord(mBaseActivity.getUser().userId,
                                mBaseActivity.getUser().schoolId,
                                1,
                                0,
                                0,
                                mBaseActivity.getUser().apiToken.token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<List<BookRecord>>(getContext(), true) {
                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                                onLoad();
                            }

                            @Override
                            public void onNext(List<BookRecord> list) {
                                if(list == null){
                                    return;
                                }

                                // The whole list is replaced and the title shows its size; for
                                // example, 3 unreturned books put 3 into the count format.
                                mNotReturnListAdapter.setData(list);

                                mListTitleTv.setText(getString(R.string.book_not_return_count_format, String.valueOf(list.size())));

                                if (list.size() == 0) {
                                    Tool.toastMsg(mBaseActivity, R.string.book_no_not_return_found);
                                }
                            }
                        });
                break;
            }
            case R.id.book_record_rb2: {
                if (isRefresh) {
                    // A refresh restarts paging from the first row; load-more keeps the offset
                    // left by the previous page.
                    mBookRecordStartIndex = 0;
                }

                ApiHelper.getApiService()
                        .getChildBookRecord(mBaseActivity.getUser().userId,
                                mBaseActivity.getUser().schoolId,
                                2,
                                mBookRecordStartIndex,
                                listPageCount,
                                mBaseActivity.getUser().apiToken.token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseSubscriber<List<BookRecord>>(getContext(), true) {
                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                                onLoad();
                            }

                            @Override
                            public void onNext(List<BookRecord> list) {
                                if(list == null){
                                    return;
                                }

                                if (isRefresh && list.size()==0) {
                                    Tool.toastMsg(mBaseActivity, R.string.book_no_borrow_record);
                                }

                                if (isRefresh) {
                                    // Refresh replaces the adapter's rows, while load-more appends
                                    // the new page after them.
                                    mBookRecordListAdapter.setData(list);
                                } else {
                                    mBookRecordListAdapter.addData(list);
                                }

                                int listSize = list.size();
                                if(listSize == 0) {
                                    mList.setSelectionAfterHeaderView();
                                }

                                mBookRecordStartIndex += listSize;
                                int adapterCount = mBookRecordListAdapter.getCount();
                                // Another page is fetched only if this one was full and the
                                // adapter is under the cap. With a page size of 20 and a cap of
                                // 100, a first 20-row page enables load-more; a 7-row page, or
                                // reaching 100 rows, disables it.
                                if (listSize >= listPageCount && adapterCount < listMaxCount) {
                                    mList.setPullLoadEnable(true);
                                } else {
                                    mList.setPullLoadEnable(false);
                                }
                            }
                        });
                break;
            }
        }
    }

    /**
     * Called when either query completes, so it stops both the refresh and the load-more indicator
     * without tracking which one was active.
     */
    private void onLoad() {
        mList.stopRefresh();
        mList.stopLoadMore();
    }
}
