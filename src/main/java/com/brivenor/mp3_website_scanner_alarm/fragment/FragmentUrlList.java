/*
 * Lists every stored url from UrlSqlHelper in a ListView through UrlAdapter, and adds new ones
 * through CreateUrlDialogFragment. The floating button opens the dialog with this fragment as
 * target and request code 45. The dialog stores the row and calls onActivityResult, which reloads
 * that row by its url text and appends it to the in-memory list. A scroll listener shows the
 * button at the top of the list and hides it at the bottom. A "toast_imported" mode shows a notice
 * when the view is built.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.adapter.UrlAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.util.ArrayList;

/*
 * This fragment is a list of urls in table view
 *
 */
public class FragmentUrlList extends Fragment {

    private FloatingActionButton newUrlBtn;
    private ArrayList<Url> urlList;
    private UrlAdapter urlAdapter;
    private ListView urlListView;
    private static final String TAG = FragmentUrlList.class.getName();
    private AdView adView;

    /**
     * The mode is read in onCreateView, and only "toast_imported" changes anything.
     */
    public static FragmentUrlList newInstance(String mode) {
        Bundle args = new Bundle();
        args.putString("mode", mode);
        FragmentUrlList fragment = new FragmentUrlList();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_url_list, container, false);

        newUrlBtn = (FloatingActionButton) view.findViewById(R.id.fab_new_url);
        adView = (AdView) view.findViewById(R.id.adView);

        UrlSqlHelper urlModel = new UrlSqlHelper(getContext());
        urlList = urlModel.getUrlList();
        urlAdapter = new UrlAdapter(getContext(), urlList);
        urlAdapter.setFragmentManager(getActivity().getSupportFragmentManager());

        urlListView = (ListView) view.findViewById(R.id.url_listview);
        urlListView.setAdapter(urlAdapter);
        urlListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the top, the button shows only once the first row's top edge is at 0. An
                // empty list counts as at the top because a missing child is taken as top 0.
                if (firstVisibleItem == 0) {
                    View firstVisibleItemView = urlListView.getChildAt(0);
                    int firstVisibleItemTop = (firstVisibleItemView == null) ? 0 : firstVisibleItemView.getTop();

                    if (firstVisibleItemTop == 0) {
                        newUrlBtn.show();
                    }
                } else if (totalItemCount - visibleItemCount == firstVisibleItem) {//At the bottom?
                    // The bottom case holds when the rows past the visible ones equal the first
                    // visible index. For example, 20 rows with 8 visible and the first at index
                    // 12.
                    View lastVisibleItemView = urlListView.getChildAt(totalItemCount - 1);
                    int lastVisibleItemTop = (lastVisibleItemView == null) ? 0 : lastVisibleItemView.getTop();
                    Log.d(TAG, "OFFSET: " + lastVisibleItemTop);
                    if (lastVisibleItemTop == 0) {
                        newUrlBtn.hide();
                    }
                } else {
                    // Anywhere between the top and the bottom, the button comes back.
                    newUrlBtn.show();
                }
            }
        });

        newUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateUrlDialogFragment newUrlFragDialog = CreateUrlDialogFragment.newInstance("");
                FragmentManager fragManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragManager.beginTransaction();

                //Set the request code so I know it opened from the new url button
                newUrlFragDialog.setTargetFragment(FragmentUrlList.this, 45); //Returns to onActivityResult()
                newUrlFragDialog.show(ft, "new_url");
            }
        });

        // getArguments must be non-null here, so the fragment has to be created through
        // newInstance.
        if (getArguments().getString("mode") != null && getArguments().getString("mode").equals("toast_imported")) {
            Toast.makeText(getContext(), "Imported url (bottom of list)", Toast.LENGTH_SHORT).show();
        }

        return view;
    }//End onCreateView

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either code set to 45 is taken as a new url from the dialog, and data must be non-null.
        // The stored row, with its database id, is appended to the end of the list.
        if (requestCode == 45 || resultCode == 45) {
            // The dialog returns only the typed fields, not an id, so the stored row is looked up
            // again by its url text.
            Url url = new UrlSqlHelper(getContext()).getUrlObjByUrl(data.getStringExtra("url"));

            urlList.add(url);
            urlAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}//End FragmentUrlList
