/*
 * Drives the quest detail and quest result screens under Robolectric against the test server
 * reached through AppTestBase, after signing in as a named account. Detail tests open
 * QuestDetailActivity for a quest id and wait for its list adapter. They then read the header at
 * position 0, the choice rows from position 1 and a remark row after the last choice. Ticks are
 * made by item clicks, and a vote is the header button plus the dialog's positive button, after
 * which the stored quest record is read back. The result test first adds votes to the stored
 * record, then opens QuestResultActivity with a Quest extra.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.nordemex.mobile.isai.appbabyschool.AppTestBase;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.vo.Quest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class QuestTest extends AppTestBase {

    /**
     * Signs in first so the screen loads as that account, and returns only once the adapter is
     * set, because the list is filled asynchronously and reading rows before then would hit a null
     * adapter.
     */
    private Activity detail(String account, long questId) throws InterruptedException {
        signIn(account);
        Intent i = new Intent(mApp, QuestDetailActivity.class).putExtra(QuestDetailActivity.EXTRA_NAME_QUEST_ID, questId);
        Activity a = Robolectric.buildActivity(QuestDetailActivity.class, i).setup().get();
        waitFor(() -> list(a).getAdapter() != null);
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.quest_detail_list);
    }

    /**
     * Asks the adapter for a new view with no convertView instead of reading a child of the list,
     * so any position can be checked without layout; the view reflects the adapter's state at the
     * moment of the call.
     */
    private static View row(Activity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Starts at 1 to skip the header; the loop also reaches the remark row, so the adapter must
     * return a QuestItem there too or the cast throws.
     */
    private static List<Integer> ticked(Activity a) {
        List<Integer> ids = new ArrayList<>();
        for (int p = 1; p < list(a).getCount(); p++) {
            Quest.QuestItem item = (Quest.QuestItem) list(a).getItemAtPosition(p);
            if (item.checked) ids.add(item.questItemId);
        }
        return ids;
    }

    /**
     * item is the zero-based choice index, shifted by one past the header, e.g. tap(a, 0) clicks
     * list position 1.
     */
    private static void tap(Activity a, int item) {
        list(a).performItemClick(row(a, item + 1), item + 1, item + 1);
    }

    /**
     * The toast count is taken before clicking, and the wait is for a new toast, not for a given
     * text, so an identical success toast from an earlier vote cannot end the wait early.
     */
    private void vote(Activity a) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        a.findViewById(R.id.header_right_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
    }

    /**
     * Returns the number of votes and the last vote's JSON as one string, e.g. "2 {...}", so one
     * assertion checks both whether a vote was added or replaced and what it holds.
     */
    private String lastVote(long questId) {
        JsonArray votes = record("quests", "questId", questId).getAsJsonArray("votes");
        return votes.size() + " " + votes.get(votes.size() - 1);
    }

    /**
     * Formats today shifted by offset days as yyyy/MM/dd, the form used in the duration text;
     * day(-3) is three days before the test runs.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    /** Quest detail by id: status, type, title, duration, count, items with the user's tick, and the remark row. */
    @Test
    public void detailShowsQuest() throws Exception {
        // The seeded data already holds a vote from parent2 on quest 1, so the header shows the
        // voted status and a count of 1, item 11 is ticked and the saved remark is filled in.
        Activity a = detail("parent2", 1);
        View h = row(a, 0);
        assertEquals("已投票（單選）", text(h, R.id.quest_detail_status_tv));
        assertEquals("主題：校外教學地點調查", text(h, R.id.quest_detail_vote_title_iv));
        assertEquals(day(-3) + "~" + day(7), text(h, R.id.quest_detail_duration_tv));
        assertEquals("已投票：1 人", text(h, R.id.quest_detail_vote_count_tv));
        // One header, three choices and one remark row make five positions.
        assertEquals(5, list(a).getCount());
        List<String> names = new ArrayList<>();
        for (int p = 1; p < 4; p++) names.add(text(row(a, p), R.id.quest_detail_item_name_tv));
        assertEquals(Arrays.asList("動物園", "科學教育館", "海洋生物館"), names);
        assertEquals(Arrays.asList(11), ticked(a));
        EditText remark = row(a, 4).findViewById(R.id.quest_detail_remark_et);
        assertEquals("希望去動物園", remark.getText().toString());
        assertTrue(remark.isFocusable());
        assertEquals(View.VISIBLE, a.findViewById(R.id.header_right_btn).getVisibility());
    }

    /** A closed quest shows the stopped status, no vote button and a read-only remark. */
    @Test
    public void closedQuestCannotBeVoted() throws Exception {
        // Here the remark is at position 3, so this closed quest has two choices between the
        // header and the remark.
        Activity a = detail("parent", 3);
        assertEquals("已停止投票（單選）", text(row(a, 0), R.id.quest_detail_status_tv));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.header_right_btn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.quest_detail_disabled_view).getVisibility());
        assertFalse(row(a, 3).findViewById(R.id.quest_detail_remark_et).isFocusable());
    }

    /** Single choice keeps one tick, the vote sends it with the remark, and a changed vote keeps the count raised once. */
    @Test
    public void singleVoteAndChange() throws Exception {
        Activity a = detail("parent", 1);
        // In a single-choice quest the second tap must replace the first, leaving only id 12
        // ticked.
        tap(a, 0);
        tap(a, 1);
        assertEquals(Arrays.asList(12), ticked(a));
        ((EditText) row(a, 4).findViewById(R.id.quest_detail_remark_et)).setText("看海");
        vote(a);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // The count becomes 2 because parent2's vote already exists; the new entry carries userId
        // 2001 for this account along with the typed remark.
        assertEquals("2 {\"userId\":2001,\"questItemIds\":[12],\"remk\":\"看海\"}", lastVote(1));
        assertEquals("已投票：2 人", text(row(a, 0), R.id.quest_detail_vote_count_tv));
        // Voting again replaces this account's entry instead of adding one, so the list and the
        // shown count stay at 2 while the choice becomes 13 and the earlier remark is kept.
        tap(a, 2);
        vote(a);
        assertEquals("2 {\"userId\":2001,\"questItemIds\":[13],\"remk\":\"看海\"}", lastVote(1));
        assertEquals("已投票：2 人", text(row(a, 0), R.id.quest_detail_vote_count_tv));
    }

    /** Multiple choice: nothing ticked is refused with a toast; several ticks are kept and sent together. */
    @Test
    public void multipleVote() throws Exception {
        Activity a = detail("parent", 2);
        // With nothing ticked, the vote button must toast and leave the confirm dialog closed.
        a.findViewById(R.id.header_right_btn).performClick();
        assertEquals("請至少選擇一個項目", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tap(a, 0);
        tap(a, 2);
        assertEquals(Arrays.asList(21, 23), ticked(a));
        vote(a);
        // Quest 2 had no votes before, so this is the first, and an untouched remark is sent as an
        // empty string.
        assertEquals("1 {\"userId\":2001,\"questItemIds\":[21,23],\"remk\":\"\"}", lastVote(2));
        assertEquals("已投票：1 人", text(row(a, 0), R.id.quest_detail_vote_count_tv));
    }

    /** Vote result: voters under each item, the non-voters tab, and the count of distinct voters from the loaded result. */
    @Test
    public void resultShowsVoters() throws Exception {
        signIn("teacher");
        JsonArray votes = record("quests", "questId", 2).getAsJsonArray("votes");
        // Votes are written straight into the server record before the screen opens, so the result
        // is built from them: 2002 picks 21 and 22, 2003 picks 22.
        votes.add(JsonParser.parseString("{\"userId\":2002,\"questItemIds\":[21,22],\"remk\":\"\"}"));
        votes.add(JsonParser.parseString("{\"userId\":2003,\"questItemIds\":[22],\"remk\":\"\"}"));
        Quest q = new Quest();
        q.questId = 2;
        q.startTime = q.endTime = new Date();
        // voteCount 7 differs from the real two voters, so the later assertion shows the shown
        // count comes from the loaded result, not from the Quest extra.
        q.voteCount = 7;
        Intent i = new Intent(mApp, QuestResultActivity.class).putExtra(QuestResultActivity.EXTRA_QUEST, q);
        Activity a = Robolectric.buildActivity(QuestResultActivity.class, i).setup().get();
        ListView noVote = a.findViewById(R.id.quest_result_no_voted_list);
        // The no-vote list's adapter being set is used as the sign that loading has finished.
        waitFor(() -> noVote.getAdapter() != null);
        TextView count = a.findViewById(R.id.quest_result_vote_count_tv);
        // Voter 2002 picked two choices but counts once, giving 2 rather than 3.
        assertEquals("已投票：2 人", count.getText().toString());
        ExpandableListAdapter voted = ((ExpandableListView) a.findViewById(R.id.quest_result_voted_list)).getExpandableListAdapter();
        List<List<Object>> voters = new ArrayList<>();
        for (int g = 0; g < voted.getGroupCount(); g++) {
            voters.add(new ArrayList<>());
            for (int c = 0; c < voted.getChildrenCount(g); c++) voters.get(g).add(voted.getChild(g, c));
        }
        // One inner list per choice group, in order; 2002's name appears under both 21 and 22, and
        // the last two choices have no voters.
        assertEquals("[[陳媽媽], [陳媽媽, 林爸爸], [], []]", voters.toString());
        // The tabs share one count label, so switching to the non-voters tab rewrites it, and
        // switching back restores the voter count.
        a.findViewById(R.id.quest_result_tab_no_vote_rg).performClick();
        assertEquals("未投票：1 人", count.getText().toString());
        assertEquals(1, noVote.getAdapter().getCount());
        assertEquals("小明爸爸", noVote.getAdapter().getItem(0));
        a.findViewById(R.id.quest_result_tab_voted_rb).performClick();
        assertEquals("已投票：2 人", count.getText().toString());
    }
}
