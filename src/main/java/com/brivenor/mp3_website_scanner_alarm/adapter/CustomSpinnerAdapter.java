/*
 * Adapts a list of strings to a Spinner. getView inflates spinner_item_textview on every call and
 * sets text1 to the string at that position. getDropDownView builds its row through getView and
 * then hides the dropdown_arrow image, so the arrow shows only on the closed spinner.
 */
package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.R;

import java.util.List;

/**
 * Spinner adapter that shows each string as it is, in spinner_item_textview.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    private List<String> objects;
    private Context context;

    public CustomSpinnerAdapter(Context context, int resourceId, List<String> objects) {
        super(context, resourceId, objects);
        this.objects = objects;
        this.context = context;
    }

    /**
     * Drop-down rows hide the arrow image. The closed spinner, built by getView, leaves it
     * visible.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // getView ignores convertView and inflates a new row each time, so hiding the arrow here
        // cannot carry over into the closed spinner's view.
        View row = getView(position, convertView, parent);
        ImageView dropDownImage = (ImageView) row.findViewById(R.id.dropdown_arrow);
        dropDownImage.setVisibility(View.GONE);
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against parent without attaching lets the row's layout params resolve from the
        // parent while the spinner itself adds the row.
        View row = inflater.inflate(R.layout.spinner_item_textview, parent, false);
        TextView label = (TextView) row.findViewById(android.R.id.text1);
        label.setText(objects.get(position));
        return row;
    }
}
