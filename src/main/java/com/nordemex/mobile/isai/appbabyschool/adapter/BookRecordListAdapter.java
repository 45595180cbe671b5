/*
 * Binds loan records to list rows, each with the book name, the borrow date, and either the due
 * date or the return date. The constructor flag picks which of those two dates every row shows.
 * Callers replace all rows with setData or append a further page with addData, and both redraw the
 * list. Dates print as year/month/day, and a missing date prints as an empty string inside the
 * label's format text.
 */
package com.nordemex.mobile.isai.appbabyschool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.vo.BookRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Book loans: the due date on the not-returned list, the return date in the history.
 */
public class BookRecordListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Set once for the adapter's life: true puts the due date in the third text, false puts the
     * return date there.
     */
    private boolean mNotReturned;
    /**
     * Starts empty, so getCount is zero and addData works before any setData.
     */
    private List<BookRecord> mData = new ArrayList<>();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    public BookRecordListAdapter(Context context, boolean notReturned) {
        mContext = context;
        mNotReturned = notReturned;
    }

    public void setData(List<BookRecord> list) {
        // Copies the caller's list, so later changes to it don't reach the adapter, and addData
        // appends to the adapter's own list rather than the caller's.
        mData = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public void addData(List<BookRecord> list) {
        mData.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public BookRecord getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout, and every text is set again below, so nothing
        // from its earlier record stays.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_book_record, parent, false);
        BookRecord record = getItem(position);
        ((TextView) convertView.findViewById(R.id.book_record_item_name_tv)).setText(record.bookName);
        ((TextView) convertView.findViewById(R.id.book_record_item_borrow_date_tv)).setText(
                mContext.getString(R.string.book_record_borrow_date_format, format(record.borrowDate)));
        ((TextView) convertView.findViewById(R.id.book_record_item_date_tv)).setText(mNotReturned
                ? mContext.getString(R.string.book_record_due_date_format, format(record.dueDate))
                : mContext.getString(R.string.book_record_return_date_format, format(record.returnDate)));
        return convertView;
    }

    private String format(Date date) {
        // A null date gives an empty string, so the label keeps its format text with a blank where
        // the date goes.
        return date == null ? "" : sdf.format(date);
    }
}
