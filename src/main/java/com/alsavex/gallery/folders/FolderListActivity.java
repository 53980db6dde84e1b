/*
 * Screen that shows the folder list: it inflates the layout, loads folder infos once in onCreate
 * and hands them to the FolderListView, then closes itself when the view's back button reports
 * done.
 */
package com.alsavex.gallery.folders;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.gallery.R;

import java.util.List;

public class FolderListActivity extends AppCompatActivity {
    FolderListView folderListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_list_activity);

        folderListView = (FolderListView) findViewById(R.id.folder_list_root_view);
        // Runs on the UI thread during onCreate; the returned list is appended to the view's
        // items.
        List<FolderListView.FolderInfo> folders = FolderInfoLoader.loadFolderInfos();
        folderListView.addFolders(folders);

        folderListView.setOnDoneListener(this::finish);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
