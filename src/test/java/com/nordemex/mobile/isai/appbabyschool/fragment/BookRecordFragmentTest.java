/*
 * Opens MainActivity showing BookRecordFragment for an account, then reads the not-returned count
 * in the title and the loan list. The list adapter is a HeaderViewListAdapter: rows() counts only
 * the wrapped records, while adapter positions include one header, so getItem(1) is the first
 * record. The last adapter position is a footer whose visibility signals whether another page can
 * be loaded.
 */
package com.nordemex.mobile.isai.appbabyschool.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.AppTestBase;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.MainActivity;
import com.nordemex.mobile.isai.appbabyschool.vo.BookRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BookRecordFragmentTest extends AppTestBase {
    private Activity mActivity;
    private ListView mList;

    private void start(String account) {
        signIn(account);
        mActivity = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAME_SHOW_CONTENT, BookRecordFragment.class.getName())).setup().get();
        mList = mActivity.findViewById(R.id.book_record_list);
    }

    private HeaderViewListAdapter adapter() {
        return (HeaderViewListAdapter) mList.getAdapter();
    }

    private int rows() {
        return adapter().getWrappedAdapter().getCount();
    }

    private View footer() {
        // The footer is the last adapter position; its first child is the view whose visibility is
        // asserted and that is clicked to load the next page.
        return ((ViewGroup) adapter().getView(adapter().getCount() - 1, null, mList)).getChildAt(0);
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.book_record_list_title)).getText().toString();
    }

    /** The not-returned count in the title, the history in pages of 10 until a short page, a pull restarts it. */
    @Test
    public void notReturnedCountAndHistoryPages() throws Exception {
        start("parent");
        waitFor(() -> title().equals("未歸還書籍：2"));
        mActivity.findViewById(R.id.book_record_rb2).performClick();
        // The history tab's first page is a full 10 records, so the footer stays visible.
        waitFor(() -> rows() == 10);
        assertEquals("好餓的毛毛蟲", ((BookRecord) adapter().getItem(1)).bookName);
        assertEquals(View.VISIBLE, footer().getVisibility());

        footer().performClick();
        // The next page brings 3 records, fewer than 10, so the footer hides; getItem(13) is the
        // 13th record because of the header offset.
        waitFor(() -> rows() == 13);
        assertEquals("小紅帽", ((BookRecord) adapter().getItem(13)).bookName);
        assertEquals(View.GONE, footer().getVisibility());

        // Sends one drag gesture sharing a single down time, from y 10 to 600 at x 50, to trigger
        // pull-to-refresh. The refresh restarts from the first page, so rows drop back to 10 and
        // the footer returns.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            mList.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
        waitFor(() -> rows() == 10);
        assertEquals(View.VISIBLE, footer().getVisibility());
    }

    /** A user without loans is told so on both tabs. */
    @Test
    public void emptyListsToast() throws Exception {
        // This account has no loans, so each tab's load ends in its own empty-list toast.
        start("teacher");
        String none = mApp.getString(R.string.book_no_not_return_found);
        waitFor(() -> ShadowToast.showedToast(none));
        assertEquals("未歸還書籍：0", title());
        mActivity.findViewById(R.id.book_record_rb2).performClick();
        String noRecord = mApp.getString(R.string.book_no_borrow_record);
        waitFor(() -> ShadowToast.showedToast(noRecord));
    }
}
