/*
 * Shows the result of a vote in two tabs: voters grouped under their choices, and the people who
 * did not vote. onCreate reads the Quest passed by the detail screen, fills the header from it,
 * wires the tabs and then fetches the full result. The fetch callback builds the grouped list,
 * recounts the voters and builds the no-vote list from results whose questItemId is 0. mVoteCount
 * is shared between that callback and the tab listener, so the header matches the selected tab.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.QuestResultListAdapter;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.vo.Quest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QuestResultActivity extends BaseActivity {
    public static final String EXTRA_QUEST = "EXTRA_QUEST";
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    private Quest mQuest;
    private RadioGroup mTabRg;
    private ExpandableListView mVotedList;
    private ListView mNoVoteList;
    private TextView mStatusTv;
    private TextView mVoteCountTv;
    private TextView mTitleTv;
    private TextView mDurationTv;
    private boolean mInVoting;
    /**
     * Voter count shown on the voted tab.
     */
    private int mVoteCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_result);
        initView();

        setHeaderTitle(getString(R.string.title_activity_quest_result));
        // This screen has no header action.
        hiddenHeaderRightBtn();

        mQuest = (Quest) getIntent().getSerializableExtra(EXTRA_QUEST);

        // Without a Quest extra, the header stays empty and nothing is fetched.
        if (mQuest == null) return;

        // Kept separately so the voted tab restores this figure after the header was switched to
        // the no-vote count; the fetched result recalculates it.
        mVoteCount = mQuest.voteCount;

        // The vote counts as open only when its end time is later than now.
        mInVoting = mQuest.endTime.compareTo(new Date()) > 0;

        int statusText = mInVoting ? R.string.vote_status_in_voting : R.string.vote_status_stop_vote;
        int typeText = mQuest.multiSel == 1 ? R.string.vote_type_multiple : R.string.vote_type_single;
        mStatusTv.setText(getString(R.string.vote_status_format, getString(statusText), getString(typeText)));
        mTitleTv.setText(getString(R.string.vote_subject_format, mQuest.questName));
        mVoteCountTv.setText(getString(R.string.vote_count_format, mVoteCount));
        mDurationTv.setText(TextUtils.concat(
                sdf.format(mQuest.startTime), "~", sdf.format(mQuest.endTime)));

        // Switching tabs swaps which list is visible and which count the header shows.
        mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.quest_result_tab_no_vote_rg://没有投票的多少人
                        mVotedList.setVisibility(View.GONE);
                        mNoVoteList.setVisibility(View.VISIBLE);
                        // The no-vote count is shown only after the fetch has set an adapter.
                        // Before that, the header keeps its previous text.
                        if (mNoVoteList.getAdapter() != null)
                            mVoteCountTv.setText(getString(
                                    R.string.no_vote_count_format, mNoVoteList.getAdapter().getCount()));
                        break;
                    case R.id.quest_result_tab_voted_rb://已经投票的多少人
                        mVotedList.setVisibility(View.VISIBLE);
                        mNoVoteList.setVisibility(View.GONE);
                        mVoteCountTv.setText(getString(R.string.vote_count_format, mVoteCount));
                        break;
                }
            }
        });

        showProgressDialog(R.string.loading);
        // The request runs on the io scheduler, and onNext runs on the main thread.
        ApiHelper.getApiService().getQuestResult(getUser().userId, getUser().schoolId, mQuest.questId, getUser().apiToken.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Quest>(getApplicationContext(), true) {
                    @Override
                    public void onNext(Quest quest) {
                        mQuest = quest;

                        final QuestResultListAdapter adapter = new QuestResultListAdapter(QuestResultActivity.this, mQuest);
                        mVotedList.setAdapter(adapter);

                        // With a fresh adapter all groups are collapsed, so getCount equals the
                        // number of groups, and each group is expanded.
                        int count = mVotedList.getCount();
                        for (int i = 0; i < count; i++)
                            mVotedList.expandGroup(i);

                        //recalculate voted count
                        mQuest.voteCount = adapter.getVotedCount();
                        mVoteCount = mQuest.voteCount;
                        // Leaves the header alone while the no-vote tab is selected, so its count
                        // is not overwritten.
                        if (mTabRg.getCheckedRadioButtonId() != R.id.quest_result_tab_no_vote_rg)
                            mVoteCountTv.setText(getString(R.string.vote_count_format, mVoteCount));

                        ArrayList<String> noVoteList = new ArrayList<String>();
                        // A result with questItemId 0 stands for a person who did not vote.
                        // Example: results for A (item 3) and B (item 0) list only B's nickname.
                        for (Quest.QuestResult result : mQuest.questResult)
                            if (result.questItemId == 0)
                                noVoteList.add(result.nickname);
                        mNoVoteList.setAdapter(new ArrayAdapter<String>(QuestResultActivity.this, R.layout.list_item_quest_result_child, R.id.quest_result_child_item_name_tv, noVoteList));
                    }
                });
    }

    @Override
    public void initView() {
        super.initView();

        mStatusTv = (TextView) findViewById(R.id.quest_result_status_tv);
        mVoteCountTv = (TextView) findViewById(R.id.quest_result_vote_count_tv);
        mTitleTv = (TextView) findViewById(R.id.quest_result_vote_title_iv);
        mDurationTv = (TextView) findViewById(R.id.quest_result_duration_tv);
        mTabRg = (RadioGroup) findViewById(R.id.quest_result_tab_rg);
        mVotedList = (ExpandableListView) findViewById(R.id.quest_result_voted_list);
        mNoVoteList = (ListView) findViewById(R.id.quest_result_no_voted_list);
    }
}
