/*
 * Runs a first-run guide as a ViewPager of four pages, with a row of four dots kept in step with
 * the page on show. onCreate inflates each page and finds each dot into two arrays that share the
 * page index. It then gives the pager an adapter that adds and removes those same views, so each
 * page is built once and reused. A page-change listener calls showDot to light the matching dot,
 * and the start button on the last page leaves for GroupListActivity. The activity passes itself
 * to BaseActivity.addActivityToList on create and to BaseActivity.removeActivity on destroy.
 */
package com.taobao.fario.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taobao.fario.R;
import com.taobao.fario.activity.BaseActivity;
import com.taobao.fario.activity.group.GroupListActivity;

/**
 * First-run guide: four pages with a dot each; the start button on the last page opens the main
 * list.
 */
public class NavigationActivity extends Activity {

    /**
     * Both arrays are indexed by page position and must stay the same length as layouts and dotIds
     * below, since getCount and showDot read their lengths.
     */
    private final View[] pages = new View[4];
    private final ImageView[] dots = new ImageView[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.addActivityToList(this);
        setContentView(R.layout.navigation_layout);

        int[] layouts = { R.layout.navigation_view1, R.layout.navigation_view2, R.layout.navigation_view3,
                R.layout.navigation_view4 };
        int[] dotIds = { R.id.page0, R.id.page1, R.id.page2, R.id.page3 };
        // The bound 4 matches both arrays, so adding a page means growing the arrays, layouts and
        // dotIds together.
        for (int i = 0; i < 4; i++) {
            // Inflated with a null parent; the pager's container becomes the parent when
            // instantiateItem adds the view.
            pages[i] = getLayoutInflater().inflate(layouts[i], null);
            dots[i] = (ImageView) findViewById(dotIds[i]);
        }
        // The first dot is lit here because the listener is set later and only reacts to page
        // changes, not to the page shown at start.
        showDot(0);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same View instance is added again when a page comes back, so destroyItem
                // must have removed it first; addView rejects a child that still has a parent.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDot(position);
            }
        });

        // Only the fourth page's layout is searched for start_btn, so the button must live in
        // navigation_view4.
        pages[3].findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NavigationActivity.this, GroupListActivity.class));
                // Finishing drops the guide from the back stack, so Back from the list does not
                // return to it.
                finish();
            }
        });
    }

    private void showDot(int position) {
        for (int i = 0; i < dots.length; i++) {
            // Example: position 2 gives dots[2] page_focused and dots 0, 1 and 3 page_unfocused.
            dots[i].setImageResource(i == position ? R.drawable.page_focused : R.drawable.page_unfocused);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseActivity.removeActivity(this);
    }
}
