/*
 * Reuses the contact book review screen for communication books by overriding its three hooks: the
 * header title, the request that loads the user's records, and the handoff of the loaded list to
 * CommBookEditActivity.
 */
package com.nordemex.mobile.isai.appbabyschool.fragment;

import android.content.Intent;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.CommBookEditActivity;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecord;
import com.nordemex.mobile.isai.appbabyschool.vo.SchoolRecordCommBook;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import java.util.List;

import rx.Observable;

/**
 * The signed-in user's communication book records; a tap opens one for the parent's review.
 */
public class ParentCommBookReviewFragment extends ParentContactBookReviewFragment {

    @Override
    protected int getTitleResId() {
        return R.string.title_fragment_parent_comm_book_review;
    }

    @Override
    protected Observable<? extends List<? extends SchoolRecord>> loadRecords(User user) {
        // Sends the same user id, school id and API token as the contact book list, but to the
        // communication book endpoint.
        return ApiHelper.getApiService().getCommBookList(user.userId, user.schoolId, user.apiToken.token);
    }

    @Override
    protected Intent openRecords(List<? extends SchoolRecord> list) {
        // The cast holds because the list this screen loads comes from getCommBookList through
        // loadRecords.
        CommBookEditActivity.mCommBookList = (List<SchoolRecordCommBook>) list;
        return new Intent(getBaseActivity(), CommBookEditActivity.class);
    }
}
