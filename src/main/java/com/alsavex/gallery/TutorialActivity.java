/*
 * Shows the tutorial pager on its own screen, with a circle indicator tracking the pages. Unlike
 * the splash screen's copy, it does not start auto-scrolling.
 */
package com.alsavex.gallery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.gallery.widgets.AutoScrollViewPager;
import com.alsavex.gallery.widgets.CircleIndicator;
import com.alsavex.gallery.widgets.TutorialPagerAdapter;

public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        AutoScrollViewPager viewPager = (AutoScrollViewPager) findViewById(R.id.viewpager_default);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator_default);

        // The adapter gets this activity's support fragment manager to manage its pages.
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        // The adapter is set before the indicator is attached to the pager.
        indicator.setViewPager(viewPager);

        viewPager.setCycle(false);
    }
}
