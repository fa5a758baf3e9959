// Stand-in for the ad service's SDK (the real one is not rebuilt here): a banner that shows a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    /**
     * Only shows the text "Ad"; the SDK's AdView requests and renders an ad.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
