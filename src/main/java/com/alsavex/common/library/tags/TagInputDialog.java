/*
 * Shows a full-screen dialog for typing new tags, with a filtered list of suggestions from
 * SuggestedTags. Each tag ended by a newline becomes a chip in the dialog and is reported to the
 * TagInputListener at once. The Done button reports whatever is still in the input before it
 * dismisses the dialog. The views and the adapter are only looked up and created inside show.
 */
package com.alsavex.common.library.tags;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavex.common.library.R;
import com.alsavex.common.library.database.Tags;
import com.alsavex.common.library.utils.KeyboardUtils;
import com.alsavex.common.library.widgets.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class TagInputDialog {
    public static final String TAG = TagInputDialog.class.getSimpleName();

    TagInputListener listener;

    public interface TagInputListener {
        void onTagAdded(String tag);
    }

    private Context context;
    private EditText tagInput;
    private ListView suggestedList;
    private ArrayAdapter suggestionAdapter;
    private Dialog dialog;
    private String entityId;
    private FlowLayout addedTagsLayout;

    public TagInputDialog(Context context, String entityId, TagInputListener listener) {
        this.context = context;
        this.entityId = entityId;
        this.listener = listener;
    }

    /**
     * Order matters here. The content view must be set before any lookup. The text watcher is
     * added after the input is seeded with "#" and after the adapter exists, so seeding does not
     * fire it and filtering never meets a null adapter.
     */
    public void show() {
        dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        dialog.setContentView(R.layout.free_tag_dialouge_layout);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setTitle("Add Tags...");

        addedTagsLayout = (FlowLayout) dialog.findViewById(R.id.added_tags);
        addedTagsLayout.setSpacing(10, 10);
        tagInput = (EditText) dialog.findViewById(R.id.tag_input);
        tagInput.setText("#");
        bindDoneButton();

        loadSuggestions();
        watchInput();
        bindBackButton();
        KeyboardUtils.showKeyboard(tagInput);
        dialog.show();
    }

    private void watchInput() {
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The whole input, leading # included, is used as the filter text for the
                // suggestion adapter.
                String s = tagInput.getText().toString();
                suggestionAdapter.getFilter().filter(s);

                // A newline ends a tag: "#cat\n" is trimmed to "#cat", shown as a chip, and the
                // input is reset to "#" with the cursor after it. That reset fires this watcher
                // again, which then stops because "#" has no newline.
                if (s.contains("\n")) {
                    String newTag = tagInput.getText().toString().trim();
                    TextView tagTextView = new TextView(context);
                    tagTextView.setBackgroundResource(R.drawable.rectangle);
                    tagTextView.setText(newTag);
                    tagTextView.setPadding(10, 10, 10, 10);
                    addedTagsLayout.addView(tagTextView);
                    tagInput.setText("#");
                    tagInput.setSelection(tagInput.getText().length());

                    if (listener != null) {
                        listener.onTagAdded(newTag);
                    }
                }
            }
        });
    }

    private void bindDoneButton() {
        Button doneButton = (Button) dialog.findViewById(R.id.tag_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = tagInput.getText().toString();

                // An empty input or the bare "#" prefix is not reported. In every case the
                // keyboard is hidden and the dialog closed.
                if (!tag.isEmpty() && !(tag.equalsIgnoreCase("#"))) {
                    if (listener != null) {
                        listener.onTagAdded(tag);
                    }
                }

                KeyboardUtils.hideKeyboard(tagInput);
                dialog.dismiss();
            }
        });
    }

    /**
     * Suggestions are computed once when the dialog opens and are listed by display term. Tags
     * added while the dialog is open do not change the list.
     */
    private void loadSuggestions() {
        final List<Tags.TypedTag> tags = SuggestedTags.getSuggestedTags(entityId);
        final List<String> suggestions = new ArrayList<>();

        for (Tags.TypedTag tag : tags) {
            suggestions.add(tag.getDisplayTerm());
        }

        suggestedList = (ListView) dialog.findViewById(R.id.suggested_tags);
        suggestionAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, suggestions);
        suggestedList.setAdapter(suggestionAdapter);
        suggestedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Picking a suggestion only replaces the input text and adds no tag. The user
                // still has to end it with a newline or press Done.
                String selectedTag = (String) adapterView.getItemAtPosition(index);
                tagInput.setText(selectedTag);
                tagInput.setSelection(tagInput.getText().length());
                KeyboardUtils.showKeyboard(tagInput);
            }
        });
    }

    /**
     * Back dismisses the dialog without reporting the current input.
     */
    private void bindBackButton() {
        ImageView backButton = (ImageView) dialog.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(tagInput);
                dialog.dismiss();
            }
        });
    }
}
