/*
 * Shows one vote (quest) and lets the user tick options and submit them. onCreate builds the views
 * and hands the launch intent to onNewIntent, which reads either a serialized Quest or a bare id.
 * A Quest fills the header at once through init, and any nonzero id starts refreshData, which
 * fetches the full quest, runs init again, builds the option list and decides whether voting is
 * open. Item clicks flip the checked flag on the QuestItem objects the adapter holds, and the
 * header button collects those flags, asks for confirmation and posts them. The fields mQuest,
 * mQuestDetailListAdapter, mVoteExpired and mVoteDone are shared between the fetch callback and
 * the click handlers, so the button does nothing until a fetch has created the adapter.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter;
import com.nordemex.mobile.isai.appbabyschool.adapter.QuestDetailListAdapter;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.network.BaseSubscriber;
import com.nordemex.mobile.isai.appbabyschool.utils.ResultCodeTable;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.view.PreviewImageDialog;
import com.nordemex.mobile.isai.appbabyschool.vo.BodyParam;
import com.nordemex.mobile.isai.appbabyschool.vo.Quest;
import com.nordemex.mobile.isai.appbabyschool.vo.RequestResult;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QuestDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_QUEST = "EXTRA_QUEST";
    public static final String EXTRA_NAME_QUEST_ID = "EXTRA_NAME_QUEST_ID";
    public static final String EXTRA_VOTE_SETTING = "EXTRA_VOTE_SETTING";
    /**
     * Formats the start and end of the voting period as year/month/day for the duration line.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    private ListView mList;
    private Quest mQuest;
    private int mQuestId;
    private int mVoteSetting;
    private QuestDetailListAdapter mQuestDetailListAdapter;
    /**
     * Set by init: true only when the end time is later than now.
     */
    private boolean mInVoting;
    private ImageView mPicIv;
    private TextView mStatusTv;
    private TextView mVoteCountTv;
    private Button mHeaderRightBtn;
    private TextView mTitleTv;
    private TextView mDescriptionTv;
    private TextView mDurationTv;
    /**
     * Shown when voting is closed or not allowed, and hidden by refreshData when the user may
     * vote.
     */
    private View mDisabledView;
    /**
     * Set by refreshData: true only when the end time is before now. When the end time equals now,
     * both this and mInVoting are false.
     */
    private boolean mVoteExpired;
    /**
     * Comes from the server's voteDone == 1, and is set true after a successful submit.
     */
    private boolean mVoteDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_detail);
        initView();

        setHeaderTitle(getString(R.string.title_activity_quest_detail));
        mHeaderRightBtn.setBackgroundResource(R.drawable.common_header_right_btn_blue_bg);
        mHeaderRightBtn.setText(R.string.vote);
        mHeaderRightBtn.setTextColor(getResources().getColor(R.color.common_header_right_btn_text_color_white));

        // Stays hidden until a fetched quest shows that this user may vote.
        mHeaderRightBtn.setVisibility(View.INVISIBLE);
        mHeaderRightBtn.setOnClickListener(this);

        // Sends the launching intent down the same path as an intent delivered later, so both
        // cases load the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mQuest = (Quest) intent.getSerializableExtra(EXTRA_QUEST);
        // The id is read as a long and narrowed to int. The default 0 means no id was given.
        mQuestId = (int) intent.getLongExtra(EXTRA_NAME_QUEST_ID, 0);
        mVoteSetting = intent.getIntExtra(EXTRA_VOTE_SETTING, 0);

        // A passed Quest takes precedence over the id and fills the header from local data before
        // the fetch returns.
        if (mQuest != null) {
            mQuestId = mQuest.questId;
            init();
        }

        // With neither a Quest nor an id, nothing is fetched.
        if (mQuestId == 0) return;

        refreshData();
    }

    private void refreshData() {
        showProgressDialog(R.string.loading);
        // The request runs on the io scheduler, and onNext runs on the main thread, so it can
        // touch views.
        ApiHelper.getApiService().getQuestDetail(getUser().userId, getUser().schoolId, mQuestId, getUser().apiToken.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Quest>(getApplicationContext(), true) {
                    @Override
                    public void onNext(Quest quest) {
                        mQuest = quest;

                        init();

                        // Date.compareTo returns -1 only when the end time is strictly before now.
                        mVoteExpired = mQuest.endTime.compareTo(new Date()) == -1;
                        mVoteDone = mQuest.voteDone == 1;

                        // Appends one extra row for the remark text field. It can be edited only
                        // while the vote has not expired. Because a new list and adapter are built
                        // on each fetch, checked flags from an earlier fetch are not carried over.
                        Quest.QuestItem questItem = new Quest.QuestItem();
                        questItem.isRemarkTextField = true;
                        questItem.isRemarkEditable = !mVoteExpired;
                        mQuest.voteList.add(questItem);
                        mQuestDetailListAdapter = new QuestDetailListAdapter(QuestDetailActivity.this, mQuest.voteList, mQuest.remk);
                        mList.setAdapter(mQuestDetailListAdapter);

                        mVoteCountTv.setVisibility(View.VISIBLE);
                        mVoteCountTv.setText(getString(R.string.vote_count_format, mQuest.voteCount));

                        // Replaces the status line set by init. An expired vote shows stop-vote,
                        // otherwise this branch means the vote is done, and the chosen text is
                        // also shown as a toast.
                        if (mVoteDone || mVoteExpired) {//已投票||停止投票
                            int statusText;
                            if (!mVoteExpired) {//未停止投票
                                if (mVoteDone)//已投票
                                    statusText = R.string.vote_status_vote_done;
                                else//未投票
                                    statusText = R.string.vote_status_in_voting;
                            } else//停止投票
                                statusText = R.string.vote_status_stop_vote;
                            int typeText = mQuest.multiSel == 1 ? R.string.vote_type_multiple : R.string.vote_type_single;
                            mStatusTv.setText(getString(R.string.vote_status_format, getString(statusText), getString(typeText)));
                            Tool.toastMsg(QuestDetailActivity.this, statusText);
                        }

                        // Voting is allowed before expiry if the user has not voted yet or the
                        // server allows a change (isChange == 1). Example: already voted, isChange
                        // 0, not expired: the button stays hidden and the overlay is shown.
                        if (!mVoteExpired && (quest.isChange == 1 || !mVoteDone)) {
                            mHeaderRightBtn.setVisibility(View.VISIBLE);
                            mDisabledView.setVisibility(View.GONE);

                            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if (mQuestDetailListAdapter == null)
                                        return;

                                    // Positions include the header row added in initView. Its item
                                    // is null, so taps on the header stop here.
                                    Quest.QuestItem item = (Quest.QuestItem) parent.getItemAtPosition(position);
                                    if (item == null) return;

                                    // Flips the flag on the QuestItem shared with the adapter and
                                    // redraws only this row's icon.
                                    item.checked = !item.checked;
                                    ImageView checkIv = (ImageView) view.findViewById(R.id.quest_detail_item_check_iv);
                                    if (item.checked) {
                                        checkIv.setImageResource(R.drawable.btn_check_common_c);
                                    } else {
                                        checkIv.setImageResource(R.drawable.btn_check_common_n);
                                    }

                                    //single select, remove check status of other rows
                                    if (item.checked && mQuest.multiSel != 1) {
                                        // In single-select mode, clears every other item by
                                        // questItemId and then redraws the list. Example: A is
                                        // checked, the user taps B, so B becomes checked and A is
                                        // cleared.
                                        for (Quest.QuestItem other : mQuestDetailListAdapter.getData()) {
                                            if (other.questItemId == item.questItemId) continue;
                                            other.checked = false;
                                        }
                                        mQuestDetailListAdapter.notifyDataSetChanged();

                                    }
                                }
                            });
                        } else {
                            mHeaderRightBtn.setVisibility(View.INVISIBLE);
                            mDisabledView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Fills the header from mQuest. It runs once with the intent's Quest and again with the
     * fetched one.
     */
    private void init() {
        mInVoting = mQuest.endTime.compareTo(new Date()) > 0;

        // This only ever shows the overlay. Hiding it is left to refreshData.
        if (!mInVoting) mDisabledView.setVisibility(View.VISIBLE);

        int statusText = mInVoting ? R.string.vote_status_in_voting : R.string.vote_status_stop_vote;
        int typeText = mQuest.multiSel == 1 ? R.string.vote_type_multiple : R.string.vote_type_single;
        mStatusTv.setText(getString(R.string.vote_status_format, getString(statusText), getString(typeText)));

        // Only teachers and directors can open the vote result.
        mVoteCountTv.setVisibility(View.INVISIBLE);
        // Only these two levels get the click that opens the result screen. refreshData makes the
        // count text visible again.
        if (getUser().userLevel == User.LEVEL_TEACHER || getUser().userLevel == User.LEVEL_DIRECTOR) {
            mVoteCountTv.setClickable(true);
            mVoteCountTv.setOnClickListener(this);
        } else {
            mVoteCountTv.setClickable(false);
        }

        if (TextUtils.isEmpty(mQuest.picFilePathName))
            mPicIv.setVisibility(View.GONE);
        else {
            mPicIv.setVisibility(View.VISIBLE);

            // Loads the server image at a requested size of 800 by 800 pixels.
            Glide.with(this).load(ApiHelper.getImgUrl(mQuest.picFilePathName)).override(800, 800).into(mPicIv);

            mPicIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens a preview dialog built from the server path, with the quest name
                    // as its title.
                    PreviewImageDialog dialog = new PreviewImageDialog(QuestDetailActivity.this, null);
                    PickPicListAdapter.Item item = new PickPicListAdapter.Item();
                    item.serverPic = mQuest.picFilePathName;
                    dialog.setImageFile(item);
                    dialog.setTitle(mQuest.questName);
                    dialog.show();
                }
            });
        }

        mTitleTv.setText(getString(R.string.vote_subject_format, mQuest.questName));
        mDescriptionTv.setText(mQuest.description);
        // Produces the duration text as "start~end".
        mDurationTv.setText(TextUtils.concat(
                sdf.format(mQuest.startTime), "~", sdf.format(mQuest.endTime)));

    }

    /**
     * Must run before init, because init writes into these header views.
     */
    @Override
    public void initView() {
        super.initView();
        mHeaderRightBtn = (Button) findViewById(R.id.header_right_btn);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header is inflated on its own and added to the list, so it scrolls with the options.
        View header = inflater.inflate(R.layout.inc_quest_detail_header, null, false);
        mStatusTv = (TextView) header.findViewById(R.id.quest_detail_status_tv);
        mVoteCountTv = (TextView) header.findViewById(R.id.quest_detail_vote_count_tv);

        mPicIv = (ImageView) header.findViewById(R.id.quest_detail_vote_pic_iv);
        mTitleTv = (TextView) header.findViewById(R.id.quest_detail_vote_title_iv);
        mDescriptionTv = (TextView) header.findViewById(R.id.quest_detail_vote_description_iv);
        mDurationTv = (TextView) header.findViewById(R.id.quest_detail_duration_tv);

        mList = (ListView) findViewById(R.id.quest_detail_list);

        // The header takes list position 0, which shifts every option's position by one.
        mList.addHeaderView(header);

        mDisabledView = findViewById(R.id.quest_detail_disabled_view);
    }

    /**
     * A single listener serves both the vote-count text and the header vote button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quest_detail_vote_count_tv: {
                Intent intent = new Intent(this, QuestResultActivity.class);
                // Passes the current mQuest to the result screen, which shows its details until
                // its own fetch returns.
                intent.putExtra(QuestResultActivity.EXTRA_QUEST, mQuest);
                startActivity(intent);
                break;
            }
            case R.id.header_right_btn: {
                // Before the first fetch finishes there is no adapter and no selection to submit.
                if (mQuestDetailListAdapter == null)
                    return;

                // Collects the ids of all checked items, including the remark row if it is
                // checked.
                final ArrayList<Integer> items = new ArrayList<>();
                for (Quest.QuestItem item : mQuestDetailListAdapter.getData()) {
                    if (item.checked)
                        items.add(item.questItemId);
                }

                //判定长度
                if (items.size() == 0) {
                    // Nothing checked: shows a toast and sends no request.
                    Tool.toastMsg(this, R.string.no_checked_item_activity_quest_detail);
                    return;
                }

                // The request is sent only from the dialog's yes button.
                showAlertDialog(new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.sure_to_submit_activity_quest_detail))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //网络参数包装
                                BodyParam.QuestItem item = new BodyParam.QuestItem();
                                item.userId = getUser().userId;
                                item.schoolId = getUser().schoolId;
                                item.questId = mQuest.questId;
                                item.questItemIds = items;
                                // The remark typed in the text field row is sent together with the
                                // chosen ids.
                                item.remk = mQuestDetailListAdapter.getRemk();
                                item.apiToken = getUser().apiToken.token;
                                //调用子线程
                                ApiHelper.getApiService().postQuestItem(item)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new BaseSubscriber<RequestResult<String>>(
                                                getApplicationContext(), true
                                        ) {
                                            @Override
                                            public void onNext(RequestResult<String> stringRequestResult) {
                                                // The server code is mapped to a message, which is
                                                // shown as a toast for both success and failure.
                                                int msgRes = ResultCodeTable.getMsgResId(stringRequestResult.code);
                                                Tool.toastMsg(QuestDetailActivity.this, msgRes);
                                                // A positive code counts as success.
                                                if (stringRequestResult.code > 0) {
                                                    mVoteDone = true;

                                                    if (mQuest.voteDone == 0)//第一次点击的时候voteDone==0，投票数字自增
                                                        mVoteCountTv.setText(getString(R.string.vote_count_format, ++mQuest.voteCount));
                                                    // Marking the vote done stops later successful
                                                    // submits, such as a changed vote, from raising the
                                                    // count again. Example: the count is 5, the first
                                                    // success makes it 6, and a changed vote leaves it
                                                    // at 6.
                                                    mQuest.voteDone = 1;
                                                } else {
                                                    //提交失败
                                                    showHeaderRightBtn();
                                                }
                                            }
                                        });

                                // Runs right after the request is dispatched, not after its
                                // result, so the button is hidden while the vote is sent; a
                                // failed vote shows it again.
                                if (!mVoteExpired) {
                                    hiddenHeaderRightBtn();
                                }

                                // Closes the keyboard the remark field may have opened.
                                Tool.hideKeyboard(QuestDetailActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.no, null));
                break;
            }
        }
    }
}
