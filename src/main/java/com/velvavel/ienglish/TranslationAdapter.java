/*
 * Shows a DictionaryActivity's translations as checkboxes and writes each tick back into its
 * Translation. getView binds a recycled row to the item at its position; checkListener then
 * records the change, stores the new state in that item and asks the activity to rebuild its
 * translation text from the list. The list is held by reference, so the activity and the adapter
 * see the same items.
 */
package com.velvavel.ienglish;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

class TranslationAdapter extends BaseAdapter {
    DictionaryActivity activity;
    ArrayList<Translation> items;
    LayoutInflater inflater;

    TranslationAdapter(DictionaryActivity dictionaryActivity, ArrayList<Translation> newItems){
        activity = dictionaryActivity;
        items = newItems;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    Translation getItemAt(int position) {
        return (Translation) getItem(position);
    }

    ArrayList<Translation> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.item_translation, parent, false);
        }

        Translation item = getItemAt(position);
        String text = item.text;

        CheckBox cb = (CheckBox) view.findViewById(R.id.translationCheckBox);
        cb.setText(text);
        // The tag tells the listener which row the box shows.
        cb.setTag(position);
        // The listener is off while the box takes the row's state, so binding a recycled box
        // marks nothing changed.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(item.selected);
        cb.setOnCheckedChangeListener(checkListener);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean isDayMode = preferences.getString("interfaceMode", "DAY").equals("DAY");

        // Night mode swaps in the platform's dark checkbox drawable, found by name among the
        // system resources.
        if (!isDayMode) {
            // Setting for not default theme
            cb.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android"));
        }

        return view;
    }

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Binding doesn't reach here, as getView detaches the listener while it sets the box.
            activity.changeTracker.markChanged();
            Translation item = getItemAt((Integer) buttonView.getTag());
            item.selected = isChecked;
            // The item is updated first, so the rebuilt text includes this change.
            activity.updateTranslationText();
        }
    };
}
