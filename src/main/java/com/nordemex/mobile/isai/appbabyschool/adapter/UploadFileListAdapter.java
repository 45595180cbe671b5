/*
 * Fills a grid with thumbnails of picked or uploaded files, one cell per item. Taps on a cell or
 * on its delete button go to the Callback together with the item and its position. Each item's
 * thumbnail comes from its captured video frame if there is one, otherwise its local path,
 * otherwise its server key turned into a URL. All delete buttons show or hide together through
 * showDeleteBtn, which redraws the grid.
 */
package com.nordemex.mobile.isai.appbabyschool.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;

import java.util.ArrayList;

/**
 * Thumbnails of the files to upload (or already uploaded), each with an optional delete button.
 * setData keeps the caller's list, which the caller changes in place.
 */
public class UploadFileListAdapter extends BaseAdapter {

    public interface Callback {
        void onPreviewImgClick(PickPicListAdapter.Item item, int position);

        void onDeleteBtnClick(PickPicListAdapter.Item item, int position);
    }

    private Context mContext;
    private Callback mCallback;
    /**
     * Null until setData is called; getCount reports zero while it is null, so the grid stays
     * empty.
     */
    private ArrayList<PickPicListAdapter.Item> mData;
    private boolean mShowDeleteBtn;

    public UploadFileListAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void showDeleteBtn(boolean show) {
        mShowDeleteBtn = show;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<PickPicListAdapter.Item> list) {
        // The list isn't copied, so after the caller adds or removes items, the grid follows only
        // once notifyDataSetChanged or setData is called again.
        mData = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public PickPicListAdapter.Item getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_upload_file, parent, false);
        ImageView thumbIv = (ImageView) convertView.findViewById(R.id.upload_file_item_iv);
        Button deleteBtn = (Button) convertView.findViewById(R.id.upload_file_item_delete_btn);
        final PickPicListAdapter.Item item = getItem(position);

        // The frame bitmap is set directly. Glide.clear first stops any load still pending on this
        // recycled view, which would otherwise overwrite the frame when it finished.
        if (item.videoFrame != null) {
            Glide.clear(thumbIv);
            thumbIv.setImageBitmap(item.videoFrame);
        } else if (!TextUtils.isEmpty(item.imgPath)) {
            // A plain path or a file:/content: uri string; Glide loads both.
            Glide.with(mContext).load(item.imgPath).into(thumbIv);
        } else {
            // With neither a frame nor a path, the item is shown from its server key, turned into
            // a file URL.
            Glide.with(mContext).load(ApiHelper.getImgUrl(item.serverPic)).into(thumbIv);
        }

        // The listeners are set again on every bind, because a recycled cell still holds the ones
        // made for its earlier item and position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onPreviewImgClick(item, position);
            }
        });
        // Visibility is set on every bind from the shared flag, so a recycled cell matches the
        // current mode.
        deleteBtn.setVisibility(mShowDeleteBtn ? View.VISIBLE : View.GONE);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onDeleteBtnClick(item, position);
            }
        });
        return convertView;
    }
}
