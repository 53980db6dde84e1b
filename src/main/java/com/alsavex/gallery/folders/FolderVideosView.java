/*
 * Shows the videos of one tag as a single search section of a video gallery list, with a toolbar
 * in folder mode and a search view in search mode. showFolder sets the title and the current tag.
 * searchVideos then loads the matching videos newest first, and showVideos hands them to the list
 * and rebuilds filePaths to match the list's rows. reloadFolder and showSearchResults switch
 * between the two modes along that same path. resume and pause turn autoplay and event-bus
 * registration on and off. getFullScreenData maps the playing row to a path index for full screen,
 * and postFullScreen later scrolls back to it.
 */
package com.alsavex.gallery.folders;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.common.library.video.VideoAutoPlayLayout;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.gallery.R;
import com.alsavex.gallery.videofeed.VideoSection;
import com.alsavex.gallery.widgets.SearchView;
import com.alsavex.gallery.widgets.VideoGalleryListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FolderVideosView extends LinearLayout {
  public interface OnDoneListener {
    void onDone();
  }

  /**
   * Set by showFolder and reused by reloadFolder; showSearchResults leaves it unchanged, so
   * reloading afterwards returns to the folder last opened.
   */
  Tags.TypedTag currentTag;
  Context context;
  VideoGalleryListView videoGalleryListView;
  /**
   * One entry per list row, in the order of getMediaIds, with null for rows that have no media id.
   * Each showVideos rebuilds it, and getFullScreenData and showSearchResults read it.
   */
  List<String> filePaths;

  private Toolbar toolbar;
  private SearchView searchView;

  private OnDoneListener doneListener;

  public FolderVideosView(Context context) {
    super(context);
    init();
  }

  public FolderVideosView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FolderVideosView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Shared by all three constructors. It inflates the layout into this view and starts the list
   * with an empty section list, before any folder is shown.
   */
  private void init() {
    context = getContext();
    inflate(getContext(), R.layout.folder_videos_view, this);
    setOrientation(LinearLayout.VERTICAL);

    videoGalleryListView = (VideoGalleryListView) findViewById(R.id.video_gallery_list_view);
    videoGalleryListView.setLogTag("Folder");
    videoGalleryListView.setPlayVideoCallbacks(new VideoPlaybackCallbacks());
    videoGalleryListView.updateSections(new ArrayList<VideoSection.SectionData>());

    toolbar = (Toolbar) findViewById(R.id.folder_videos_view_toolbar);
    searchView = (SearchView) findViewById(R.id.search_view);

    setupToolbar();

    // The search view starts hidden; showSearchResults shows it and reloadFolder hides it again.
    searchView.setVisibility(GONE);
  }

  private void setupToolbar() {
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24);
    toolbar.setNavigationOnClickListener(FolderVideosClickListener.create(this));
    toolbar.setVisibility(VISIBLE);
  }

  /**
   * Does nothing when no done listener has been set.
   */
  void onNavigationClick(View v) {
    if (doneListener != null) {
      doneListener.onDone();
    }
  }

  public void resume() {
    videoGalleryListView.setEnableAutoPlay(true);
    videoGalleryListView.registerEventBus();
    videoGalleryListView.autoPlayVideo();
  }

  /**
   * Reverses resume: autoplay is turned off, the current video is stopped and the event bus is
   * unregistered.
   */
  public void pause() {
    videoGalleryListView.setEnableAutoPlay(false);
    videoGalleryListView.stopPlayingVideo();
    videoGalleryListView.unregisterEventBus();
  }

  public void setOnDoneListener(OnDoneListener doneListener) {
    this.doneListener = doneListener;
  }

  public void showFolder(String folderTitle, String tag) {
    toolbar.setTitle(folderTitle);
    currentTag = Tags.TypedTag.fromTagSearchStr(tag);
    showVideos(searchVideos(currentTag));
  }

  private void showVideos(List<VideoInfo> videos) {
    VideoSection.SectionData sectionData = new VideoSection.SectionData(VideoSection.Type.SEARCH, videos);
    videoGalleryListView.updateSections(Collections.singletonList(sectionData));

    // In adapter order, null for the rows that are not videos (ads), as the adapter positions index it.
    filePaths = new ArrayList<>();
    // The iterator advances only on non-null ids, so video rows are matched to videos in list
    // order. For example, ids [a, null, b] with videos [A, B] give [A's path, null, B's path].
    Iterator<VideoInfo> videoIterator = videos.iterator();
    for (String docId : videoGalleryListView.getMediaIds()) {
      filePaths.add(docId == null ? null : videoIterator.next().filePath);
    }
  }

  private List<VideoInfo> searchVideos(Tags.TypedTag tag) {
    List<String> documents = TagsStore.getInstance(null).searchDocuments(tag, -1);

    List<VideoInfo> videos = new ArrayList<>();
    VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(null);
    // Document ids with no stored VideoInfo are skipped, so the result can be shorter than the id
    // list.
    for (String docId : documents) {
      final VideoInfo videoInfo = videoInfoStore.getVideoInfo(docId);
      if (videoInfo != null) {
        videos.add(videoInfo);
      }
    }

    // Sorted newest first by date taken, the order the list section receives.
    Collections.sort(videos, new VideoInfo.ReverseDateTakenComparator());
    return videos;
  }

  public FullScreenData getFullScreenData(VideoInfo videoInfo, long currentPlaybackPosition) {
    // The playing row is read before playback is stopped.
    int currentPlayingVideoPos = videoGalleryListView.getCurrentPlayingVideoPosition();
    videoGalleryListView.stopPlayingVideo();

    int index;
    // The playing row is used only if it holds the requested video's path. Otherwise the first row
    // with that path is used, and indexOf gives -1 when the path is absent. For example, if row 3
    // plays another video and the path sits at row 5, the index is 5.
    if (currentPlayingVideoPos >= 0 && currentPlayingVideoPos < filePaths.size()) {
      String playingFilePath = filePaths.get(currentPlayingVideoPos);
      if (playingFilePath != null && playingFilePath.equals(videoInfo.getFilePath())) {
        index = currentPlayingVideoPos;
      } else {
        index = filePaths.indexOf(videoInfo.getFilePath());
      }
    } else {
      Logger.logError("FolderVideosView", "Current video index out of range.");
      index = filePaths.indexOf(videoInfo.getFilePath());
    }

    return new FullScreenData(null, filePaths, index, currentPlaybackPosition);
  }

  /**
   * A Handler made here is tied to the calling thread's looper, so the restore runs as a later
   * message rather than inside this call.
   */
  protected void postFullScreen(FullScreenData data) {
    Handler handler = new Handler();
    handler.post(FullScreenPostRunnable.create(this, data));
  }

  /**
   * Scrolls back to the row index kept in the data, passing the playback position cast from long
   * to int.
   */
  void restorePlaybackPosition(FullScreenData data) {
    videoGalleryListView.smoothScrollToPosition(data.getCurrentIndex(),
        (int) data.getCurrentPlayingPosition());
  }

  public void showSearchResults(Tags.TypedTag typedTag) {
    toolbar.setVisibility(GONE);
    showVideos(searchVideos(typedTag));
    searchView.show(typedTag);
    searchView.setVisibility(VISIBLE);

    // Counts only video rows: the size minus the null entries, so 7 rows with 2 nulls log 5.
    CommonApplicationDelegate.getTracker().logSearchResults(filePaths.size() - Collections.frequency(filePaths, null));
  }

  public void reloadFolder() {
    toolbar.setVisibility(VISIBLE);
    searchView.setVisibility(GONE);
    showVideos(searchVideos(currentTag));
  }

  /**
   * Empty callbacks: playback events from the list are received but not acted on.
   */
  class VideoPlaybackCallbacks implements VideoAutoPlayLayout.PlayVideoCallbacks {
    @Override
    public void onScrollStarted() {}

    @Override
    public void onPlayVideo(int videoIndex) {}
  }
}
