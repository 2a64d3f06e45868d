/*
 * Shows an AlertDialog for editing either the comments or the recommendation of a ChecklistItem,
 * which newInstance packs into the fragment arguments. onCreateDialog reads those arguments, fills
 * the input field and a suggestions list, and registers this fragment as text watcher, list click
 * listener and clear-button listener. Tapping a suggestion merges it into the current text through
 * appendSuggestion. In comments mode, typing narrows the list through filterSuggestions, and both
 * paths rebuild the ranked list from buildSuggestions. Save trims the text, stores it on the item
 * and hands the item to the host Activity's ChecklistItemCallback, which onAttach captures.
 */
package com.zenvenia.redrabbit.ui.checklist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.adapters.ChecklistInputSuggestionsAdapter;
import com.zenvenia.redrabbit.model.ChecklistItem;
import com.zenvenia.redrabbit.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChecklistDetailDialog extends DialogFragment  implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {

    public static final int TYPE_COMMENTS = 10;
    public static final int TYPE_RECOMMENDATION = 20;

    private static final String TAG = LogUtils.makeLogTag("CommentsDialog");

    private ChecklistItem item;
    private String[] suggestions;
    private EditText inputEditText;
    private ImageButton clearButton;

    ChecklistInputSuggestionsAdapter suggestionsAdapter;

    private ChecklistItemCallback callback;
    private int dialogType;

    /**
     * The two argument keys written here must match the keys read back in onCreateDialog, which
     * rereads them on every creation, so a recreated fragment restores the same item and mode.
     */
    public static ChecklistDetailDialog newInstance(ChecklistItem checklistItem, int type) {
        Bundle args = new Bundle();
        args.putParcelable("ChecklistItem", checklistItem);
        args.putInt("dialog_type", type);

        ChecklistDetailDialog fragment = new ChecklistDetailDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.item = getArguments().getParcelable("ChecklistItem");
        this.dialogType = getArguments().getInt("dialog_type");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_checklist_item_detail, null);
        ListView listView = dialogView.findViewById(R.id.input_suggestions_list);
        this.clearButton = dialogView.findViewById(R.id.clear_input);
        this.inputEditText = dialogView.findViewById(R.id.input_edit_text);
        // Config.filter runs before the length cap, which is 400 characters for comments and 200
        // for any other type.
        this.inputEditText.setFilters(new InputFilter[]{
                Config.filter,
                new InputFilter.LengthFilter(dialogType == ChecklistDetailDialog.TYPE_COMMENTS ? 400 : 200)
        });

        // If dialogType matches neither constant, suggestions stays null, the field starts empty
        // and the adapter is built with null.
        if (ChecklistDetailDialog.TYPE_COMMENTS == dialogType) {
            suggestions = buildSuggestions();
            inputEditText.append(item.getComments() != null ? item.getComments() : "");
        }
        else if (ChecklistDetailDialog.TYPE_RECOMMENDATION == dialogType) {
            // Recommendation suggestions come straight from the resource array without ranking,
            // and afterTextChanged never filters them.
            suggestions = getResources().getStringArray(R.array.checklist_item_recommendation);
            inputEditText.append(item.getRecommendation() != null ? item.getRecommendation() : "");
        }

        suggestionsAdapter = new ChecklistInputSuggestionsAdapter(getActivity(), suggestions);

        listView.setAdapter(suggestionsAdapter);
        listView.setOnItemClickListener(this);

        // The watcher is added only after the stored text has been appended, so prefilling fires
        // neither the clear-button toggle nor filtering.
        inputEditText.addTextChangedListener(this);
        dialogView.findViewById(R.id.clear_input).setOnClickListener(this);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(item.getItem() + " | " +
						getString(dialogType == ChecklistDetailDialog.TYPE_RECOMMENDATION ?
								R.string.input_hint_checklist_item_recommendation :
								R.string.input_hint_checklist_item_comments))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_action_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveInput();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_action_cancel), null)
                .create();
        // ADJUST_RESIZE lets the dialog shrink when the soft keyboard opens, so the list stays
        // reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Sets the first clear-button state by hand, because the watcher was not registered when
		// the text was prefilled.
		clearButton.setVisibility(inputEditText.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With a non-Activity context the callback stays unassigned. A host Activity that does not
        // implement the interface fails here with a message naming it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                callback = (ChecklistItemCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement checklist item callback");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setText("") followed by append leaves the merged text in the field; each change also
        // runs afterTextChanged.
        String text = inputEditText.getText().toString();
        String suggestion = suggestionsAdapter.getItem(position);

        if (suggestion != null && !suggestion.isEmpty()) {
            text = appendSuggestion(text, suggestion);
            inputEditText.setText("");
            inputEditText.append(text);

            // The append above has already filtered the list to the text after the last comma, so
            // comments mode resets it to the full ranked list.
            if (ChecklistDetailDialog.TYPE_COMMENTS == dialogType) {
                suggestionsAdapter.setData(buildSuggestions());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

        if (ChecklistDetailDialog.TYPE_COMMENTS == dialogType) {
            // buildSuggestions needs getResources, so filtering is skipped once the fragment is
            // detached.
            if (getActivity() == null || !isAdded()) return;
            filterSuggestions(s.toString());
        }
    }

    /**
     * Trims the text and capitalises its first letter, then merges. If the suggestion contains the
     * whole text it replaces it: "cra" becomes "Cracked". If the part after the last comma is
     * contained, only that part is replaced: "Rust, cra" becomes "Rust, cracked". Text ending in a
     * period keeps the suggestion's case: "Loose." becomes "Loose. Cracked". Otherwise the
     * suggestion is joined in lower case after a comma: "Rust" becomes "Rust, dent".
     */
    private String appendSuggestion(String text, String suggestion) {
        text = text.trim();

        if (text.isEmpty()) {
            return suggestion;
        }
        else {
            text = String.valueOf(text.charAt(0)).toUpperCase() +
                    (text.length() > 0 ? text.substring(1) : "");

            if (suggestion.toLowerCase().contains(text.toLowerCase())) {
                return suggestion;
            }

            if (text.contains(",")) {
                int c = text.lastIndexOf(",") + 1;
                // A trailing comma leaves nothing to match, so the suggestion is added unchanged
                // after a space.
                if (c >= text.length()) {
                    return text.trim() + " " + suggestion;
                }

                String lastItem = text.substring(c).trim();
                if (suggestion.toLowerCase().contains(lastItem.toLowerCase())) {
                    return text.substring(0, c) + " " + suggestion.toLowerCase();
                }
            }

            if (text.endsWith(".")) {
                return text + " " + suggestion;
            }
            else if (text.endsWith(",")) {
                return text + " " + suggestion.toLowerCase();
            }
            else {
                return text + ", " + suggestion.toLowerCase();
            }
        }
    }

    private void saveInput() {
        // The text is trimmed before saving. Every type other than TYPE_COMMENTS is written as the
        // recommendation.
        String input = inputEditText.getText().toString().trim();

        if (ChecklistDetailDialog.TYPE_COMMENTS == dialogType) {
            item.setComments(input);
        }
        else {
            item.setRecommendation(input);
        }

        callback.onSave(item);
    }

    /**
     * Only the segment after the last comma is matched, lowercased and trimmed: "Rust, Cr" filters
     * by "cr", and a trailing comma filters by "", which keeps every entry.
     */
    private void filterSuggestions(String text) {
        LogUtils.LOGI(TAG, text);

        String textToFilter = text.toLowerCase();

        if (textToFilter.contains(",")) {
            int c = textToFilter.lastIndexOf(",") + 1;
            if (c < textToFilter.length()) {
                textToFilter = textToFilter.substring(c).trim();
            }
            else {
                textToFilter = "";
            }
        }

        // Starts again from the full ranked list each time, so earlier keystrokes never compound.
        // The empty divider entry is kept by the check below.
        List<String> filteredItems = new LinkedList<>(Arrays.asList(buildSuggestions()));

        Iterator<String> iter = filteredItems.iterator();
        while (iter.hasNext()) {
            String item = iter.next();

            if (!item.isEmpty() && !item.toLowerCase().contains(textToFilter)) {
                iter.remove();
            }
        }

        // A lone survivor that is the empty divider means no real entry matched, so the full list
        // is shown instead.
        if (filteredItems.size() == 1) {
            String item = filteredItems.get(0);

            if (item.isEmpty()) {
                suggestionsAdapter.setData(buildSuggestions());
            }
            else {
                suggestionsAdapter.setData(new String[]{item});
            }
        }
        else if (filteredItems.size() > 0) {
            suggestionsAdapter.setData(filteredItems.toArray(new String[filteredItems.size()]));
        }
        else {
            suggestionsAdapter.setData(buildSuggestions());
        }
    }

    /**
     * Each resource entry has the form "comment:keywords". Only the text before the first colon is
     * shown, but the whole entry is searched, case-sensitively, against the item name. An entry
     * without a colon makes substring(0, -1) throw.
     */
    private String[] buildSuggestions() {
        String input = item.getItem() != null ? item.getItem() : "";
        List<String> suggestions = Arrays.asList(getResources().getStringArray(R.array.checklist_item_comments_new));
        List<String> commentsFiltered = new ArrayList<>();
        List<String> commentsOrdered = new ArrayList<>();

        for (String suggestion : suggestions) {
            int i = suggestion.indexOf(":");
            String comment = suggestion.substring(0, i);

            if (suggestion.contains(input)) {
                commentsFiltered.add(0, comment);
            }
            else {
                boolean wordMatch = false;

                // Promotes an entry if any word of a multi-word name that is longer than three
                // characters occurs in it. For "Front door lock" and "Broken:lock,door", "door"
                // matches.
                if (input.contains(" ")) {
                    for (String wrd : input.split(" ")) {
                        if (wrd.length() > 3 && suggestion.contains(wrd)) {
                            // Always insert filtered items at the beginning of the list
                            commentsFiltered.add(0, comment);
                            wordMatch = true;
                            break;
                        }
                    }
                }

                if (!wordMatch) {
                    commentsOrdered.add(comment);
                }
            }
        }

        // Promoted comments are sorted case-insensitively and followed by an empty divider. Then
        // the rest are appended, also sorted, so insertion order above does not matter.
        if (commentsFiltered.size() > 0) {
            Collections.sort(commentsFiltered, new Comparator<String>() {
                public int compare(String one, String two) {
                    return one.compareToIgnoreCase(two);
                }
            });
            // Add divider
            commentsFiltered.add("");
        }

        Collections.sort(commentsOrdered, new Comparator<String>() {
            public int compare(String one, String two) {
                return one.compareToIgnoreCase(two);
            }
        });

        commentsFiltered.addAll(commentsOrdered);

        return commentsFiltered.toArray(new String[commentsFiltered.size()]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_input) {
            // Clearing fires afterTextChanged, which hides this button and, in comments mode,
            // restores the full list.
            inputEditText.setText("");
        }
    }

    /**
     * The host Activity must implement this interface; onAttach casts to it.
     */
    interface ChecklistItemCallback {
        void onSave(ChecklistItem item);
    }
}
