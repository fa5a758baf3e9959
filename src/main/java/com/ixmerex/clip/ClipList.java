/*
 * Fragment that shows clips in a grid and loads more as the user reaches the end. getArrayList
 * sends the "vi" argument and a "pd" cursor to the server, parses the JSON reply into items, and
 * moves the cursor to the last item's "pd", so each call returns the batch after the previous one.
 * The first batch fills the adapter at creation. The scroll listener records positions in onScroll
 * and, once scrolling goes idle with the last cell visible, appends the next batch.
 */
package com.ixmerex.clip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/* Clip List */
public class ClipList extends Fragment {

    /**
     * Guards the append step so an idle event cannot start another fetch while one is in progress.
     */
    private boolean loading;
    private String visit;
    private String publishDate;
    private ClipListAdapter adapter;

    /* Create View */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);

        visit = getArguments().getString("vi");
        loading = false;
        // The cursor starts at "0" for the first request; getArrayList replaces it after each
        // nonempty reply.
        publishDate = "0";

        try {
            adapter = new ClipListAdapter(getContext(), getArrayList(), visit);
            GridView li = view.findViewById(R.id.li);
            li.setAdapter(adapter);

            /* Grid View Scroll */
            li.setOnScrollListener(new GridView.OnScrollListener() {

                private int scrollState;
                private int firstVisibleItem;
                private int visibleItemCount;
                private int totalItemCount;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    this.scrollState = scrollState;
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    this.firstVisibleItem = firstVisibleItem;
                    this.visibleItemCount = visibleItemCount;
                    this.totalItemCount = totalItemCount;
                }

                /* Is Scroll Completed */
                private void isScrollCompleted() {
                    // The last cell is on screen when the cells from the first visible one to the
                    // end all fit: total 20, first 14, visible 6 gives 20 - 14 == 6. An empty grid
                    // (total 0) is skipped.
                    if (totalItemCount - firstVisibleItem == visibleItemCount && totalItemCount != 0) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            if (!loading) {
                                loading = true;
                                ArrayList<ClipListItem> arrayList = getArrayList();
                                // An empty batch, from reply "0" or any failure, leaves the grid
                                // unchanged, so a later idle scroll tries again with the same
                                // cursor.
                                if (arrayList.size() > 0) {
                                    adapter.addAll(arrayList);
                                    adapter.notifyDataSetChanged();
                                }
                                loading = false;
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
        return view;
    }

    /* Get Array List */
    private ArrayList<ClipListItem> getArrayList() {
        ArrayList<ClipListItem> arrayList = new ArrayList<ClipListItem>();
        try {
            JSONArray parameters = new JSONArray();
            parameters.put(parameters.length(), Network.addParameter("on", "1"));
            parameters.put(parameters.length(), Network.addParameter("uid", Util.getUserId(getContext())));
            parameters.put(parameters.length(), Network.addParameter("pd", publishDate));
            parameters.put(parameters.length(), Network.addParameter("vi", visit));
            String response = Network.get(getContext(), "https://www.clipfeed.example/android/clip/ajax.jsp", parameters).trim();
            // A reply of "0" means no items; the list is returned empty and the cursor is kept.
            if (!response.equals("0")) {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Each item gets the previous element's "pd", and the first gets the cursor
                    // from before this call. With cursor "0" and replies with pd A, B, C, the
                    // items get "0", A and B, and the cursor becomes C.
                    arrayList.add(new ClipListItem(object.getString("ti"), object.getString("im"), (i == 0) ? publishDate : array.getJSONObject(i - 1).getString("pd")));
                    if (i == array.length() - 1) {
                        publishDate = object.getString("pd");
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure empties the list, so a partly parsed reply yields no items rather than
            // some.
            arrayList.clear();
        }
        return arrayList;
    }
}
