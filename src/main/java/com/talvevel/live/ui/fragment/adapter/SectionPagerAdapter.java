/*
 * Fixed pager adapter: position 0 gives the login page, 1 the user info page, and any other
 * position the stream page.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talvevel.live.ui.fragment.LoginFragment;
import com.talvevel.live.ui.fragment.StreamFragment;
import com.talvevel.live.ui.fragment.UserInfoFragment;

/**
 * The three pages: login, user info and stream setup.
 */
public class SectionPagerAdapter extends FragmentPagerAdapter {

    public SectionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment tagged for the
        // position, so each page is built once and then reused.
        switch (position) {
            case 0:
                return new LoginFragment();
            case 1:
                return new UserInfoFragment();
            default:
                return new StreamFragment();
        }
    }

    @Override
    public int getCount() {
        // Keeps the pager within positions 0 to 2, so the default branch only ever serves 2.
        return 3;
    }
}
