/*
 * Feeds the clip pager: each position creates a new ClipView whose arguments copy that item's post
 * code, title, image and clip, plus the position itself. The page count follows the list's size.
 */
package com.ixmerex.clip;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/* Clip View List Adapter */
class ClipViewListAdapter extends FragmentStatePagerAdapter {

    private ArrayList<ClipViewListItem> arrayList;

    /* Constructor */
    public ClipViewListAdapter(FragmentManager fm, ArrayList<ClipViewListItem> arrayList) {
        super(fm);
        this.arrayList = arrayList;
    }

    @Override
    public Fragment getItem(int position) {
        ClipView clipView = new ClipView();
        Bundle bundle = new Bundle();
        // ClipView starts playback immediately only when "po" is 0; other pages wait until they
        // become visible.
        bundle.putInt("po", position);
        bundle.putString("pc", arrayList.get(position).getPostCode());
        bundle.putString("ti", arrayList.get(position).getTitle());
        bundle.putString("im", arrayList.get(position).getImage());
        bundle.putString("cl", arrayList.get(position).getClip());
        clipView.setArguments(bundle);
        return clipView;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }
}
