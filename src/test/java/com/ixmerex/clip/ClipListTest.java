/*
 * Checks the clip grids. Scrolling to the bottom appends the next server page until none is left.
 * Tapping a cell starts ClipViewList with the page's viewed flag and the clip's publish date as
 * the cursor.
 */
package com.ixmerex.clip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipListTest {

    private CategoryList activity;

    /**
     * Keeps the launched activity in a field, so a test can later read the intents it started.
     */
    private GridView openGrid(int page) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = Robolectric.buildActivity(CategoryList.class).setup().get();
        return activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.li);
    }

    private static void scrollToBottom(GridView grid) {
        grid.smoothScrollToPosition(grid.getCount() - 1);
        // About 200 frames of 16 ms give roughly 3.2 s of main-looper time, enough for the smooth
        // scroll to finish and reach the last row.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void scrollingToTheBottomAppendsTheNextPageUntilNoneIsLeft() {
        Util.setUserId("paging");
        GridView grid = openGrid(0);
        // The first request returns a full page of six.
        assertEquals(6, grid.getCount());

        scrollToBottom(grid);
        // The second request returns only the three clips that are left, so the grid grows from 6
        // to 9.
        assertEquals(9, grid.getCount());
        assertEquals("Last Light", ((ClipListItem) grid.getItemAtPosition(8)).getTitle());

        scrollToBottom(grid);
        // The server answers "0" once nothing is left, and the grid stays at nine.
        assertEquals(9, grid.getCount());
    }

    @Test
    public void tappingAClipOpensTheViewerAtIt() throws Exception {
        Util.setUserId("tap");
        // Each on=2 request records one view for this id, so the viewed page lists exactly these
        // three clips.
        for (String postCode : new String[]{"c2", "c5", "c7"}) {
            JSONArray parameters = new JSONArray();
            parameters.put(parameters.length(), Network.addParameter("on", "2"));
            parameters.put(parameters.length(), Network.addParameter("uid", "tap"));
            parameters.put(parameters.length(), Network.addParameter("pc", postCode));
            Network.get(RuntimeEnvironment.getApplication(), "https://www.clipfeed.example/android/clip/ajax.jsp", parameters);
        }
        GridView grid = openGrid(1);
        assertEquals(3, grid.getCount());

        // Taps the second cell of the viewed page, newest first; its publish date must arrive as
        // the "pd" extra.
        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipViewList.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("vi"));
        assertEquals("2026-12-09 12:00:00", intent.getStringExtra("pd"));
    }
}
