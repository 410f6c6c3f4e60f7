/*
 * Shows the user's recurring alarms read from SQLite and gives a floating button for creating a
 * new one. onCreateView loads the alarms and puts either a count header with the list, or a hint
 * message, in the same TextView. Tapping the button swaps SetRecurringAlarmFragment into the
 * activity's content_frame and pushes the change onto the back stack. Because the list is read in
 * onCreateView, coming back to this screen reloads it from the database.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.adapter.RecurringAlarmAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RecurringAlarmFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecurringAlarmFragment extends Fragment {
    /**
     * Captured in onCreateView so the button's click listener can start a transaction later
     * without looking the manager up again.
     */
    private FragmentManager fragmentManager;

    /**
     * The Bundle is empty; it is set only so that getArguments returns a non-null Bundle.
     */
    public static RecurringAlarmFragment newInstance() {
        Bundle args = new Bundle();
        RecurringAlarmFragment fragment = new RecurringAlarmFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the view
        View view = inflater.inflate(R.layout.activity_recurring_alarm, container, false);

        // Here we prepare the views and other things you need from your view
        TextView zeroMsg = (TextView) view.findViewById(R.id.zero_msg);
        ListView lv = (ListView) view.findViewById(R.id.recurring_alarms_listview);
        // A new helper is created each time the view is built, so every visit reads the current
        // rows.
        RecurringAlarmSqlHelper helper = new RecurringAlarmSqlHelper(this.getContext());
        ArrayList<RecurringAlarm> alarms = helper.getCurrentRecurrringAlarms();
        // With three alarms the header reads "3 Recurring Alarms". The adapter is attached only
        // when there is at least one alarm, so an empty result leaves the ListView blank under the
        // hint text.
        if(alarms.size() > 0) {
            zeroMsg.setText(alarms.size() + " Recurring Alarms");
            RecurringAlarmAdapter alarmAdapter = new RecurringAlarmAdapter(getContext(), alarms);
            lv.setAdapter(alarmAdapter);


        } else {
            zeroMsg.setText("You do not have any recurring alarms. To set one, go to the 'manage urls' menu item to add one to an existing url");
        }

        final FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab_new_alarm);

        fragmentManager = getFragmentManager();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment setRecurringAlarmFragment = SetRecurringAlarmFragment.newInstance("", -1);

                // replace removes this fragment's view from content_frame, and
                // addToBackStack("home") lets Back pop the new fragment so this one is shown
                // again, rebuilding its view and re-reading the alarms.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.content_frame, setRecurringAlarmFragment)
                        .addToBackStack("home")
                        .commit();

            }
        });
        return view;
    }
}
