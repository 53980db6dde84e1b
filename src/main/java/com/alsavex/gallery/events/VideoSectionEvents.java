/*
 * Event types for video sections, sent through EventBus: reload, refresh, "see all" for one
 * section type, and scrolling to a section.
 */
package com.alsavex.gallery.events;

import com.alsavex.gallery.videofeed.VideoSection;

public class VideoSectionEvents {

    public static class ReloadEvent {
    }

    public static class RefreshEvent {
    }

    public static class SectionSeeAllEvent {
        public final VideoSection.Type sectionType;

        public SectionSeeAllEvent(VideoSection.Type sectionType) {
            this.sectionType = sectionType;
        }
    }

    public static class SectionScrollEvent {
        public VideoSection.Type sectionType;
        public int sectionCount;
    }
}
