/*
 * Suggests tags related to one input tag by merging several TagsStore searches in a fixed order. A
 * locality gets its top 3 sublocalities, and a sublocality gets sibling sublocalities and parent
 * localities. Next come up to 5 tags of the same type, skipped for sublocalities, and then up to
 * 10 tags that co-occur with the input. The merged list is deduplicated keeping first occurrences,
 * so earlier searches take precedence, and the input tag itself is removed.
 */
package com.alsavex.gallery.tags;

import android.support.v4.util.Pair;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.Tags.TagsTypes;
import com.alsavex.common.library.database.Tags.TypedTag;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.TagsStore.DescendingPairSecond;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelatedTags {
  private Map<String, Integer> termDocFrequency;
  private TagsStore tagsStore;
  private final int numTags;

  public RelatedTags () {
    tagsStore = TagsStore.getInstance(AppBootstrap.appContext);
    termDocFrequency = tagsStore.getTermDocFrequency();
    numTags = tagsStore.getNumTags();
  }

  /**
   * Keeps the first occurrence of each element in its original order, relying on the elements'
   * equals and hashCode.
   */
  private <E> List<E> dedupe(List<E> elems) {
    List<E> deduped = new ArrayList<>();
    Set<E> temp = new HashSet<>();
    for (E elem : elems) {
      if (!temp.contains(elem)) {
        deduped.add(elem);
        temp.add(elem);
      }
    }
    return deduped;
  }

  /**
   * Appends the first max tags in the order the store returned them, ignoring their counts. The
   * limit is checked after each add, so one tag is added even when max is zero or less.
   */
  private void addTop(int max, List<Pair<TypedTag, Integer>> scoredTags,
                      /*out*/ List<TypedTag> relatedTags) {
    int numAdded = 0;
    for (Pair<TypedTag, Integer> scoredTag : scoredTags) {
      relatedTags.add(scoredTag.first);
      ++numAdded;
      if (numAdded >= max) {
        break;
      }
    }
  }

  /**
   * At most 3 + 5 + 10 = 18 tags are collected before deduplication, or 3 + 2 + 10 = 15 for a
   * sublocality input.
   */
  public List<TypedTag> findRelatedTags(TypedTag inputTag) {
    List<TypedTag> relatedTags = new ArrayList<>();
    // Related localities
    if (inputTag.tagType == TagsTypes.LOCALITY) {
      List<Pair<TypedTag, Integer>> sublocalities = tagsStore.searchSublocalities(inputTag);
      addTop(3, sublocalities, relatedTags);
    } else if (inputTag.tagType == TagsTypes.SUBLOCALITY) {
      relatedTags.addAll(findRelatedSublocalities(inputTag));
    }
    // Related tags of same type
    if (inputTag.tagType != TagsTypes.SUBLOCALITY) {
      List<Pair<TypedTag, Integer>> sameTypeTags = tagsStore.searchTypedTags(inputTag.tagType);
      addTop(5, sameTypeTags, relatedTags);
    }
    // Cross type concurrent
    List<Pair<TypedTag, Integer>> concurrentTags = tagsStore.searchConcurrentTags(inputTag);
    addTop(10, concurrentTags, relatedTags);
    relatedTags = dedupe(relatedTags);
    // After dedupe the input tag appears at most once, so a single remove drops it.
    relatedTags.remove(inputTag);
    return relatedTags;
  }

  /**
   * Gathers the sublocalities of every parent locality of the input and sorts them with
   * DescendingPairSecond. It takes up to 3 distinct ones, then up to 2 parents not already taken.
   * Unlike findRelatedTags, this method may return the input sublocality itself.
   */
  public List<TypedTag> findRelatedSublocalities(TypedTag inputTag) {
    Logger.logDebug("RelatedTags", "findRelatedSublocalities: " + inputTag);
    List<Pair<TypedTag, Integer>> parentLocalities = tagsStore.searchParentLocalities(inputTag);
    List<Pair<TypedTag, Integer>> sublocalities = new ArrayList<>();
    for (Pair<TypedTag, Integer> parentLocality : parentLocalities) {
      List<Pair<TypedTag, Integer>> moreSublocalities = tagsStore.searchSublocalities(parentLocality.first);
      sublocalities.addAll(moreSublocalities);
    }
    // A sublocality under several parents appears once per parent; the temp set below keeps only
    // its first entry after sorting.
    Collections.sort(sublocalities, new DescendingPairSecond());
    List<TypedTag> relatedTags = new ArrayList<>();
    Set<TypedTag> temp = new HashSet<>();
    int added = 0;
    for (Pair<TypedTag, Integer> sublocality : sublocalities) {
      if (!temp.contains(sublocality.first)) {
        temp.add(sublocality.first);
        relatedTags.add(sublocality.first);
        ++added;
        if (added >= 3) {
          break;
        }
      }
    }
    Logger.logDebug("RelatedTags", "sublocalities: " + relatedTags);
    // temp is shared with the first loop, so a parent already chosen as a sublocality is not added
    // twice.
    added = 0;
    for (Pair<TypedTag, Integer> parentLocality : parentLocalities) {
      if (!temp.contains(parentLocality.first)) {
        temp.add(parentLocality.first);
        relatedTags.add(parentLocality.first);
        ++added;
        if (added >= 2) {
          break;
        }
      }
    }
    Logger.logDebug("RelatedTags", "sublocalities+parentLocality: " + relatedTags);
    return relatedTags;
  }
}
