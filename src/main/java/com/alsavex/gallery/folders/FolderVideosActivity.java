/*
 * Shows the videos of one folder through a FolderVideosView, using the folder name and tag search
 * string that FolderListView puts on the launching intent. While resumed it listens on the default
 * EventBus. A full-screen request opens FullScreenActivity, a tag click switches the view to
 * search results, and a reload event reloads the folder. When the full-screen player returns
 * normally, its FullScreenData is passed back to the view.
 */
package com.alsavex.gallery.folders;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.Payloads;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.video.fullscreen.FullScreenActivity;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.gallery.R;
import com.alsavex.gallery.events.VideoSectionEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FolderVideosActivity extends AppCompatActivity {
    private FolderVideosView folderVideosView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_videos_activity);

        folderVideosView = (FolderVideosView) findViewById(R.id.folder_videos_root_view);
        // The view's back action finishes this activity.
        folderVideosView.setOnDoneListener(this::finish);

        String folderName = getIntent().getStringExtra("EXTRA_FOLDER_NAME");
        String folderTagSStr = getIntent().getStringExtra("EXTRA_FOLDER_TAG_SEARCH_STR");

        folderVideosView.showFolder(folderName, folderTagSStr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so events posted while the screen is in
        // the background are not delivered here.
        EventBus.getDefault().register(this);

        folderVideosView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        folderVideosView.pause();
    }

    @Subscribe
    public void onFullScreenRequestedEvent(Payloads.VideoPosition videoPosition) {
        playVideo(videoPosition.getVideo(), videoPosition.getPosition());
    }

    public void playVideo(VideoInfo video, long position) {
        FullScreenData fullScreenData = folderVideosView.getFullScreenData(video, position);
        Intent intent = new Intent(this, FullScreenActivity.class);
        intent.putExtra("FS_FULL_SCREEN_DATA_TAG", fullScreenData);
        // Request code 10 is matched in onActivityResult.
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("FolderVideosActivity", "onActivityResult " + requestCode + ":" + resultCode);
        // Results with other request codes, or results that are not OK, are ignored.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                Bundle resultBundle = data.getExtras();
                String resultType = resultBundle.getString("RESULT_TYPE_KEY");
                switch (resultType) {
                    // Only a normal exit is handled; other result types fall through without
                    // changes.
                    case "FS_RESULT_TYPE_NORMAL_EXIT":
                        FullScreenData fullScreenData = resultBundle.getParcelable("FS_RESULT_FULL_SCREEN_DATA_KEY");
                        folderVideosView.postFullScreen(fullScreenData);
                        break;
                }
            }
        }
    }

    @Subscribe
    public void onTagClickEvent(Payloads.TagHolder tagPayload) {
        folderVideosView.showSearchResults(tagPayload.getTag());
    }

    @Subscribe
    public void onSearchCancel(VideoSectionEvents.ReloadEvent event) {
        folderVideosView.reloadFolder();
    }
}
