/*
 * Supplies a fixed number of pager pages, each a new ClipList fragment whose "vi" argument is "0"
 * on the first page and "1" on every other page.
 */
package com.ixmerex.clip;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/* Category List Adapter */
class CategoryListAdapter extends FragmentStatePagerAdapter {

    private int count;

    /* Constructor */
    public CategoryListAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        ClipList list = new ClipList();
        Bundle bundle = new Bundle();
        // With count 3, positions 0, 1 and 2 receive "0", "1" and "1".
        bundle.putString("vi", (position == 0) ? "0" : "1");
        list.setArguments(bundle);
        return list;
    }

    @Override
    public int getCount() {
        return count;
    }
}
