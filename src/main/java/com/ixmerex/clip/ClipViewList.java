/*
 * Activity that pages through clips one per screen in a ViewPager, starting from the "vi" and "pd"
 * values passed in its intent. getArrayList fetches a batch from the server and moves the "pd"
 * cursor to the batch's last item. When the user selects the last page, the next batch replaces
 * the adapter; if none comes back, the CategoryList activity is started. Each page selection also
 * counts toward an interstitial ad checked every tenth selection, and a banner ad is loaded once
 * at startup.
 */
package com.ixmerex.clip;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/* Clip View List */
public class ClipViewList extends BaseActivity {

    /**
     * Guards the last-page fetch so it is not started again while one is running.
     */
    private boolean loading;
    private String visit;
    private String publishDate;
    private ClipViewListAdapter adapter;
    private ViewPager viewPager;
    private InterstitialAd interstitialAd;
    /**
     * Counts page selections since the last interstitial check; reset to 0 when it reaches 10.
     */
    private int countAd = 0;

    /* Create */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_list);

        visit = getIntent().getExtras().getString("vi");
        // Cursor for the next fetch; it starts at the value the caller passed and is replaced
        // after each nonempty reply.
        publishDate = getIntent().getExtras().getString("pd");
        loading = false;

        try {
            setSupportActionBar(findViewById(R.id.tb));
            adapter = new ClipViewListAdapter(getSupportFragmentManager(), getArrayList());
            viewPager = findViewById(R.id.li);
            viewPager.setAdapter(adapter);

            /* ViewPager */
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    countAd++;
                    // Nine selections bring countAd to 9; the tenth sets it to 10, resets it to 0
                    // and shows the ad if one is loaded. When an ad is shown the method returns
                    // early, so the last-page check below is skipped for that selection. Otherwise
                    // a new ad is requested and handling continues.
                    if (countAd >= 10) {
                        countAd = 0;
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            return;
                        } else {
                            requestNewInterstitial();
                        }
                    }
                    // Reaching the last page fetches the next batch: with 10 items, selecting
                    // position 9 triggers it.
                    if (position == (adapter.getCount() - 1) && !loading) {
                        loading = true;
                        ArrayList<ClipViewListItem> arrayList = getArrayList();
                        // An empty batch, from reply "0" or any failure, opens the category list
                        // instead of paging further.
                        if (arrayList.size() == 0) {
                            Intent intent = new Intent(getApplicationContext(), CategoryList.class);
                            startActivity(intent);
                        } else {
                            // The new batch replaces the old one rather than extending it. Setting
                            // a fresh adapter returns the pager to position 0, where ClipView
                            // starts its clip at once.
                            adapter = new ClipViewListAdapter(getSupportFragmentManager(), arrayList);
                            viewPager.setAdapter(adapter);
                        }
                        loading = false;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Ignore
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Ignore
                }
            });

            /* Next Button */
            findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ViewPager clamps the target to the valid range, so next on the last page and
                    // back on the first leave the page unchanged.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            });

            /* Back Button */
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
            });

            // The banner loads once here; the interstitial is set up with its unit id and a close
            // listener, and then its first ad is requested.
            MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_app_id));
            AdView adView = findViewById(R.id.ad_banner);
            adView.loadAd(new AdRequest.Builder().build());
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Interstitial is closed, so prepare a new one.
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /* Create Options Menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the options menu be displayed; no items are added here.
        return true;
    }

    /* Options Item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /* Request New Interstitial */
    private void requestNewInterstitial() {
        // Called at startup, after an ad is closed, and on a tenth selection that finds no ad
        // loaded.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.ad_app_id)).build();
        interstitialAd.loadAd(adRequest);
    }

    /* Get Array List */
    private ArrayList<ClipViewListItem> getArrayList() {
        ArrayList<ClipViewListItem> arrayList = new ArrayList<>();
        try {
            JSONArray parameters = new JSONArray();
            parameters.put(parameters.length(), Network.addParameter("on", "1"));
            parameters.put(parameters.length(), Network.addParameter("uid", Util.getUserId(getApplicationContext())));
            parameters.put(parameters.length(), Network.addParameter("pd", publishDate));
            parameters.put(parameters.length(), Network.addParameter("vi", visit));
            String response = Network.get(getApplicationContext(), "https://www.clipfeed.example/android/clip/ajax.jsp", parameters).trim();
            // "0" means no more items; the list stays empty and the cursor is kept.
            if (!response.equals("0")) {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Unlike the grid list, items carry no publish date; only the last element's
                    // "pd" is kept, as the cursor.
                    arrayList.add(new ClipViewListItem(object.getString("pc"), object.getString("ti"), object.getString("im"), object.getString("cl")));
                    if (i == array.length() - 1) {
                        publishDate = object.getString("pd");
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure empties the list, which the caller treats like the end of the feed.
            arrayList.clear();
        }
        return arrayList;
    }
}
