/*
 * One tutorial page that shows an image and a description chosen by the page index passed in its
 * arguments. The constructor picks both lists. In player-only mode it uses the built-in drawables
 * and texts. Otherwise it uses the binder's selected indices as image resources and its free-text
 * tags as descriptions. getPageCount makes the same choice, so in binder mode the description list
 * must be at least as long as the selected indices.
 */
package com.alsavex.gallery.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.tags.TagsBinderHolder;
import com.alsavex.gallery.R;

import java.util.Arrays;
import java.util.List;

public class TutorialFragment extends Fragment {

    /**
     * Entry i pairs with descriptionArray entry i; both hold six items and must stay aligned.
     */
    private static Integer[] imageResArray = {
            R.drawable.splashscreen_gallery_playeronly,
            R.drawable.splashscreen_tabs_playeronly,
            R.drawable.splashscreen_folders_view,
            R.drawable.splashscreen_fullscreen,
            R.drawable.splashscreen_related_and_tags_playeronly,
            R.drawable.splashscreen_search_tags
    };

    private List<Integer> imageIds;

    private static String[] descriptionArray = {
            "We'll help you organize your videos so you can find your videos in a breeze. ",
            "Filter your videos by type, or click RECOMMENDED to see our curated list.  ",
            "Click the folder icon to quickly find your local videos. ",
            "Enjoy immersive fullscreen mode with easy gesture controls. ",
            "Tags help you quickly search your videos. Click on a tag to see videos related to it and other related tags. ",
            "Click the search icon to search tags directly. "
    };

    /**
     * The index goes into the arguments bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static TutorialFragment newInstance(int index) {
        TutorialFragment tutorialFragment = new TutorialFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        tutorialFragment.setArguments(args);

        return tutorialFragment;
    }

    public static int getPageCount() {
        // In binder mode the count follows the selected indices alone, not the free-text tags.
        return CommonApplicationDelegate.getInstance().playerOnly ? imageResArray.length : TagsBinderHolder.getBinder().getSelectedIndices().size();
    }

    private List<String> descriptions;
    private int pageIndex;

    /**
     * The lists are chosen again every time the fragment is constructed, including when the system
     * recreates it.
     */
    public TutorialFragment() {
        if (CommonApplicationDelegate.getInstance().playerOnly) {
            imageIds = Arrays.asList(imageResArray);
            descriptions = Arrays.asList(descriptionArray);
        } else {
            imageIds = TagsBinderHolder.getBinder().getSelectedIndices();
            descriptions = TagsBinderHolder.getBinder().getFreeTextTags();
        }
    }

    // Store instance variables based on arguments passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments pageIndex stays 0, the first page.
            pageIndex = getArguments().getInt("index");
        }
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_fragment, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // pageIndex must be below both list sizes, or get throws IndexOutOfBoundsException.
        imageView.setImageResource(imageIds.get(pageIndex));
        TextView textView = (TextView) view.findViewById(R.id.description);
        textView.setText(descriptions.get(pageIndex));
        return view;
    }
}
