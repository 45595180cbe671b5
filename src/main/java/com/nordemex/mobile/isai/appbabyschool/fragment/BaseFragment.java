/*
 * Gives fragment screens typed access to their host activity and a way to set the title text in
 * the header of their own layout.
 */
package com.nordemex.mobile.isai.appbabyschool.fragment;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.BaseActivity;

/**
 * A screen shown inside MainActivity; its layout includes the common header.
 */
public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void setHeaderTitle(String title) {
        ((TextView) getView().findViewById(R.id.header_title_tv)).setText(title);
    }
}
