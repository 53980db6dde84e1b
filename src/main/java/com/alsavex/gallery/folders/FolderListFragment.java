/*
 * Fragment that shows the folder list. It inflates the same layout the folder list activity uses,
 * hides the list's toolbar, and fills the list from the tag store each time its view is created.
 */
package com.alsavex.gallery.folders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.common.library.Logger;
import com.alsavex.gallery.R;

public class FolderListFragment extends Fragment {

  FolderListView listView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Logger.logVerbose("FolderListFragment", "onCreateView");
    View rootView = inflater.inflate(R.layout.folder_list_activity, container, false);

    listView = (FolderListView) rootView.findViewById(R.id.folder_list_root_view);
    listView.setToolBarVisibility(View.GONE);
    // Folders are loaded on the calling thread, here the UI thread, and again on every view
    // recreation.
    listView.addFolders(FolderInfoLoader.loadFolderInfos());

    return rootView;
  }
}
