/*
 * Launches CategoryList under Robolectric and checks that it builds two pages, flagged "0" and
 * "1". The first grid must hold six clips, newest first, and no error toast may appear.
 */
package com.ixmerex.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

    @Test
    public void startShowsTheFirstPageOfUnviewedClipsNewestFirst() {
        // No other test uses this id, and the server keeps views per id, so every clip counts as
        // unviewed.
        Util.setUserId("start");
        // Picasso.get() in the grid adapter needs this provider to have supplied its context
        // first.
        Robolectric.setupContentProvider(PicassoProvider.class);
        CategoryList activity = Robolectric.buildActivity(CategoryList.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.li);
        assertEquals(2, pager.getAdapter().getCount());
        String visits = "";
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            visits += ((ClipList) fragment).getArguments().getString("vi");
        }
        // The fragments come back in page order, so their flags join to "01".
        assertEquals("01", visits);
        GridView grid = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.li);
        String titles = "";
        for (int i = 0; i < grid.getCount(); i++) {
            titles += ((ClipListItem) grid.getItemAtPosition(i)).getTitle() + ";";
        }
        // Six titles, because the server returns at most six clips per request.
        assertEquals("Morning Run;Cat Jump;Rain Window;Goal Replay;Sea Waves;Dog Surf;", titles);
        assertNull(ShadowToast.getLatestToast());
    }
}
