/*
 * Binds clip items into grid cells. Each cell gets the item's title and a thumbnail loaded by
 * Picasso, and a tap starts ClipViewList with the grid's viewed flag and the clip's publish date.
 */
package com.ixmerex.clip;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/* Clip List Adapter */
class ClipListAdapter extends ArrayAdapter<ClipListItem> {

    /**
     * Sent on as the "vi" extra; the tests open the viewer with "0" or "1" here.
     */
    private String visit;

    /* Constructor */
    public ClipListAdapter(Context context, ArrayList<ClipListItem> arrayList, String visit) {
        super(context, 0, arrayList);
        this.visit = visit;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells are recycled, so a view is inflated only when none is passed in, and every field
        // below is rebound on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        }
        final ClipListItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.ti)).setText(item.getTitle());
        // The image path from the item is joined to the host, and a query part from Util.getRandom
        // is appended.
        Picasso.get().load("https://www.clipfeed.example" + item.getImage() + "?" + Util.getRandom()).into((ImageView) convertView.findViewById(R.id.im));

        /* Open Clip */
        convertView.setOnClickListener(new View.OnClickListener() {
            // A new listener is set on every bind, so a recycled cell opens the item it now shows,
            // not the one it showed before.
            @Override
            public void onClick(View view) {
                // The viewer's first batch starts at this item, because its publish date is the
                // cursor that was in effect before it.
                Intent intent = new Intent(getContext(), ClipViewList.class);
                intent.putExtra("vi", visit);
                intent.putExtra("pd", item.getPublishDate());
                getContext().startActivity(intent);
            }
        });
        return convertView;
    }
}
