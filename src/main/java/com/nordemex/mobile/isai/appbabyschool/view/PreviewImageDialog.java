/*
 * The dialog keeps its own list and a selected index. setItems and setImageFile replace the list,
 * then redraw through setSelectedIndex, which clamps the index and shows the local file or else
 * the server picture. The remove button takes the current item out of the list, reports its index
 * to the callback and closes the dialog once the list is empty.
 */
package com.nordemex.mobile.isai.appbabyschool.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.adapter.PickPicListAdapter;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;

import java.util.ArrayList;

/**
 * Shows pictures one at a time with previous/next buttons. With a callback it also has a remove
 * button, which reports the index and drops the picture from the dialog.
 */
public class PreviewImageDialog extends Dialog {

    public interface Callback {
        void removeItem(int index);
    }

    private Context mContext;
    private Callback mCallback;
    private ArrayList<PickPicListAdapter.Item> mItems = new ArrayList<>();
    /**
     * Before any items are set this may hold an unclamped value; setSelectedIndex clamps it when
     * items exist.
     */
    private int mSelectedIndex;

    private ImageView mImageIv;
    private TextView mIndexTv;
    private Button mPrevBtn, mNextBtn;

    public PreviewImageDialog(Context context, Callback callback) {
        super(context, R.style.PreviewImageDialog);
        mContext = context;
        mCallback = callback;
        setContentView(R.layout.dialog_preview_image);

        mImageIv = (ImageView) findViewById(R.id.preview_image_iv);
        mIndexTv = (TextView) findViewById(R.id.preview_image_index_tv);
        mPrevBtn = (Button) findViewById(R.id.preview_image_prev_btn);
        mNextBtn = (Button) findViewById(R.id.preview_image_next_btn);
        Button removeBtn = (Button) findViewById(R.id.preview_image_remove_btn);

        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(mSelectedIndex - 1);
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(mSelectedIndex + 1);
            }
        });
        // Without a callback the remove button is hidden, so mCallback is used only when it is
        // non-null.
        removeBtn.setVisibility(callback == null ? View.GONE : View.VISIBLE);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItems.isEmpty()) return;
                // The index is captured before removal, so the callback gets the position the item
                // had in the list the user saw.
                int index = mSelectedIndex;
                mItems.remove(index);
                mCallback.removeItem(index);
                // Re-selecting the same index shows the next item, or the new last one after
                // clamping: with 3 items, removing index 2 leaves 2 items and selects index 1.
                if (mItems.isEmpty()) dismiss();
                else setSelectedIndex(index);
            }
        });
    }

    /**
     * The dialog keeps its own copy, so the caller may remove from its list in removeItem.
     */
    public void setItems(ArrayList<PickPicListAdapter.Item> items) {
        mItems = new ArrayList<>(items);
        // Reapplies the kept index, so setSelectedIndex may be called before or after setItems.
        setSelectedIndex(mSelectedIndex);
    }

    public void setImageFile(PickPicListAdapter.Item item) {
        mItems = new ArrayList<>();
        mItems.add(item);
        setSelectedIndex(0);
    }

    public void setSelectedIndex(int index) {
        // Called before setItems too: the index is kept and applied once there are items.
        mSelectedIndex = index;
        if (mItems.isEmpty()) return;
        // Clamping example: -1 becomes 0, and 5 with 3 items becomes 2.
        mSelectedIndex = Math.max(0, Math.min(index, mItems.size() - 1));

        PickPicListAdapter.Item item = mItems.get(mSelectedIndex);
        // A local path wins over the server key, so pictures not yet uploaded still show.
        Glide.with(mContext).load(TextUtils.isEmpty(item.imgPath) ? ApiHelper.getImgUrl(item.serverPic) : item.imgPath).into(mImageIv);
        mIndexTv.setText(getContext().getString(R.string.image_gallery_index_format, mSelectedIndex + 1, mItems.size()));
        mPrevBtn.setEnabled(mSelectedIndex > 0);
        mNextBtn.setEnabled(mSelectedIndex < mItems.size() - 1);
    }
}
