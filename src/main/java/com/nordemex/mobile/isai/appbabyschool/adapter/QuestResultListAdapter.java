/*
 * Lays out a quest's results as an expandable list. Each group is a vote item showing its vote
 * count, and its children are the nicknames of the users who chose it. The constructor sorts the
 * result entries by item once, so the list at each index of mVoters holds the names for the item
 * at the same index of mItems. A group's count is the size of that list. getVotedCount counts
 * distinct users across all results, and no row can be selected.
 */
package com.nordemex.mobile.isai.appbabyschool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.vo.Quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One group per vote item with its vote count; its children are the nicknames of its voters.
 */
public class QuestResultListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Left empty when the quest has no vote list or no results, so the loops and counts see zero
     * items rather than null.
     */
    private List<Quest.QuestItem> mItems = new ArrayList<>();
    private List<Quest.QuestResult> mResults = new ArrayList<>();
    private List<List<String>> mVoters = new ArrayList<>();

    public QuestResultListAdapter(Context context, Quest quest) {
        mContext = context;
        if (quest.voteList != null) mItems = quest.voteList;
        if (quest.questResult != null) mResults = quest.questResult;
        // Checks each item against every result, so the work is items times results. A result
        // whose item id matches no item adds its name to no group. Example: items 5 and 7 with
        // results (5, a), (7, b), (5, c) give groups [a, c] and [b].
        for (Quest.QuestItem item : mItems) {
            List<String> names = new ArrayList<>();
            for (Quest.QuestResult result : mResults)
                if (result.questItemId == item.questItemId)
                    names.add(result.nickname);
            mVoters.add(names);
        }
    }

    /**
     * The number of users who voted for at least one item.
     */
    public int getVotedCount() {
        // A set, so a user with several result entries counts once. Entries with item id 0 are
        // skipped, so they add no user. Example: user 1 on items 5 and 7 plus user 2 on item 0
        // gives 1.
        HashSet<Long> userIds = new HashSet<>();
        for (Quest.QuestResult result : mResults)
            if (result.questItemId != 0)
                userIds.add(result.userId);
        return userIds.size();
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mVoters.get(groupPosition).size();
    }

    @Override
    public Quest.QuestItem getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mVoters.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and hasStableIds is false, so the list keeps no row identity across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_quest_result_group, parent, false);
        ((TextView) convertView.findViewById(R.id.quest_result_group_item_name_tv)).setText(getGroup(groupPosition).questItemName);
        ((TextView) convertView.findViewById(R.id.quest_result_group_count_tv)).setText(
                mContext.getString(R.string.quest_result_item_count_format, getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_quest_result_child, parent, false);
        ((TextView) convertView.findViewById(R.id.quest_result_child_item_name_tv)).setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
