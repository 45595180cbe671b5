/*
 * Shows the items of a quest as two kinds of rows: an item row with a check mark, a name and an
 * optional picture, and a remark row holding an EditText. The list passed in is kept, not copied,
 * so changes made to its items show on the next redraw, and getData returns that same list. Text
 * typed into the remark field is copied into mRemk as it changes, and getRemk returns it, so the
 * caller gets the edited remark without reading the views.
 */
package com.nordemex.mobile.isai.appbabyschool.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.Tool;
import com.nordemex.mobile.isai.appbabyschool.vo.Quest;

import java.util.List;

/**
 * The vote items of a quest with their check marks; the item marked isRemarkTextField is the
 * remark row, an EditText that is not a clickable list row.
 */
public class QuestDetailListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Quest.QuestItem> mData;
    /**
     * Starts as the remark given to the constructor, then follows every edit made in the remark
     * field.
     */
    private String mRemk;

    public QuestDetailListAdapter(Context context, List<Quest.QuestItem> voteList, String remk) {
        mContext = context;
        mData = voteList;
        mRemk = remk;
    }

    public List<Quest.QuestItem> getData() {
        return mData;
    }

    public String getRemk() {
        return mRemk;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Quest.QuestItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are two row layouts, so the list keeps a separate pool of recycled views for each.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The remark row is type 1 and item rows are type 0. Because the list recycles views only
        // within a type, getView never gets an item layout for the remark row, or the reverse.
        return getItem(position).isRemarkTextField ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The remark row can't be clicked or selected as a list row, so touches on it go to the
        // EditText.
        return !getItem(position).isRemarkTextField;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Quest.QuestItem item = getItem(position);
        if (item.isRemarkTextField) {
            // The text and the watcher are set only when the view is first inflated. A recycled
            // remark view keeps its watcher, which writes to this adapter's mRemk.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_quest_detail_remark, parent, false);
                EditText remarkEt = (EditText) convertView.findViewById(R.id.quest_detail_remark_et);
                remarkEt.setText(mRemk);
                remarkEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mRemk = s.toString();
                    }
                });
            }
            // Runs on every bind, recycled view or not, so the field always follows the item's
            // isRemarkEditable.
            Tool.setEditTextEnable((EditText) convertView.findViewById(R.id.quest_detail_remark_et), item.isRemarkEditable);
            return convertView;
        }

        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_quest_detail, parent, false);
        ImageView checkIv = (ImageView) convertView.findViewById(R.id.quest_detail_item_check_iv);
        TextView nameTv = (TextView) convertView.findViewById(R.id.quest_detail_item_name_tv);
        ImageView picIv = (ImageView) convertView.findViewById(R.id.quest_detail_item_pic_iv);

        checkIv.setImageResource(item.checked ? R.drawable.btn_check_common_c : R.drawable.btn_check_common_n);
        nameTv.setText(item.questItemName);
        // With no picture, Glide.clear stops any load still pending on a recycled view, so an
        // earlier row's image can't arrive later. The view is then hidden.
        if (TextUtils.isEmpty(item.picFilePathName)) {
            Glide.clear(picIv);
            picIv.setVisibility(View.GONE);
        } else {
            picIv.setVisibility(View.VISIBLE);
            // ApiHelper.getImgUrl turns a stored relative path into a full URL before Glide loads
            // it.
            Glide.with(mContext).load(ApiHelper.getImgUrl(item.picFilePathName)).into(picIv);
        }
        return convertView;
    }
}
