/*
 * Flattens section data into gallery adapter items: an optional tab header, optional per-section
 * headers, video cards, and ads placed by the ad config. A one-shot ItemBuilder holds the ad
 * settings and one position counter shared by all sections, so ad placement runs on across section
 * boundaries.
 */
package com.alsavex.gallery.videofeed;

import android.content.res.Resources;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.ads.AdConfig;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.gallery.R;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.AdItem;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.Item;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.SectionHeaderItem;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.TabInfoItem;
import com.alsavex.gallery.adapters.VideoGalleryAdapter.VideoItem;
import com.alsavex.gallery.utils.AppBootstrap;
import com.alsavex.gallery.videofeed.VideoSection.SectionData;

import java.util.ArrayList;
import java.util.List;

public class VideoFeedItems {
  public static List<Item> buildItems(List<SectionData> sections) {
    ItemBuilder itemBuilder = new ItemBuilder(sections);
    itemBuilder.build();
    return itemBuilder.items;
  }

  private static class ItemBuilder {
    List<SectionData> sectionDatas;
    List<Item> items;
    boolean adsEnabled;
    int adStartIndex;
    int adFrequency;
    int adLimit;

    /**
     * Holds the position in items of the latest section header and is passed to each later video
     * card; it stays -1 when the tab header is used.
     */
    int headerIndex = -1;

    public ItemBuilder(List<SectionData> sectionDatas) {
      this.sectionDatas = sectionDatas;
      items = new ArrayList<>();
      AdConfig config = AdConfig.getConfig();
      adsEnabled = config.enabled;
      adStartIndex = config.startPosition;
      adFrequency = config.repeatInterval;
      adLimit = config.maxCount;
    }


    private boolean isAdSlot(int index) {

      // Example with start 3, interval 5 and limit 2: positions 3 and 8 are ad slots, and 13 is
      // not because (13-3)/5 is 2. The interval is used as a divisor here, so it must be nonzero
      // once ads are on and the position reaches the start.
      return adsEnabled && index >= adStartIndex && ((index - adStartIndex) % adFrequency == 0) && (((index - adStartIndex) / adFrequency) < adLimit);
    }

    void build() {
      int adIndex = 0;
      int index = 0;

      // Section headers replace the tab header only when the pref is set and there are at least
      // two sections; otherwise the tab header takes its label from the first section alone.
      boolean showSectionHeaders = AppBootstrap.preferences.getBoolean("pref_key_no_tabs", false) && (sectionDatas.size() > 1);
      if (!showSectionHeaders && sectionDatas.size() > 0) {
        addTabHeader(sectionDatas.get(0));
      }

      for (SectionData sectionData : sectionDatas) {
        if (showSectionHeaders) {
          addSectionHeader(sectionData);
        }

        for (int i = 0; i < sectionData.total(); i++) {
          // The counter includes ads and videos but not headers. The while loop handles
          // back-to-back slots when the interval is 1, and because ads are only inserted before a
          // video, none follow the last one.
          while (isAdSlot(index)) {
            items.add(new AdItem(adIndex++));
            index++;
          }
          addVideoCard(sectionData, i);
          index++;
        }
      }
    }

    void addTabHeader(SectionData sectionData) {
      String tabName = null;
      Resources resources = CommonApplicationDelegate.getContext().getResources();

      switch (sectionData.type) {
        case CAMERA:
          tabName = resources.getString(R.string.gallery_tab_description_camera);
          break;
        case SHARED:
          tabName = resources.getString(R.string.gallery_tab_description_shared);
          break;

        case RECOMMENDED:
          tabName = resources.getString(R.string.gallery_tab_description_recommended);
          break;
        case DEVICE:
          tabName = resources.getString(R.string.gallery_tab_description_device);
          break;
        case ALL:
          tabName = resources.getString(R.string.gallery_tab_description_all);
          break;
        case FAVOURITE:
          tabName = resources.getString(R.string.gallery_tab_description_favourite);
          break;
        // These types get no label, so no tab item is added.
        case EXTRA_SUGGESTIONS:
        case SEARCH:
        default:

          break;
      }
      if (tabName != null) {
        items.add(new TabInfoItem(tabName));
      }
    }

    void addSectionHeader(SectionData sectionData) {
      headerIndex = items.size();
      items.add(new SectionHeaderItem(sectionData.type, sectionData.total(), headerIndex));
    }

    void addVideoCard(SectionData sectionData, int index) {
      VideoCardView.Data videoCardData = new VideoCardView.Data(sectionData.getVideoInfo(index));
      // The flag is true for every section type except CAMERA.
      items.add(new VideoItem(videoCardData, sectionData.type != VideoSection.Type.CAMERA, headerIndex));
    }
  }
}
