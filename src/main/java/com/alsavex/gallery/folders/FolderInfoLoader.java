/*
 * Builds the folder list from the tag store. It asks for every tag of the FOLDER type together
 * with its count, and turns each pair into a FolderInfo, keeping the order the store returns.
 */
package com.alsavex.gallery.folders;

import android.support.v4.util.Pair;

import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;

import java.util.ArrayList;
import java.util.List;

public class FolderInfoLoader {
  static List<FolderListView.FolderInfo> loadFolderInfos() {
    TagsStore tagsStore = TagsStore.getInstance(null);

    List<Pair<Tags.TypedTag, Integer>> list = tagsStore.searchTypedTags(Tags.TagsTypes.FOLDER);
    List<FolderListView.FolderInfo> folders = new ArrayList<>();
    for (Pair<Tags.TypedTag, Integer> pair : list) {
      Tags.TypedTag tag = pair.first;
      // Unboxing the Integer count throws NullPointerException if the store pairs a tag with null.
      int count = pair.second;
      FolderListView.FolderInfo info = new FolderListView.FolderInfo(tag, count);
      folders.add(info);
    }

    return folders;
  }

}
