/*
 * Hosts one fragment, whose class name arrives in EXTRA_NAME_SHOW_CONTENT, in the main_content
 * container. Without that extra the container stays empty.
 */
package com.nordemex.mobile.isai.appbabyschool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.nordemex.mobile.isai.appbabyschool.R;

/**
 * The launcher: shows, in one container, the fragment whose class name comes in
 * EXTRA_NAME_SHOW_CONTENT.
 */
public class MainActivity extends BaseActivity {
    public static final String EXTRA_NAME_SHOW_CONTENT = "EXTRA_NAME_SHOW_CONTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation; after recreation the FragmentManager restores the fragment
        // itself.
        if (savedInstanceState == null) showContent(getIntent());
    }

    private void showContent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_NAME_SHOW_CONTENT);
        if (TextUtils.isEmpty(name)) return;
        // The default fragment factory builds the class by name through its no-argument
        // constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
        // commitNow applies the replace at once rather than on a later pass.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitNow();
    }
}
