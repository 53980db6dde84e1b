package com.alsavex.gallery.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // The position becomes the fragment's page index. The adapter calls this only when it
        // holds no fragment for that position.
        return TutorialFragment.newInstance(position);
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        // Recomputed on every call, so it tracks the current playerOnly flag and binder contents.
        return TutorialFragment.getPageCount();
    }
}
