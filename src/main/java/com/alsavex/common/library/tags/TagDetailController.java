/*
 * Pairs a tag-detail layout with a VideoTagsEditorManager for one entity. createHolder inflates
 * the layout, attach builds a fresh editor over the holder's FlowLayout and renders it, and
 * refresh reloads from the store. refresh needs a prior attach, because editorManager is only set
 * there.
 */
package com.alsavex.common.library.tags;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsavex.common.library.R;
import com.alsavex.common.library.widgets.FlowLayout;

public class TagDetailController {
    LayoutInflater inflater;
    Context context;
    String entityId;
    VideoTagsEditorManager editorManager;
    boolean attached;

    TagDetailHolder holder;

    public TagDetailController(Context context, LayoutInflater inflater, String entityId) {
        this.context = context;
        this.inflater = inflater;
        this.entityId = entityId;
    }

    public static TagDetailHolder createHolder(ViewGroup parent, boolean attachToRoot) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup tagDetailLayout = (ViewGroup) inflater.inflate(
                R.layout.tag_detail_recyclerview, parent, attachToRoot);
        return new TagDetailHolder(tagDetailLayout);
    }

    /**
     * Each call replaces the editor manager, which loads tags in its constructor, and then the
     * chip views are rebuilt.
     */
    public void attach(TagDetailHolder holder) {
        this.editorManager = new VideoTagsEditorManager(holder.tagEditorHolder, entityId, inflater);
        this.editorManager.refreshItems();
        this.holder = holder;
        attached = true;
    }

    public void refresh() {
        editorManager.reloadTags(false);
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean isVisible() {
        return holder != null &&
                ((holder == null) || attached) && (holder != null) &&
                (holder.getView().getVisibility() == View.VISIBLE);
    }

    /**
     * Any value other than VISIBLE, INVISIBLE included, hides the view with GONE. holder must
     * already be set by attach.
     */
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            holder.getView().setVisibility(View.VISIBLE);
        } else {
            holder.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Only clears the flag. The holder and editor manager are kept, so isVisible turns false while
     * refresh still works.
     */
    public void detach() {
        attached = false;
    }

    public static class TagDetailHolder {
        View view;
        private final FlowLayout tagEditorHolder;

        public TagDetailHolder(View view) {
            this.view = view;
            tagEditorHolder = (FlowLayout) view.findViewById(R.id.tag_editor_holder);
        }

        public View getView() {
            return view;
        }
    }
}
