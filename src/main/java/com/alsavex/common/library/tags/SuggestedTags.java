/*
 * Builds an ordered list of free-text tag suggestions for an entity and leaves out the tags the
 * entity already has. getSuggestedTags seeds a seen set with the entity's own free-text tags.
 * buildSuggestions then mixes stored tag counts from TagsStore with a fixed resource array of
 * popular global tags, and removes duplicates through that set.
 */
package com.alsavex.common.library.tags;

import android.support.v4.util.Pair;

import com.alsavex.common.library.R;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.database.TagsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SuggestedTags {
    public static List<Tags.TypedTag> getSuggestedTags(String videoId) {
        List<String> freeTextTags = TagsStore.getInstance(CommonApplicationDelegate.getContext()).getTags(videoId).getFreeTextTags();
        List<Tags.TypedTag> initialFreeText = new ArrayList<>();

        // A null free-text list is treated as empty, so every stored and global tag can be
        // suggested.
        if (freeTextTags != null) {
            for (String freeText : freeTextTags) {
                initialFreeText.add(Tags.TypedTag.fromTypeAndTerm(Tags.TagsTypes.FREETEXT, freeText));
            }
        }

        Set<Tags.TypedTag> initialTags = new HashSet<>();
        initialTags.addAll(initialFreeText);

        return buildSuggestions(initialTags);
    }

    /**
     * initialTags doubles as the seen set and is changed here, since every suggested tag is added
     * to it. Stored tags are taken in store order until a fourth tag with a count of two or less
     * has been added, then the global tags, then the remaining stored tags. Example: counts
     * 9,2,1,7,2,1 reach four low-count tags at index 5, so global tags follow that tag.
     */
    public static List<Tags.TypedTag> buildSuggestions(Set<Tags.TypedTag> initialTags) {
        List<Tags.TypedTag> suggested = new ArrayList<>();

        List<Pair<Tags.TypedTag, Integer>> tagPairs = loadTypedTagCounts();
        int lessUsedCount = 0;

        int i = 0;
        for (; i < tagPairs.size(); i++) {
            Pair<Tags.TypedTag, Integer> tagPair = tagPairs.get(i);
            Tags.TypedTag tag = tagPair.first;
            int count = tagPair.second;

            if (count <= 2) lessUsedCount++;

            addIfAbsent(tag, suggested, initialTags);

            if (lessUsedCount > 3) {
                break;
            }
        }

        List<String> globalFreeTextTags = getPopularGlobalTags();
        for (String globalTag : globalFreeTextTags) {
            Tags.TypedTag typedGlobalTag = Tags.TypedTag.fromTypeAndTerm(Tags.TagsTypes.FREETEXT, globalTag);
            addIfAbsent(typedGlobalTag, suggested, initialTags);
        }

        // The break leaves i on the tag just added, so this loop revisits it and addIfAbsent skips
        // it.
        for (; i < tagPairs.size(); i++) {
            Pair<Tags.TypedTag, Integer> tagPair = tagPairs.get(i);
            Tags.TypedTag tag = tagPair.first;
            addIfAbsent(tag, suggested, initialTags);
        }

        return suggested;
    }

    /**
     * A tag goes into suggested only when the set did not hold it yet, which depends on TypedTag
     * equality and hashing.
     */
    private static void addIfAbsent(Tags.TypedTag tag, List<Tags.TypedTag> suggested, Set<Tags.TypedTag> initialTags) {
        if (initialTags.add(tag)) suggested.add(tag);
    }

    private static List<Pair<Tags.TypedTag, Integer>> loadTypedTagCounts() {
        return TagsStore.getInstance(CommonApplicationDelegate.getContext()).searchTypedTags(
                Tags.TagsTypes.FREETEXT);
    }

    private static List<String> getPopularGlobalTags() {
        return Arrays.asList(CommonApplicationDelegate.getContext().getResources().getStringArray(R.array.popular_global_tags));
    }
}
