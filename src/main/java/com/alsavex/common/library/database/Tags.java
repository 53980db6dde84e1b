/*
 * Holds one media item's tag data as public nullable fields: free text, address, places, weather,
 * holiday, shared ids, folder, date taken and face ids. It flattens that data into TypedTag
 * values, each a type, a term and a "TYPE:term" search string. A TagsSelection, if one is
 * attached, decides which of the flattened tags count as selected. Otherwise each tag type falls
 * back to its default rule. getFlattenedTagsInternal builds the tags and keeps only those matching
 * the requested SelectionType. The static filterForUI and filterForEdit then remove excluded types
 * and the favourite tag from a caller's list in place.
 */
package com.alsavex.common.library.database;

import android.text.TextUtils;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.tags.TagsBinderHolder;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Tags implements Serializable {
    private static final String TAG = "Tags";
    /**
     * Sits between the type name and the term in a search string. Parsing splits only at the first
     * occurrence, so a term may itself contain this character.
     */
    private static final String searchSeperator = ":";
    public static final String CAMERA_FOLDER_TAG_NAME = "Camera";
    public static final String FAVORITE_TAG_TERM = "#favourite";
    /**
     * Public and mutable. Only the lowercased first weather entry is checked against it.
     */
    public static Set<String> weatherTagsBlackList = new HashSet<String>(Arrays.asList("cloudy", "clear", "humid"));
    /**
     * Its search string is "FREETEXT:#favourite". TypedTag equality ignores the search string, so
     * any FREETEXT tag with this term matches it.
     */
    public static final TypedTag FAVORITE_TAG = TypedTag.fromTypeAndTerm(TagsTypes.FREETEXT, FAVORITE_TAG_TERM);

    /**
     * Default selection rule: PLACES and WEATHER tags are unselected unless chosen, and every
     * other type is selected unless removed. TagsSelection records only the exceptions to this
     * rule.
     */
    private static boolean isImplicitSelected(TagsTypes type) {
        return type != TagsTypes.PLACES && type != TagsTypes.WEATHER;
    }
    /**
     * equals and hashCode compare only tagType and tagTerm. Two tags with different search strings
     * can therefore be equal.
     */
    public static class TypedTag {
        public String tagSearchStr;
        public String tagTerm;
        public TagsTypes tagType;

        public static TypedTag fromTagSearchStr(String tagsSearchStr) {
            // With a limit of 2, "FREETEXT:a:b" splits into ["FREETEXT", "a:b"], so the term keeps
            // its own colons.
            String[] typeAndTerm = tagsSearchStr.split(searchSeperator, 2);
            if (typeAndTerm.length <= 1) {
                // Does not contain a prefix type, so assume free text.
                for (TagsTypes type : TagsTypes.values()) {
                    if ((type.name() + searchSeperator).equalsIgnoreCase(tagsSearchStr)) {
                        return new TypedTag(type, "", tagsSearchStr);
                    }
                }
                Logger.logVerbose(TAG, "fromTagSearchStr: got empty type prefix string: " + tagsSearchStr);
                // A string with no separator, such as "beach", becomes a FREETEXT tag whose term
                // and search string are both "beach". This search string differs from the
                // "FREETEXT:beach" that fromTypeAndTerm would build, and TagsSelection lookups use
                // the search string.
                return new TypedTag(TagsTypes.FREETEXT, tagsSearchStr, tagsSearchStr);
            } else {
                // valueOf is case-sensitive and throws IllegalArgumentException when the prefix is
                // not an enum name. For example, "city:Paris" throws.
                return new TypedTag(TagsTypes.valueOf(typeAndTerm[0]), typeAndTerm[1], tagsSearchStr);
            }
        }

        public static TypedTag fromTypeAndTerm(TagsTypes type, String term) {
            // Enum toString here is the constant name, so (LOCALITY, "Paris") gives the search
            // string "LOCALITY:Paris".
            return new TypedTag(type, term, type.toString() + searchSeperator + term);
        }

        private TypedTag(TagsTypes type, String term, String searchStr) {
            this.tagType = type;
            this.tagTerm = term;
            this.tagSearchStr = searchStr;
        }

        /**
         * For shared tags, the term is passed through the binder's formatTag and then prefixed
         * with "to: " or "from: ". Folder tags get a "folder: " prefix, and every other type, DATE
         * included, shows its term unchanged.
         */
        public String getDisplayTerm() {
            String displayTerm = null;
            if (TagsTypes.SHARED_TO.equals(tagType) || TagsTypes.SHARED_FROM.equals(tagType)) {
                String displayName = TagsBinderHolder.getBinder().formatTag(tagTerm);
                displayTerm = TagsTypes.SHARED_TO.equals(tagType) ? "to: " + displayName : "from: " + displayName;
            } else if (TagsTypes.FOLDER.equals(tagType)) {
                displayTerm = "folder: " + tagTerm;
            } else {
                displayTerm = tagTerm;
            }
            return displayTerm;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof TypedTag) {
                TypedTag tag = (TypedTag) o;
                return tagType == tag.tagType &&
                        tagTerm.equals(tag.tagTerm);
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Consistent with equals because it uses the same two fields. A null tagTerm throws
            // NullPointerException both here and in equals.
            int result = tagType.hashCode();
            result = 31 * result + tagTerm.hashCode();
            return result;
        }
    }
    /**
     * Filter applied while flattening: SELECTED keeps selected tags, UNSELECTED keeps unselected
     * ones, and ALL keeps every tag.
     */
    public enum SelectionType {
        SELECTED,
        UNSELECTED,
        ALL
    }

    /**
     * Both sets are keyed by search string. explicitSelections only has an effect for PLACES and
     * WEATHER, and explicitDeselections only for the other types.
     */
    public static class TagsSelection implements Serializable {
        Set<String> explicitSelections;
        Set<String> explicitDeselections;

        public TagsSelection() {
            explicitSelections = new HashSet<String>();
            explicitDeselections = new HashSet<String>();
        }

        public boolean isSelected(TypedTag tag) {
            return isImplicitSelected(tag.tagType) ? !explicitDeselections.contains(tag.tagSearchStr) : explicitSelections.contains(tag.tagSearchStr);
        }

        /**
         * Selections are applied before deselections, so a tag passed in both sets ends up
         * deselected. For example, selecting a WEATHER tag adds its search string to
         * explicitSelections, while selecting a LOCALITY tag only removes any earlier deselection.
         * Either set may be null.
         */
        public void updateSelection(Set<TypedTag> tagsToSelect, Set<TypedTag> tagsToDeselect) {
            if (tagsToSelect != null) {
                for (TypedTag tag : tagsToSelect) {
                    explicitDeselections.remove(tag.tagSearchStr);
                    if (!isImplicitSelected(tag.tagType)) {
                        explicitSelections.add(tag.tagSearchStr);
                    }
                }
            }

            if (tagsToDeselect != null) {
                for (TypedTag tag : tagsToDeselect) {
                    explicitSelections.remove(tag.tagSearchStr);
                    if (isImplicitSelected(tag.tagType)) {
                        explicitDeselections.add(tag.tagSearchStr);
                    }
                }
            }
        }
    }

    /**
     * Tags made by createEmptyTags start with every field null. Null means the data is absent.
     */
    private Tags() {

    }

    public static Tags createEmptyTags() {
        return new Tags();
    }

    public boolean isNeedsUpdate() {
        // A null value, meaning the update state is unknown, counts as needing an update.
        return needsUpdate == null ? true : needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public List<String> getFaceClusterIds() {
        return this.faceClusterIds;
    }

    public List<String> getFaceIds() {
        return this.faceIds;
    }

    public Integer getFaceDetectorVersion() {
        return this.faceDetectorVersion;
    }

    public List<String> getFreeTextTags() {
        return this.freeTextTags;
    }

    public List<PlacesTags> getPlaces() {
        return this.places;
    }

    public void setPlaces(List<PlacesTags> places) {
        this.places = places;
    }

    public String getHolidays() {
        return this.holidays;
    }

    public List<String> getWeather() {
        return this.weather;
    }

    public LocationTags getAddress() {
        return this.address;
    }

    public void setAddress(LocationTags address) {
        this.address = address;
    }

    private boolean isSelected(TypedTag tag) {
        // When no TagsSelection is attached, only the per-type default decides.
        return tagsSelection == null ? isImplicitSelected(tag.tagType) : tagsSelection.isSelected(tag);
    }

    /**
     * Only freeTextTags produce FREETEXT tags, so only a "#favourite" entry there can match.
     */
    public boolean isFavouriteTagPresent(SelectionType selectionType) {
        for (TypedTag typedTag : getFlattenedTagsInternal(selectionType)) {
            if (FAVORITE_TAG.equals(typedTag)) {
                return true;
            }
        }
        return false;
    }

    public List<TypedTag> getFlattenedSelectedTags() {
        return getFlattenedTagsInternal(SelectionType.SELECTED);
    }

    public List<TypedTag> getFlattenedUnselectedTags() {
        return getFlattenedTagsInternal(SelectionType.UNSELECTED);
    }

    /**
     * Trace for UNSELECTED with a selected tag: the first clause is true, the second is false ||
     * false, so the tag is rejected. ALL passes both clauses for every tag.
     */
    private boolean hasValidSelection(TypedTag typedTag, SelectionType selectionType) {
        boolean selected = isSelected(typedTag);
        return (selectionType != SelectionType.SELECTED || selected)
                && (selectionType != SelectionType.UNSELECTED || !selected);
    }

    private void addValidSelectionTag(TagsTypes tagType, String tagTerm, SelectionType selectedOption, List<TypedTag> result) {
        TypedTag typedTag = TypedTag.fromTypeAndTerm(tagType, tagTerm);
        if (hasValidSelection(typedTag, selectedOption)) {
            result.add(typedTag);
        }
    }

    /**
     * Output order is free text, sublocality, locality, weather, places, holiday, shared-to,
     * shared-from, folder, then date. Country and face fields produce no tags here. Each source is
     * skipped when null or empty.
     */
    private List<TypedTag> getFlattenedTagsInternal(SelectionType selectionType) {
        List<TypedTag> result = new ArrayList<TypedTag>();

        if (getFreeTextTags() != null) {
            for(String tag: getFreeTextTags()) {
                addValidSelectionTag(TagsTypes.FREETEXT, tag, selectionType, result);
            }
        }

        if (getAddress() != null && !TextUtils.isEmpty(getAddress().sublocality)) {
            addValidSelectionTag(TagsTypes.SUBLOCALITY, getAddress().sublocality, selectionType, result);
        }

        if (getAddress() != null && !TextUtils.isEmpty(getAddress().locality)) {
            addValidSelectionTag(TagsTypes.LOCALITY, getAddress().locality, selectionType, result);
        }

        if (getWeather() != null && getWeather().size() > 0) {
            // Just use the first occurrence
            String tag = getWeather().get(0);

            if (weatherTagsBlackList.contains(tag.toLowerCase(Locale.ENGLISH))) {
                // Do not show general weather tags
            } else {
                addValidSelectionTag(TagsTypes.WEATHER, tag, selectionType, result);
            }
        }

        if (getPlaces() != null && getPlaces().size() > 0) {
            for(PlacesTags tag: getPlaces()) {
                // Every place is added, even one whose name is empty or duplicated.
                addValidSelectionTag(TagsTypes.PLACES, tag.name, selectionType, result);
            }
        }

        if (getHolidays() != null && !getHolidays().isEmpty()) {
            addValidSelectionTag(TagsTypes.HOLIDAY, getHolidays(), selectionType, result);
        }

        if (sharedToCommunicationIds != null && !sharedToCommunicationIds.isEmpty()) {
            for(String communicationId : sharedToCommunicationIds) {
                addValidSelectionTag(TagsTypes.SHARED_TO, communicationId, selectionType, result);
            }
        }

        if (sharedFromCommunicationIds != null && !sharedFromCommunicationIds.isEmpty()) {
            for(String communicationId : sharedFromCommunicationIds) {
                addValidSelectionTag(TagsTypes.SHARED_FROM, communicationId, selectionType, result);
            }
        }

        if (folder != null && !folder.isEmpty()) {
            addValidSelectionTag(TagsTypes.FOLDER, folder, selectionType, result);
        }

        if(dateTaken != null) {
            // The term is the month and year of dateTaken, so all media from the same month share
            // one DATE tag.
            String displayTag = getDateTagString();
            addValidSelectionTag(TagsTypes.DATE, displayTag, selectionType, result);
        }

        return result;
    }

    /**
     * Exclude these tag types from tagSearchStr list UI
     */
    private static TagsTypes[] sExcludeTagTypeListForUI = new TagsTypes[] { TagsTypes.DATE };
    /**
     * The edit filter also hides FOLDER tags, in addition to DATE.
     */
    private static TagsTypes[] sExcludeTagTypeListForEdit = new TagsTypes[] { TagsTypes.DATE, TagsTypes.FOLDER };

    public static void filterForUI(List<TypedTag> tags) {
        filterInternal(Arrays.asList(sExcludeTagTypeListForUI), Collections.singletonList(FAVORITE_TAG), tags);
    }

    public static void filterForEdit(List<TypedTag> tags) {
        filterInternal(Arrays.asList(sExcludeTagTypeListForEdit), Collections.singletonList(FAVORITE_TAG), tags);
    }

    /**
     * Matches on type are checked before matches on specific tags. The result replaces the
     * caller's list contents through clear and addAll, so the list must be mutable: a fixed-size
     * list such as one from Arrays.asList throws on clear.
     */
    private static void filterInternal(List<TagsTypes> excludeTypeList, List<TypedTag> excludeTagList, List<TypedTag> tags) {
        List<TypedTag> filteredTags = new ArrayList<>();

        for (int i = 0; i < tags.size(); i++) {
            TypedTag typedTag = tags.get(i);

            boolean skip = false;
            for(TagsTypes type: excludeTypeList) {
                if(typedTag.tagType.equals(type)) {
                    skip = true;
                    break;
                }
            }

            if(!skip) {
                for(TypedTag checkTypedTag: excludeTagList) {
                    if(typedTag.equals(checkTypedTag)) {
                        skip = true;
                        break;
                    }
                }
            }

            if(!skip) {
                filteredTags.add(typedTag);
            }
        }

        tags.clear();
        tags.addAll(filteredTags);
    }

    public Boolean needsUpdate = null;
    public List<String> faceIds = null;
    public List<String> faceClusterIds = null;
    public Integer faceDetectorVersion = null;
    public LocationTags address = null;
    public List<PlacesTags> places = null;
    public List<String> weather = null;
    public String holidays = null;
    public List<String> freeTextTags = null;
    public List<String> sharedToCommunicationIds = null;
    public List<String> sharedFromCommunicationIds = null;
    public String folder = null;

    public Long dateTaken = null;
    /**
     * When null, selection falls back to the per-type defaults in isImplicitSelected.
     */
    public TagsSelection tagsSelection = null;

    private String getDateTagString() {
        String displayTerm = null;

        if(dateTaken != null) {
            Date date = new Date(dateTaken);
            // Uses the default locale and time zone, so the same timestamp can give a different
            // month string on another device.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
            displayTerm = sdf.format(date);
        }

        return displayTerm;
    }

    public void setDateTaken(Long dateTaken) {
        this.dateTaken = dateTaken;
    }

    /**
     * These are inner, non-static classes, so each instance is tied to an enclosing Tags instance.
     */
    public class LocationTags implements Serializable {
        LocationTags() {}
        public String country;
        public String locality;
        public String sublocality;
    }

    public class PlacesTags implements Serializable {
        PlacesTags() {}
        public String name;
        List<String> types;
    }

    // Face tag manipulation methods
    public static String getFaceIdsTagKey() {
        // Each key matches the name of the corresponding public field.
        return "faceIds";
    }

    public static String getFaceClusterIdsTagKey() {
        return "faceClusterIds";
    }

    public static String getFaceDetectorVersionTagKey() {
        return "faceDetectorVersion";
    }

    public String getClusterIdFromFaceId(String faceId) {
        // faceIds and faceClusterIds are treated as parallel lists. An unknown faceId gives index
        // -1, and get(-1) throws IndexOutOfBoundsException.
        Integer index = getFaceIds().indexOf(faceId);
        return getFaceClusterIds().get(index);
    }

    /**
     * Constant names serve as search-string prefixes and are parsed back by valueOf. Renaming a
     * constant breaks parsing of search strings already stored.
     */
    public enum TagsTypes {
        FREETEXT,
        COUNTRY,
        LOCALITY,
        SUBLOCALITY,
        PLACES,
        WEATHER,
        HOLIDAY,
        DATE,
        FACE,
        SHARED_TO,
        SHARED_FROM,
        FOLDER
    }
}
