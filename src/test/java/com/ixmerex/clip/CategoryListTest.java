package com.ixmerex.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
    public void startShowsTheTwoVisitPages() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        CategoryList activity = Robolectric.buildActivity(CategoryList.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.li);
        assertEquals(2, pager.getAdapter().getCount());
        String visits = "";
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            visits += ((ClipList) fragment).getArguments().getString("vi");
        }
        assertEquals("01", visits);
        assertNull(ShadowToast.getLatestToast());
    }
}
