/*
 * Builds navigation drawer rows from DrawerListItem entries, each with a title and an optional
 * icon. drawer_list_item is inflated anew for every position, so no state carries over from a
 * recycled row.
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
import com.brivenor.mp3_website_scanner_alarm.model.DrawerListItem;

import java.util.List;

public class DrawerListAdapter extends ArrayAdapter<DrawerListItem> {

    private List<DrawerListItem> menuItems;

    public DrawerListAdapter(Context context, List<DrawerListItem> drawerItems) {
        super(context, R.layout.drawer_list_item, drawerItems);
        menuItems = drawerItems;
    }

     
    @Override
 public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        View view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, null, false);
        final TextView textTitleView = (TextView) view.findViewById(R.id.drawer_menu_item);
        final ImageView imageIcon = (ImageView) view.findViewById(R.id.drawer_item_icon);
        textTitleView.setText(menuItems.get(position).getTitle().getTitle());
        int drawableId = menuItems.get(position).getIconId();
        // An icon id of 0 or less means no icon, so the image is hidden with GONE and only the
        // title shows. Positive ids are used as drawable resources and made visible.
        if(drawableId > 0) {
            imageIcon.setImageResource(drawableId);
            imageIcon.setVisibility(View.VISIBLE);
        }else {
            imageIcon.setVisibility(View.GONE);
        }
        return view;
    }
}
