/*
 * Launch screen: puts a toolbar over a two-page pager of clip grids, and shows a long error toast
 * if any step of that wiring throws.
 */
package com.ixmerex.clip;

import android.os.Bundle;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

/* Category List */
public class CategoryList extends BaseActivity {

    /* Create */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list);

        try {
            setSupportActionBar(findViewById(R.id.tb));
            ViewPager viewPager = findViewById(R.id.li);
            // The count 2 sets the pager's page count, which CategoryListTest checks.
            viewPager.setAdapter(new CategoryListAdapter(getSupportFragmentManager(), 2));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }
}
