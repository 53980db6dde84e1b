/*
 * Shows the video gallery's tabs in one of two ways, behind the shared TabSwitcher contract.
 * FragmentTabSwitcher swaps one VideoListFragment at a time into a container, so the back stack
 * records each tab that was left. ViewPagerTabSwitcher builds an ordered list of tab types, and
 * both its pager adapter and its listeners index into that list. On a page change it pauses and
 * hides the page being left, then shows and resumes the new one. Both switchers find the current
 * page through the FragmentManager or the adapter's cache, so they keep no fragment list of their
 * own.
 */
package com.alsavex.gallery;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.experiments.HomeTabLayer;
import com.alsavex.gallery.folders.FolderListFragment;

import java.util.ArrayList;

public class VideoListTabs {

    /**
     * Callers switch tabs by type and ask for the visible list fragment, without knowing whether
     * fragments are replaced in a container or paged.
     */
    interface TabSwitcher {
        void switchTo(VideoListActivity.TabItemType tabItem);
        VideoListFragment getCurrentFragment();
    }

    /***
     * Helps to switch videoListFragments in tabs flow
     */
  public static  class FragmentTabSwitcher implements TabSwitcher {
        private FragmentManager fragmentManager;
        private int containerId;
        private static final String tag = FragmentTabSwitcher.class.getSimpleName();

        public FragmentTabSwitcher(FragmentManager fragmentManager, int containerId) {
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }


        @Override
       public  void switchTo(VideoListActivity.TabItemType tabItem) {
            Logger.logDebug(tag, "switchTo" + tabItem);

            // The current fragment is read before the transaction, because after replace() the
            // container would already hold the new one.
            VideoListFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                Logger.logDebug(tag, "Current fragment non null "  + currentFragment.getTabItemType());

                // This loop only logs the back stack entries by the breadcrumb titles set below,
                // and it changes nothing.
                int num = fragmentManager.getBackStackEntryCount();
                Logger.logDebug(tag, "from fragment manager num fragments " + num);
                for (int i = 0; i < num; i++) {
                    CharSequence breadCrumb = fragmentManager.getBackStackEntryAt(i).getBreadCrumbShortTitle();
                    Logger.logDebug(tag, "  idx "+ i + " type " + breadCrumb);
                }
            }




            // Switching to the tab that is already shown does nothing, so repeated taps don't
            // stack up copies of the same fragment.
            if (currentFragment == null || tabItem != currentFragment.getTabItemType()) {
                VideoListFragment newFragment = VideoListFragment.newInstance(tabItem, false);
                // The fragment is marked visible before the commit, because in this flow it is the
                // only one in the container.
                newFragment.setVisible(true);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(containerId, newFragment);

                // Dont add the fragment to backstack if only one fragment is displayed - for ex. on open when previous fragment was null
                if (currentFragment != null) {
                    // The breadcrumb stores the type of the tab being left, which is what the
                    // logging loop above prints for each entry.
                    transaction.setBreadCrumbShortTitle(currentFragment.getTabItemType().toString());
                    transaction.addToBackStack(null);
                }
                transaction.commit();
            }
        }

        @Override
       public  VideoListFragment getCurrentFragment() {
            // The container is assumed to hold a VideoListFragment, and the result is null before
            // the first switchTo has committed.
            return (VideoListFragment)fragmentManager.findFragmentById(containerId);
        }

    }


   public static  class ViewPagerTabSwitcher implements TabSwitcher {
        private static final String tag = ViewPagerTabSwitcher.class.getSimpleName();

        public ViewPager viewPager;
        /**
         * Holds the page selected last, so onPageSelected can still reach the page being left
         * before it stores the new position.
         */
        private int currentPosition;
        /**
         * The index in this list is the pager position. For example, with the folder flag on and
         * not player-only, the order is FOLDER 0, RECOMMENDED 1, CAMERA 2, ALL 3, SHARED 4,
         * FAVOURITE 5.
         */
        private ArrayList<VideoListActivity.TabItemType> tabTypes;

        private FragmentManager fragmentManager;

        private TabPagerAdapter pagerAdapter;


        public ViewPagerTabSwitcher(FragmentManager fragmentManager, ViewPager viewPager, TabLayout tabLayout) {
            this.fragmentManager = fragmentManager;
            this.viewPager = viewPager;

            tabTypes = new ArrayList<>();

            // The FOLDER tab is present only when this flag is set, and when it is, it takes
            // position 0 and shifts every other tab by one.
            final boolean addFolder = HomeTabLayer.getFlags().add_folder_tab;
            if (addFolder) tabTypes.add(VideoListActivity.TabItemType.FOLDER);
            tabTypes.add(VideoListActivity.TabItemType.RECOMMENDED);
            tabTypes.add(VideoListActivity.TabItemType.CAMERA);
            tabTypes.add(VideoListActivity.TabItemType.ALL);

            boolean isPlayerOnly =  CommonApplicationDelegate.getInstance().playerOnly;

            // Player-only mode drops the SHARED tab, so FAVOURITE moves up one position.
            if (!isPlayerOnly) tabTypes.add(VideoListActivity.TabItemType.SHARED);

            tabTypes.add(VideoListActivity.TabItemType.FAVOURITE);



            // The list must be complete before the adapter is set, because getCount and getItem
            // read tabTypes straight away.
            pagerAdapter = new TabPagerAdapter(this.fragmentManager);
            viewPager.setAdapter(pagerAdapter);

            // This starts from whatever page the pager already shows, so the first selection
            // change pauses the right page.
            currentPosition = this.viewPager.getCurrentItem();
            this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    Logger.logVerbose(tag, "onPageSelected " + position);

                    super.onPageSelected(position);
                    // The page being left is looked up before currentPosition is overwritten. It
                    // may be null if it is the folder page or has already been destroyed.
                    VideoListFragment fragment = pagerAdapter.getFragmentAt(currentPosition);
                    if (fragment != null) {
                        fragment.pausePlayback();
                        fragment.setVisible(false);
                    }
                    currentPosition = position;
                    fragment = pagerAdapter.getFragmentAt(currentPosition);
                    if (fragment != null) {
                        fragment.setVisible(true);
                        fragment.resumePlayback();
                    }

                    // Positions match tabTypes, so the analytics label is the type of the page
                    // just selected.
                    VideoListActivity.TabItemType type = tabTypes.get(position);

                    // Analytics
                    CommonApplicationDelegate.getTracker().trackEvent("Tabs", "Switch", type.toString());
                }
            });

            tabLayout.setupWithViewPager(this.viewPager);
            // The base listener still moves the pager when a tab is selected. Tapping the tab that
            // is already selected instead reloads the current page's videos.
            tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(this.viewPager) {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    super.onTabReselected(tab);
                    Logger.logVerbose(tag, "onTabReselected mCurrentPagerTab: " + currentPosition + ", tab position: " + tab.getPosition());
                    VideoListFragment fragment = pagerAdapter.getFragmentAt(currentPosition);
                    if (fragment != null) {
                        fragment.refreshVideos();
                    }
                }
            });
        }

        @Override
       public  void switchTo(VideoListActivity.TabItemType tabItem) {
            Logger.logDebug(tag, "switchTo" + tabItem + " current " + this.currentPosition);
            // The position comes from the order built in the constructor, so it depends on the
            // folder flag and on player-only mode.
            int pos = tabTypes.indexOf(tabItem);
            viewPager.setCurrentItem(pos);
        }

        @Override
       public  VideoListFragment getCurrentFragment() {
            // Returns null when the current page is the folder tab or has not been instantiated
            // yet.
            return pagerAdapter.getFragmentAt(currentPosition);
        }


        private class TabPagerAdapter extends FragmentStatePagerAdapter {

            /**
             * Only live VideoListFragments are tracked, keyed by pager position. Entries are added
             * in instantiateItem and removed in destroyItem.
             */
            SparseArray<VideoListFragment> fragments = new SparseArray<>();

            public TabPagerAdapter(FragmentManager fragmentManager) {
                super(fragmentManager);
            }

            @Override
            public int getCount() {
                return tabTypes.size();
            }

            @Override
            public Fragment getItem(int position) {
                VideoListActivity.TabItemType type = tabTypes.get(position);
                // The folder tab is the only page that is not a VideoListFragment, so it never
                // enters the fragments cache.
                if(type.equals(VideoListActivity.TabItemType.FOLDER)){
                    return new FolderListFragment();
                }
                return VideoListFragment.newInstance(type, false);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                VideoListActivity.TabItemType type = tabTypes.get(position);
                String title;
                // Player-only mode labels the CAMERA tab "CAMERA VIDEOS" instead of "MY VIDEOS".
                boolean isPlayerOnly = CommonApplicationDelegate.getInstance().playerOnly;
                switch (type) {
                    case CAMERA:
                        title = isPlayerOnly ? "CAMERA VIDEOS" : "MY VIDEOS";
                        break;
                    case SHARED:
                        title = "SHARED";
                        break;
                    case ALL:
                        title = "ALL VIDEOS";
                        break;
                    case RECOMMENDED:
                        title = "RECOMMENDED";
                        break;
                    case FOLDER:
                        title = "FOLDERS";
                        break;
                    case DEVICE:
                        title = "DEVICE";
                        break;
                    case FAVOURITE:
                        title = "FAVOURITE";
                        break;

                    // A type without a case here, for example one added to the enum later, still
                    // gets a generic title, and the gap is reported.
                    default:
                        title = "VIDEOS";
                        Logger.reportError(tag, "Unknown tab type " + type);
                        break;
                }
                return title;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The base class may return an existing fragment restored from saved state rather
                // than calling getItem, so caching here covers both paths.
                Object inst = super.instantiateItem(container, position);
                if (inst instanceof VideoListFragment) {
                    VideoListFragment videoListFragment = (VideoListFragment) inst;
                    fragments.put(position, videoListFragment);
                    // Only the page at the pager's current item starts visible. Neighbours created
                    // in advance stay hidden until onPageSelected shows them.
                    videoListFragment.setVisible(position == viewPager.getCurrentItem());
                }
                return inst;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The entry is removed first, so getFragmentAt returns null for a page whose
                // fragment the state adapter has let go.
                fragments.remove(position);
                super.destroyItem(container, position, object);
            }

            public VideoListFragment getFragmentAt(int position) {
                return fragments.get(position);
            }

        }

    }

}
