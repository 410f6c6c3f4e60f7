/*
 * Supplies a spinner's rows for a list of Mp3 items, labelling each with Mp3.getLastPartOfFile
 * applied to its file name. The closed spinner and the drop-down rows both inflate
 * spinner_item_textview fresh on every call and ignore convertView. The drop-down version hides
 * the dropdown_arrow image, so only the closed spinner shows it.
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
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;

import java.util.List;

public class CustomSpinnerAdapterMp3 extends ArrayAdapter<Mp3> {

    /**
     * The same list handed to the superclass, read directly by position in each view method.
     */
    private List<Mp3> objects;
    private Context context;

    public CustomSpinnerAdapterMp3(Context context, int resourceId, List<Mp3> objects) {
        // resourceId only reaches ArrayAdapter; every view built here uses spinner_item_textview
        // instead.
        super(context, resourceId, objects);
        this.objects = objects;
        this.context = context;
    }

    @Override
 public View getDropDownView (int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_item_textview, parent, false);
        TextView label = (TextView)row.findViewById(android.R.id.text1);

        label.setText(Mp3.getLastPartOfFile(objects.get(position).getFileName()));
        ImageView dropDownImage = (ImageView) row.findViewById(R.id.dropdown_arrow);
        // GONE removes the arrow from the layout, so drop-down rows take no space for it.
        dropDownImage.setVisibility(View.GONE);

        return row;
    }

    @Override
 public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_item_textview, parent, false);
        TextView label = (TextView)row.findViewById(android.R.id.text1);

        label.setText(Mp3.getLastPartOfFile(objects.get(position).getFileName()));

        return row;
    }

    /**
     * Builds the same row as getView and leaves the arrow image as the layout defines it.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_item_textview, parent, false);
        TextView label = (TextView)row.findViewById(android.R.id.text1);

        label.setText(Mp3.getLastPartOfFile(objects.get(position).getFileName()));

        return row;
    }
}
